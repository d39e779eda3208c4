/*
 * Defines a JSON query-filter language as a sealed tree of filter cases, with a Play JSON format
 * and a tapir schema for each case. Every case is encoded as a JSON object with one key, such as
 * "_and", "_lt" or "_between". That key wraps either child filters or an operand: a FieldValue,
 * FieldFromTo, FieldValues, a string or an EntityId. The Filter format at the end is built by
 * Jsonx.formatSealed from the per-case implicit formats. The recursive formats and schemas are
 * lazy so they can refer to `format` and `schema` before those are initialised.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.EntityId
import play.api.libs.json._
import sttp.tapir._

import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto._
import sttp.tapir.json.play._

/**
 * Operand shared by the comparison, equality, string and full-text cases. Json.format takes JSON
 * keys from the parameter names, so the keys keep their leading underscore, as in
 * {"_field":"ioc","_value":true}.
 */
case class FieldValue(@description("The path to the field to filter on.")
                      @encodedExample("ioc") _field: String,
                      @description("The value to compare against. Accepts any JSON value.")
                      @encodedExample(true) _value: JsValue
                     ) {}

/**
 * Range operand encoded as _field, _from and _to. The bounds are raw JsValue, so the JSON layer
 * accepts numbers, strings or any other value.
 */
case class FieldFromTo(@description("The path to the field to filter on.")
                       @encodedExample("_createdAt") _field: String,
                       @description("Lower bound of the range (inclusive).")
                       @encodedExample(1716400000000L) _from: JsValue,
                       @description("Upper bound of the range (inclusive).")
                       @encodedExample(1716500000000L) _to: JsValue
                    )

/**
 * List operand encoded as _field and _values. An empty _values array still parses, giving an empty
 * Seq.
 */
case class FieldValues(@description("The path to the field to filter on.")
                       @encodedExample("status") _field: String,
                       @description("The list of values to match against.") _values: Seq[JsValue]
                      )

object FieldValue {
  implicit val format: OFormat[FieldValue] = Json.format[FieldValue]
  implicit val schema: Schema[FieldValue]  = Schema.derived
}

object FieldFromTo {
  implicit val format: OFormat[FieldFromTo] = Json.format[FieldFromTo]
  implicit val schema: Schema[FieldFromTo]  = Schema.derived
}

object FieldValues {
  implicit val format: OFormat[FieldValues] = Json.format[FieldValues]
  implicit val schema: Schema[FieldValues]  = Schema.derived
}

object InputQueryFilter {
  /**
   * Sealed, so every case is declared in this object and a match over Filter can be checked for
   * exhaustiveness.
   */
  sealed trait Filter

  case class AndFilter(children: Seq[Filter])          extends Filter
  case class OrFilter(children: Seq[Filter])           extends Filter
  case class NotFilter(child: Filter)                  extends Filter
  case object AnyFilter                                extends Filter
  case class LtFilter(field: FieldValue)               extends Filter
  case class LteFilter(field: FieldValue)              extends Filter
  case class GtFilter(field: FieldValue)               extends Filter
  case class GteFilter(field: FieldValue)              extends Filter
  case class NeFilter(field: FieldValue)               extends Filter
  case class EqFilter(field: FieldValue)               extends Filter
  case class StartsWithFilter(field: FieldValue)       extends Filter
  case class EndsWithFilter(field: FieldValue)         extends Filter
  case class IdFilter(id: EntityId)                    extends Filter
  case class BetweenFilter(field: FieldFromTo)         extends Filter
  case class InFilter(field: FieldValues)              extends Filter
  case class ContainsFilter(field: String)             extends Filter
  case class LikeFilter(field: FieldValue)             extends Filter
  case class MatchFilter(field: FieldValue)            extends Filter

  /**
   * Must be lazy: reading Seq[Filter] needs `format`, which is built from this format. A strict
   * val would capture an uninitialised value. {"_and":[]} reads as AndFilter(Nil).
   */
  implicit lazy val andFilterFormat: OFormat[AndFilter] =
    (__ \ "_and")
      .format[Seq[Filter]]
      .bimap[AndFilter](AndFilter.apply, _.children)

  implicit lazy val orFilterFormat: OFormat[OrFilter] =
    (__ \ "_or")
      .format[Seq[Filter]]
      .bimap[OrFilter](OrFilter.apply, _.children)

  /**
   * The union `format` is passed explicitly so the child is read as any filter case. This val is
   * lazy for the same reason as the "_and" format.
   */
  implicit lazy val notFilterFormat: OFormat[NotFilter] =
    (__ \ "_not")
      .format[Filter](format)
      .bimap[NotFilter](NotFilter.apply, _.child)

