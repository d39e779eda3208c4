/*
 * Combinable parsers that read a typed value from a Field tree and accumulate errors with
 * scalactic's `Or` and `Every` rather than stopping at the first. A parser is a partial function
 * over (path, field), and `apply` turns an input it does not accept into a missing-attribute or
 * invalid-format error. Combinators such as `on`, `optional`, `sequence`, `default` and `andThen`
 * wrap that partial function and extend the path, so errors name where they occurred.
 */
package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.{DeprecatedAttributeError, DeprecatedInvalidFormatAttributeError, DeprecatedMissingAttributeError}
import org.scalactic.Accumulation._
import org.scalactic._
import play.api.libs.json.JsValue

import java.util.Date
import scala.util.Try

/** Reads a value of type T from a field of the body of a request, or says what is wrong. */
class FieldsParser[T](
    val formatName: String,
    val acceptedInput: Set[String],
    val parse: PartialFunction[(FPath, Field), T Or Every[DeprecatedAttributeError]]
) {
  /**
   * An input the partial function does not accept fails: FUndefined as a missing attribute,
   * anything else as an invalid format naming `formatName`.
   */
  def apply(path: FPath, field: Field): T Or Every[DeprecatedAttributeError] =
    parse.lift((path, field)).getOrElse {
      if (field == FUndefined) Bad(One(DeprecatedMissingAttributeError(path.toString)))
      else Bad(One(DeprecatedInvalidFormatAttributeError(path.toString, formatName, acceptedInput, field)))
    }

  def apply(field: Field): T Or Every[DeprecatedAttributeError] = apply(FPath.empty, field)

  /** Reads the sub-field of that name */
  def on(pathName: String): FieldsParser[T] =
    // `string.on("a")` on `{"a": "x"}` gives Good("x"); on `{}` it fails with a missing attribute
    // at path `a`.
    new FieldsParser[T](formatName, acceptedInput, { case (path, field) => apply(path / pathName, field.get(pathName)) })

  def optional: FieldsParser[Option[T]] =
    new FieldsParser[Option[T]](
      formatName,
      acceptedInput,
      {
        // An absent field or an explicit null gives None; an invalid present value still fails.
        case (_, FUndefined | FNull) => Good(None)
        case (path, field)           => apply(path, field).map(Some(_))
      }
    )

  def sequence: FieldsParser[Seq[T]] =
    new FieldsParser[Seq[T]](
      s"seq($formatName)",
      acceptedInput,
      {
        case (_, FUndefined | FNull) => Good(Nil)
        // Element errors are all accumulated, each at its index path, such as `tags.[1]`.
        case (path, FSeq(values))    => values.zipWithIndex.map { case (f, i) => apply(path / s"[$i]", f) }.combined
        // A form field with several values has each value parsed alone: FAny(Seq("1", "2")) with
        // `int.sequence` gives Seq(1, 2).
        case (path, FAny(values))    => values.map(v => apply(path, FAny(Seq(v)))).combined
        // A lone value becomes a one-element sequence.
        case (path, field)           => apply(path, field).map(Seq(_))
      }
    )

  /**
   * Duplicates collapse, so the set may be smaller than the input sequence.
   */
  def set: FieldsParser[Set[T]] = sequence.map(s"set($formatName)")(_.toSet)

  def default(value: T): FieldsParser[T] =
    new FieldsParser[T](
      formatName,
      acceptedInput,
      {
        // Only FUndefined gets the default; an explicit FNull goes to this parser and is judged by
        // it.
        case (_, FUndefined) => Good(value)
        case (path, field)   => apply(path, field)
      }
    )

  def map[U](name: String)(f: T => U): FieldsParser[U] =
    new FieldsParser[U](name, acceptedInput, { case (path, field) => apply(path, field).map(f) })

  /** Reads a field here, then reads it with fp */
  def flatMap[U](name: String, fp: FieldsParser[U])(implicit ev: T <:< Field): FieldsParser[U] =
    new FieldsParser[U](name, acceptedInput, { case (path, field) => apply(path, field).flatMap(t => fp(path, ev(t))) })

  /** Reads the same field with this parser and with fp, and combines both values */
  def andThen[U, R](name: String)(fp: FieldsParser[U])(f: (U, T) => R): FieldsParser[R] =
    // Both parsers run on the same field even when one fails, so `withGood` reports the errors of
    // both; `extract` chains fields this way.
    new FieldsParser[R](
      name,
      acceptedInput,
      { case (path, field) => withGood(fp(path, field), apply(path, field))(f) }
    )
}

