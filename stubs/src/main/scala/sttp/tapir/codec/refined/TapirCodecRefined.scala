// Stands in for tapir-refined (sttp.tapir.codec.refined), which no registry serves for tapir 1.11:
// schemas and codecs for refined types that check the refinement when a value is decoded.
package sttp.tapir.codec.refined

import eu.timepit.refined.api.{Refined, Validate}
import eu.timepit.refined.internal.WitnessAs
import eu.timepit.refined.numeric.Greater
import sttp.tapir._

/**
 * The tapir validator that checks a refinement predicate `P` on values of type `V`.
 */
trait ValidatorForPredicate[V, P] {
  def validator: Validator[V]
}

object ValidatorForPredicate extends LowPriorityValidatorForPredicate {
  def apply[V, P](v: Validator[V]): ValidatorForPredicate[V, P] = new ValidatorForPredicate[V, P] { val validator: Validator[V] = v }

  /**
   * `Greater[N]` (such as `Positive`) becomes an exclusive minimum, which the documentation shows.
   */
  implicit def validatorForGreater[V: Numeric, N](implicit n: WitnessAs[N, V]): ValidatorForPredicate[V, Greater[N]] =
    apply(Validator.min(n.snd, exclusive = true))
}

trait LowPriorityValidatorForPredicate {

  /**
   * Any other predicate is checked by running its refined validation; the message is the one
   * refined gives.
   */
  implicit def validatorFromRefined[V, P](implicit v: Validate[V, P]): ValidatorForPredicate[V, P] =
    ValidatorForPredicate(Validator.custom[V] { value =>
      val result = v.validate(value)
      if (result.isPassed) ValidationResult.Valid else ValidationResult.Invalid(v.showResult(value, result))
    })
}

trait TapirCodecRefined {

  implicit def refinedTapirSchema[V, P](implicit vSchema: Schema[V], predicate: ValidatorForPredicate[V, P]): Schema[V Refined P] =
    vSchema.validate(predicate.validator).map(v => Some(Refined.unsafeApply[V, P](v)))(_.value)

  /**
   * The refinement is checked by the codec's validator once the underlying value is decoded, so an
   * invalid value fails decoding with its validation error.
   */
  implicit def codecForRefined[R, V, P, CF <: CodecFormat](implicit
      codec: Codec[R, V, CF],
      predicate: ValidatorForPredicate[V, P]
  ): Codec[R, V Refined P, CF] =
    codec.validate(predicate.validator).map(Refined.unsafeApply[V, P](_))(_.value)
}
