/*
 * Defines the JSON view of one custom field value, with a Play JSON format and a tapir Schema
 * derived from its annotated fields.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsValue, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

/**
 * `value` is raw JSON whose shape follows `type`: a string for `string`, a number for `integer`, a
 * millisecond number for `date`.
 */
case class OutputCustomFieldValue(
    @description("Internal unique identifier of the custom field value.")
    @encodedExample("~41156744")
    _id: String,
    @description("Name of the custom field.")
    @encodedExample("threat-type")
    name: String,
    @description("Type of the custom field: `string`, `integer`, `float`, `boolean`, `date` or `url`.")
    @encodedExample("string")
    `type`: String,
    @description("Value of the custom field; dates are Unix timestamps in milliseconds.")
    @encodedExample("Malware")
    value: JsValue,
    @description("Display order of the value.")
    @encodedExample(0)
    order: Int
)

object OutputCustomFieldValue {
  /**
   * Plain `Json.format` applies no defaults, so reading requires all five keys.
   */
  implicit val format: OFormat[OutputCustomFieldValue] = Json.format[OutputCustomFieldValue]
  implicit val schema: Schema[OutputCustomFieldValue]  = Schema.derived
}
