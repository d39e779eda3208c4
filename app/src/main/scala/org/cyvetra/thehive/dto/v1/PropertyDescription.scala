/*
 * Models the description of a model property and gives it a JSON form with four shapes: user, date
 * and enumeration properties that carry cardinality, aggregability and index type, and a legacy
 * shape with only a name, a type and enumeration values. Reading picks the shape from the type and
 * from which optional keys are present, and writing emits the matching keys, renaming `unique` to
 * `aggregable`. The tapir schema is derived from a private flat case class, so the documentation
 * shows one object in which every field but name and type is optional.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.v1.IndexType.{AnyIndexType, BasicIndexType}
import play.api.libs.json._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.enumeratum._

/**
 * A property of a model, as the describe endpoints give it: its name, type, cardinality, whether
 * it can be aggregated (`unique`, written `aggregable`), its index type and, for an enumeration,
 * its values and their labels.
 */
sealed trait PropertyDescription {
  def name: String
  def `type`: PropertyType
}

object PropertyDescription {
  /**
   * The type is fixed by the class, so only the name and the three index-related fields vary; user
   * and date descriptions write identical keys.
   */
  case class UserPropertyDescription(name: String, cardinality: Cardinality, unique: Boolean, indexType: IndexType) extends PropertyDescription {
    override def `type`: PropertyType = PropertyType.user
  }

  case class DatePropertyDescription(name: String, cardinality: Cardinality, unique: Boolean, indexType: IndexType) extends PropertyDescription {
    override def `type`: PropertyType = PropertyType.date
  }

  /**
   * `values` holds raw JSON values so that numbers and strings can both appear, and `labels`
   * defaults to Nil and pairs with the values only by position, with no length check.
   */
  case class EnumerationPropertyDescription(
      name: String,
      cardinality: Cardinality,
      values: Seq[JsValue],
      labels: Seq[String] = Nil,
      unique: Boolean,
      indexType: IndexType
  ) extends PropertyDescription {
    override def `type`: PropertyType = PropertyType.enumeration
  }

  /**
   * A property described by its type only, with the values of an enumeration.
   */
  case class LegacyPropertyDescription(name: String, `type`: PropertyType, values: Seq[JsValue] = Nil, labels: Seq[String] = Nil)
      extends PropertyDescription

  /**
   * Reads try BasicIndexType first and AnyIndexType second, so a name valid as both parses as the
   * basic one, and a name valid as neither fails with the AnyIndexType error; writes give back the
   * entry name as a JSON string.
   */
  implicit val indexTypeFormat: Format[IndexType] = Format(
    Reads(json => json.validate[BasicIndexType].orElse(json.validate[AnyIndexType])),
    Writes {
      case t: AnyIndexType   => JsString(t.entryName)
      case t: BasicIndexType => JsString(t.entryName)
    }
  )

  /**
   * The `unique` field is written under the key `aggregable`, the key that reads expects.
   */
  implicit val writes: OWrites[PropertyDescription] = OWrites {
    case d: UserPropertyDescription =>
      Json.obj("name" -> d.name, "type" -> d.`type`, "cardinality" -> d.cardinality, "aggregable" -> d.unique, "indexType" -> d.indexType)
    case d: DatePropertyDescription =>
      Json.obj("name" -> d.name, "type" -> d.`type`, "cardinality" -> d.cardinality, "aggregable" -> d.unique, "indexType" -> d.indexType)
    case d: EnumerationPropertyDescription =>
      Json.obj(
        "name"        -> d.name,
        "type"        -> d.`type`,
        "cardinality" -> d.cardinality,
        "values"      -> d.values,
        "labels"      -> d.labels,
        "aggregable"  -> d.unique,
        "indexType"   -> d.indexType
      )
    // A legacy description writes `values` and `labels` only when values is non-empty, so labels
    // without values are dropped; for example, name `status`, type string and values Nil writes
    // just name and type.
    case d: LegacyPropertyDescription =>
      Json.obj("name" -> d.name, "type" -> d.`type`) ++
        (if (d.values.isEmpty) Json.obj() else Json.obj("values" -> d.values, "labels" -> d.labels))
  }

  /**
   * Only `name` and `type` are required; any other key that is missing or null reads as None, but
   * a key present with the wrong type fails the whole read.
   */
  implicit val reads: Reads[PropertyDescription] = Reads { json =>
    for {
      name        <- (json \ "name").validate[String]
      tpe         <- (json \ "type").validate[PropertyType]
      cardinality <- (json \ "cardinality").validateOpt[Cardinality]
      values      <- (json \ "values").validateOpt[Seq[JsValue]]
      labels      <- (json \ "labels").validateOpt[Seq[String]]
      unique      <- (json \ "aggregable").validateOpt[Boolean]
      indexType   <- (json \ "indexType").validateOpt[IndexType]
    } yield (tpe, cardinality, unique, indexType) match {
      // A specific class is chosen only when cardinality, aggregable and indexType are all
      // present; otherwise the legacy shape keeps the name, type, values and labels and drops the
      // rest. For example, type enumeration with a cardinality but no indexType reads as legacy.
      case (PropertyType.user, Some(c), Some(u), Some(i)) => UserPropertyDescription(name, c, u, i)
      case (PropertyType.date, Some(c), Some(u), Some(i)) => DatePropertyDescription(name, c, u, i)
      case (PropertyType.enumeration, Some(c), Some(u), Some(i)) =>
        EnumerationPropertyDescription(name, c, values.getOrElse(Nil), labels.getOrElse(Nil), u, i)
      case _ => LegacyPropertyDescription(name, tpe, values.getOrElse(Nil), labels.getOrElse(Nil))
    }
  }

  /**
   * Pairs the reads and writes above, and a legacy description round-trips as legacy because it
   * writes no cardinality.
   */
  implicit val format: OFormat[PropertyDescription] = OFormat(reads, writes)

  /**
   * The documented shape of a description: every field but `name` and `type` may be absent.
   */
  private case class Doc(
      @description("Name of the property, usable in the queries.") @encodedExample("severity") name: String,
      @description("Type of the property.") @encodedExample("enumeration") `type`: PropertyType,
      @description("Cardinality of the property.") @encodedExample("single") cardinality: Option[Cardinality],
      @description("Possible values, for an enumeration.") values: Option[Seq[String]],
      @description("Labels of the values, in the same order.") labels: Option[Seq[String]],
      @description("Whether results can be aggregated by the property.") @encodedExample(true) aggregable: Option[Boolean],
      @description("Index of the property: `standard`, `none`, `fulltext` or `fulltextOnly`.") @encodedExample("standard") indexType: Option[String]
  )

  /**
   * `.as` reuses Doc's schema for PropertyDescription unchanged, and the explicit name keeps Doc's
   * own name out of the documentation.
   */
  implicit val schema: Schema[PropertyDescription] = Schema.derived[Doc].as[PropertyDescription].name(Schema.SName("PropertyDescription"))
}