object FieldsParser {
  def apply[T](implicit fieldsParser: FieldsParser[T]): FieldsParser[T] = fieldsParser

  def apply[T](formatName: String)(parse: PartialFunction[(FPath, Field), T Or Every[DeprecatedAttributeError]]): FieldsParser[T] =
    new FieldsParser[T](formatName, Set.empty, parse)

  def apply[T](formatName: String, acceptedInput: Set[String])(parse: PartialFunction[(FPath, Field), T Or Every[DeprecatedAttributeError]]): FieldsParser[T] =
    new FieldsParser[T](formatName, acceptedInput, parse)

  /**
   * Succeeds on any input, FUndefined included.
   */
  def good[T](value: T): FieldsParser[T] = new FieldsParser[T]("good", Set.empty, { case _ => Good(value) })

  /** Makes a partial function that may decline an input with None into a plain one */
  def unlift[T](pf: PartialFunction[(FPath, Field), Option[T Or Every[DeprecatedAttributeError]]]): PartialFunction[(FPath, Field), T Or Every[DeprecatedAttributeError]] =
    // A None from `pf` marks the input as not accepted, so `apply` reports an invalid format;
    // `int` on FString("abc") fails this way.
    Function.unlift(pf.lift.andThen(_.flatten))

  implicit val string: FieldsParser[String] = FieldsParser[String]("string") {
    case (_, FString(value))    => Good(value)
    // A form field is accepted only when it has exactly one value.
    case (_, FAny(Seq(value)))  => Good(value)
  }

  implicit val boolean: FieldsParser[Boolean] = FieldsParser[Boolean]("boolean") {
    case (_, FBoolean(value))                                              => Good(value)
    // Only lowercase `true` or `false` is accepted; `True` is rejected.
    case (_, FAny(Seq(value))) if value == "true" || value == "false"      => Good(value.toBoolean)
    case (_, FString(value)) if value == "true" || value == "false"        => Good(value.toBoolean)
  }

  implicit val char: FieldsParser[Char] = FieldsParser[Char]("char") {
    case (_, FString(value)) if value.length == 1   => Good(value.head)
    case (_, FAny(Seq(value))) if value.length == 1 => Good(value.head)
  }

  private def number[N](name: String, f: Double => N, g: String => Option[N]): FieldsParser[N] =
    FieldsParser[N](name)(unlift {
      // Fractions are truncated, so 2.7 read as `int` gives 2, and out-of-range values clamp to
      // the bounds of the type.
      case (_, FNumber(n))        => Some(Good(f(n)))
      case (_, FString(s))        => g(s).map(Good(_))
      case (_, FAny(Seq(s)))      => g(s).map(Good(_))
    })

  implicit val int: FieldsParser[Int]       = number("int", _.toInt, _.toIntOption)
  implicit val long: FieldsParser[Long]     = number("long", _.toLong, _.toLongOption)
  implicit val double: FieldsParser[Double] = number("double", identity, _.toDoubleOption)

  implicit val date: FieldsParser[Date] = FieldsParser[Date]("date")(unlift {
    case (_, FNumber(n))   => Some(Good(new Date(n.toLong)))
    // A string is first tried as epoch milliseconds, then as an ISO-8601 instant; a form value is
    // read only as milliseconds.
    case (_, FString(s))   => s.toLongOption.map(l => Good(new Date(l))).orElse(Try(Date.from(java.time.Instant.parse(s))).toOption.map(Good(_)))
    case (_, FAny(Seq(s))) => s.toLongOption.map(l => Good(new Date(l)))
  })

  implicit val json: FieldsParser[JsValue] = FieldsParser[JsValue]("json") {
    case (path, FUndefined)  => Bad(One(DeprecatedMissingAttributeError(path.toString)))
    // A form value that parses as JSON is used as such, so "12" gives JsNumber(12); otherwise it
    // stays a JSON string.
    case (_, FAny(Seq(s)))   => Try(play.api.libs.json.Json.parse(s)).fold(_ => Good(play.api.libs.json.JsString(s)), Good(_))
    case (_, field)          => Good(field.toJson)
  }

  implicit val field: FieldsParser[Field] = FieldsParser[Field]("field") { case (_, field) => Good(field) }
}
