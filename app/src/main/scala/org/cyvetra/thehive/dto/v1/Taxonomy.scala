/*
 * Request and response shapes of the taxonomy API, each with a Play JSON format and a tapir schema
 * derived from its fields, so the annotated descriptions and examples appear in the API
 * documentation. An imported taxonomy arrives as InputTaxonomy, whose predicates and values are
 * linked by name: each InputValue names, in its predicate field, the InputPredicate whose entries
 * it lists. OutputTaxonomy is what the API returns: the stored entity's metadata and the
 * taxonomy's tags. Formats built with Json.WithDefaultValues let incoming JSON leave out any field
 * that has a default.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * A taxonomy in the MISP taxonomy format: its predicates and, for some of them, their values. A
 * predicate without values gives one tag; each value gives a tag.
 */
case class InputTaxonomy(
    @description("Namespace of the taxonomy, the prefix of its tags.")
    @encodedExample("tlp")
    namespace: String,
    @description("Description of the taxonomy.")
    @encodedExample("The Traffic Light Protocol.")
    description: String,
    @description("Version of the taxonomy.")
    @encodedExample(2)
    version: Int,
    @description("Whether a case, alert or observable can have only one tag of the taxonomy.")
    @encodedExample(false)
    exclusive: Option[Boolean] = None,
    @description("Predicates of the taxonomy.")
    predicates: Seq[InputPredicate],
    @description("Values of the predicates.")
    values: Seq[InputValue] = Nil
)

/**
 * value is the name that an InputValue refers to through its predicate field. Because this format
 * reads with defaults, each optional field may be absent from the JSON and then reads as None.
 */
case class InputPredicate(
    @description("Name of the predicate.")
    @encodedExample("red")
    value: String,
    @description("Human-readable name of the predicate.")
    @encodedExample("TLP:RED")
    expanded: Option[Description] = None,
    @description("Description of the predicate.")
    description: Option[Description] = None,
    @description("Hex color code of the tag.")
    @encodedExample("#cc0033")
    colour: Option[Color] = None,
    @description("Whether a case, alert or observable can have only one value of the predicate.")
    exclusive: Option[Boolean] = None
)

/**
 * Its format is the plain Json.format, but no field has a default, so both predicate and entry
 * must be present in the JSON. An empty entry array is still accepted.
 */
case class InputValue(
    @description("Predicate whose values these are.")
    @encodedExample("red")
    predicate: String,
    @description("Values of the predicate.")
    entry: Seq[InputEntry]
)

case class InputEntry(
    @description("Value.")
    @encodedExample("amber+strict")
    value: String,
    @description("Human-readable name of the value.")
    expanded: Option[Description] = None,
    @description("Hex color code of the tag.")
    @encodedExample("#ffc000")
    colour: Option[Color] = None,
    @description("Description of the value.")
    description: Option[Description] = None
)

object InputEntry {
  /**
   * Because this format reads with defaults, an entry given only as {"value":"amber+strict"} reads
   * as InputEntry("amber+strict", None, None, None).
   */
  implicit val format: OFormat[InputEntry] = Json.using[Json.WithDefaultValues].format[InputEntry]
  implicit val schema: Schema[InputEntry]  = Schema.derived
}

object InputValue {
  implicit val format: OFormat[InputValue] = Json.format[InputValue]
  implicit val schema: Schema[InputValue]  = Schema.derived
}

object InputPredicate {
  implicit val format: OFormat[InputPredicate] = Json.using[Json.WithDefaultValues].format[InputPredicate]
  implicit val schema: Schema[InputPredicate]  = Schema.derived
}

object InputTaxonomy {
  /**
   * A taxonomy JSON without exclusive or values reads with exclusive = None and values = Nil.
   * namespace, description, version and predicates stay required, and a missing one fails the
   * read.
   */
  implicit val format: OFormat[InputTaxonomy] = Json.using[Json.WithDefaultValues].format[InputTaxonomy]
  implicit val schema: Schema[InputTaxonomy]  = Schema.derived
}

/**
 * _createdAt and _updatedAt are java.util.Date values. Play JSON's default Date writes turn them
 * into the millisecond timestamps that the field descriptions promise. extraData holds only the
 * keys that the caller asked for.
 */
case class OutputTaxonomy(
    @description("Internal unique identifier of the taxonomy.")
    @encodedExample("~16384")
    _id: String,
    @description("Entity type, always `Taxonomy`.")
    @encodedExample("Taxonomy")
    _type: String,
    @description("Login of the user who imported the taxonomy.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the taxonomy.")
    @encodedExample("admin@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the taxonomy was imported. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the taxonomy was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Namespace of the taxonomy.")
    @encodedExample("tlp")
    namespace: String,
    @description("Description of the taxonomy.")
    @encodedExample("The Traffic Light Protocol.")
    description: String,
    @description("Version of the taxonomy.")
    @encodedExample(2)
    version: Int,
    @description("Tags of the taxonomy.")
    tags: Seq[OutputTag],
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputTaxonomy {
  /**
   * Reading with defaults lets _updatedBy, _updatedAt and extraData be left out, and they then
   * read as None, None and an empty object.
   */
  implicit val format: OFormat[OutputTaxonomy] = Json.using[Json.WithDefaultValues].format[OutputTaxonomy]
  implicit val schema: Schema[OutputTaxonomy]  = Schema.derived
}