  /**
   * Reading needs the "_any" key to exist but ignores its value, so {"_any":null} and {"_any":{}}
   * both give AnyFilter. Writing always emits {"_any":{}}.
   */
  implicit val anyFilterFormat: OFormat[AnyFilter.type] =
    (__ \ "_any")
      .format[JsValue]
      .bimap[AnyFilter.type](_ => AnyFilter, _ => Json.obj())
  /**
   * Same shape as every FieldValue case below: the operand sits under one key.
   * {"_lt":{"_field":"x","_value":5}} reads as LtFilter(FieldValue("x", JsNumber(5))).
   */
  implicit val ltFilterFormat: OFormat[LtFilter] =
    (__ \ "_lt")
      .format[FieldValue]
      .bimap[LtFilter](LtFilter.apply, _.field)

  implicit val lteFilterFormat: OFormat[LteFilter] =
    (__ \ "_lte")
      .format[FieldValue]
      .bimap[LteFilter](LteFilter.apply, _.field)

  implicit val gtFilterFormat: OFormat[GtFilter] =
    (__ \ "_gt")
      .format[FieldValue]
      .bimap[GtFilter](GtFilter.apply, _.field)

  implicit val gteFilterFormat: OFormat[GteFilter] =
    (__ \ "_gte")
      .format[FieldValue]
      .bimap[GteFilter](GteFilter.apply, _.field)

  implicit val neFilterFormat: OFormat[NeFilter] =
    (__ \ "_ne")
      .format[FieldValue]
      .bimap[NeFilter](NeFilter.apply, _.field)

  /**
   * Three readers are tried in order: "_eq", then "_is", then a bare FieldValue object. Writing
   * always emits the bare form, so {"_is":{"_field":"a","_value":1}} writes back as
   * {"_field":"a","_value":1}.
   */
  implicit val eqFilterFormat: OFormat[EqFilter] = {
    val eqReader: Reads[EqFilter] = (__ \ "_eq")
      .format[FieldValue]
      .bimap[EqFilter](EqFilter.apply, _.field)

    // Also accepts `_is` as a key
    val isReader: Reads[EqFilter] = (__ \ "_is")
      .format[FieldValue]
      .bimap[EqFilter](EqFilter.apply, _.field)

    // Bare field value: used for writing and as the last fallback when reading
    val writer: OFormat[EqFilter] = FieldValue.format.bimap[EqFilter](EqFilter.apply, _.field)
    // orElse stops at the first reader that succeeds. Because the bare reader comes last, any
    // object that has both _field and _value and no "_eq" or "_is" key still parses as an
    // EqFilter.
    OFormat(eqReader.orElse(isReader).orElse(writer), writer)
  }
  implicit val startsWithFilterFormat: OFormat[StartsWithFilter] =
    (__ \ "_startsWith")
      .format[FieldValue]
      .bimap[StartsWithFilter](StartsWithFilter.apply, _.field)

  implicit val endsWithFilterFormat: OFormat[EndsWithFilter] =
    (__ \ "_endsWith")
      .format[FieldValue]
      .bimap[EndsWithFilter](EndsWithFilter.apply, _.field)

  /**
   * The "_id" value is read and written through EntityId's own implicit format.
   */
  implicit val idFilterFormat: OFormat[IdFilter] =
    (__ \ "_id")
      .format[EntityId]
      .bimap[IdFilter](IdFilter.apply, _.id)

  implicit val betweenFilterFormat: OFormat[BetweenFilter] =
    (__ \ "_between")
      .format[FieldFromTo]
      .bimap[BetweenFilter](BetweenFilter.apply, _.field)

  implicit val inFilterFormat: OFormat[InFilter] =
    (__ \ "_in")
      .format[FieldValues]
      .bimap[InFilter](InFilter.apply, _.field)

  /**
   * Unlike the other leaf cases, this operand is a plain string rather than a FieldValue, as in
   * {"_contains":"tags"}.
   */
  implicit val containsFilterFormat: OFormat[ContainsFilter] =
    (__ \ "_contains")
      .format[String]
      .bimap[ContainsFilter](ContainsFilter.apply, _.field)

  implicit val likeFilterFormat: OFormat[LikeFilter] =
    (__ \ "_like")
      .format[FieldValue]
      .bimap[LikeFilter](LikeFilter.apply, _.field)

  implicit val matchFilterFormat: OFormat[MatchFilter] =
    (__ \ "_match")
      .format[FieldValue]
      .bimap[MatchFilter](MatchFilter.apply, _.field)

  /**
   * Lazy because the recursive formats above refer to it. Reading and writing a Filter both go
   * through formatSealed over the implicit per-case formats in this object.
   */
  implicit lazy val format: OFormat[Filter] = Jsonx.formatSealed[Filter]

  /**
   * The iterable schema is built explicitly from the lazy `schema`. Lazy initialisation lets the
   * recursive reference resolve.
   */
  implicit lazy val andSchema: Schema[AndFilter] =
    makeSchema[AndFilter, Seq[Filter]]("_and", _.children)(Schema.schemaForIterable[Filter, Seq])
      .description("Match records where all child filters match.")

