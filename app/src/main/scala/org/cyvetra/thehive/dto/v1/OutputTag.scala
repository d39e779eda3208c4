/*
 * Describes a tag as the API returns it: audit fields, its namespace, predicate and optional
 * value, description, colour and requested extra data. The companion derives a play-json format
 * with default values and a tapir schema from the annotated fields, and the tapir play import
 * supplies the schema of `extraData`.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * `value` is optional, so a tag with namespace `tlp`, predicate `ransomware` and no value is
 * valid; `colour` is required but is not checked as a hex code here.
 */
case class OutputTag(
    @description("Internal unique identifier of the tag.")
    @encodedExample("~12288")
    _id: String,
    @description("Entity type, always `Tag`.")
    @encodedExample("Tag")
    _type: String,
    @description("Login of the user who created the tag.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the tag.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the tag was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the tag was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Namespace of the taxonomy the tag belongs to; free tags have the namespace of their organization.")
    @encodedExample("tlp")
    namespace: String,
    @description("Predicate of the tag.")
    @encodedExample("ransomware")
    predicate: String,
    @description("Value of the tag.")
    @encodedExample("red")
    value: Option[String] = None,
    @description("Description of the tag.")
    @encodedExample("Identifies ransomware-related cases and observables")
    description: Option[String] = None,
    @description("Hex color code of the tag.")
    @encodedExample("#e8560a")
    colour: String,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputTag {
  /**
   * A missing `value`, `description` or `extraData` reads as its default, while a missing
   * `namespace`, `predicate` or `colour` fails the read.
   */
  implicit val format: OFormat[OutputTag] = Json.using[Json.WithDefaultValues].format[OutputTag]
  implicit val schema: Schema[OutputTag]  = Schema.derived
}
