package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json.{Format, JsError, JsString, JsSuccess, Reads, Writes}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.{Schema, Validator}

/**
 * The `type` field of an authentication: `basic`, `bearer`, `key`, `none` or `oauth2`.
 */
sealed trait AuthType extends EnumEntry

object AuthType extends Enum[AuthType] with PlayJsonEnum[AuthType] with TapirCodecEnumeratum {
  case object basic  extends AuthType
  case object bearer extends AuthType
  case object key    extends AuthType
  case object none   extends AuthType
  case object oauth2 extends AuthType

  override def values: IndexedSeq[AuthType] = findValues

  /**
   * Each authentication class types its `type` field with the one value it takes (such as
   * `AuthType.basic.type`): another value fails reading.
   */
  implicit def singletonFormat[T <: AuthType](implicit value: ValueOf[T]): Format[T] =
    Format(
      Reads(json => json.validate[AuthType].flatMap(t => if (t == value.value) JsSuccess(value.value) else JsError(s"${value.value} expected"))),
      Writes(t => JsString(t.entryName))
    )

  implicit def singletonSchema[T <: AuthType](implicit value: ValueOf[T]): Schema[T] =
    Schema.string[T].validate(Validator.enumeration(List(value.value), (t: T) => Some(t.entryName)))
}