  implicit lazy val orSchema: Schema[OrFilter] =
    makeSchema[OrFilter, Seq[Filter]]("_or", _.children)(Schema.schemaForIterable[Filter, Seq])
      .description("Match records where at least one child filter matches.")

  /**
   * The child schema is the union `schema`, resolved implicitly. This val is lazy to break the
   * cycle with it.
   */
  implicit lazy val notSchema: Schema[NotFilter] =
    makeSchema[NotFilter, Filter]("_not", _.child)
      .description("Match records where the child filter does not match.")

  /**
   * The getter returns JsNull because AnyFilter has no data. The schema only documents the "_any"
   * key and does not affect how JSON is read.
   */
  implicit val anySchema: Schema[AnyFilter.type] =
    makeSchema[AnyFilter.type, JsValue]("_any", _ => JsNull)
      .description("Match all records.")

  implicit val ltSchema: Schema[LtFilter] =
    makeSchema[LtFilter, FieldValue]("_lt", _.field)
      .description("Match records where the field value is strictly less than the specified value.")

  implicit val lteSchema: Schema[LteFilter] =
    makeSchema[LteFilter, FieldValue]("_lte", _.field)
      .description("Match records where the field value is less than or equal to the specified value.")

  implicit val gtSchema: Schema[GtFilter] =
    makeSchema[GtFilter, FieldValue]("_gt", _.field)
      .description("Match records where the field value is strictly greater than the specified value.")

  implicit val gteSchema: Schema[GteFilter] =
    makeSchema[GteFilter, FieldValue]("_gte", _.field)
      .description("Match records where the field value is greater than or equal to the specified value.")

  implicit val neSchema: Schema[NeFilter] =
    makeSchema[NeFilter, FieldValue]("_ne", _.field)
      .description("Match records where the field value does not equal the specified value.")

  /**
   * Only the "_eq" key is documented. The "_is" and bare forms that the format also reads do not
   * appear in this schema.
   */
  implicit val eqSchema: Schema[EqFilter] =
    makeSchema[EqFilter, FieldValue]("_eq", _.field)
      .description("Match records where the field value equals the specified value. Also accepts `_is` as a key.")

  implicit val startsWithSchema: Schema[StartsWithFilter] =
    makeSchema[StartsWithFilter, FieldValue]("_startsWith", _.field)
      .description("Match records where the field value starts with the specified string.")

  implicit val endsWithSchema: Schema[EndsWithFilter] =
    makeSchema[EndsWithFilter, FieldValue]("_endsWith", _.field)
      .description("Match records where the field value ends with the specified string.")

  implicit val idSchema: Schema[IdFilter] =
    makeSchema[IdFilter, EntityId]("_id", _.id)
      .description("Match a specific record by its internal ID.")

  implicit val betweenFilterSchema: Schema[BetweenFilter] =
    makeSchema[BetweenFilter, FieldFromTo]("_between", _.field)
      .description("Match records where the field value falls within the specified range.")

  implicit val inFilterSchema: Schema[InFilter] =
    makeSchema[InFilter, FieldValues]("_in", _.field)
      .description("Match records where the field value is one of the specified values.")

  implicit val containsFilterSchema: Schema[ContainsFilter] =
    makeSchema[ContainsFilter, String]("_contains", _.field)
      .description("Match records where an array field contains the specified value.")

  implicit val likeFilterSchema: Schema[LikeFilter] =
    makeSchema[LikeFilter, FieldValue]("_like", _.field)
      .description("Match records where the field value contains the specified string (case-insensitive).")

  implicit val matchFilterSchema: Schema[MatchFilter] =
    makeSchema[MatchFilter, FieldValue]("_match", _.field)
      .description("Match records where the field value contains the specified string using full-text search.")
  /**
   * Derives a coproduct schema for the sealed trait from the implicit case schemas above. The
   * example uses the keyed "_eq" form, which the EqFilter reader accepts.
   */
  implicit lazy val schema: Schema[Filter] =
    Schema
      .derived[Filter]
      .encodedExample("""{"_eq":{"_field":"ioc","_value":true}}""")

  /**
   * Builds a one-field product schema whose single field is named by `key` and typed by V's
   * schema. `get` extracts that field when tapir encodes a value. Naming the schema SName(key)
   * makes each case appear under its JSON key in the generated docs.
   */
  private def makeSchema[T <: Filter, V: Schema](key: String, get: T => V): Schema[T] =
    Schema[T](
      SchemaType.SProduct(List(SchemaType.SProductField(FieldName(key), implicitly[Schema[V]], t => Some(get(t))))),
      Some(Schema.SName(key))
    )

}
