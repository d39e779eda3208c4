/*
 * Describes one configuration item as returned by the v1 API, with a Play JSON format and a tapir
 * schema derived from the same case class so response bodies and generated docs share one field
 * list.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsValue, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

case class OutputConfig(
    @description("Key of the configuration item.")
    @encodedExample("dashboards")
    path: String,
    @description("Default value of the configuration item, returned when you haven't set an override.")
    @encodedExample("[]")
    defaultValue: JsValue,
    @description("Current value of the configuration item: your override if you've set one, otherwise the default value.")
    @encodedExample("{\"~7741591688\": {\"period\": \"Last7Days\", \"refresh\": 30}}")
    value: JsValue
)
object OutputConfig {
  /**
   * The macro maps each field to a JSON key of the same name; the JsValue fields are written as
   * they are.
   */
  implicit val format: OFormat[OutputConfig] = Json.format[OutputConfig]
  /**
   * Derivation picks up the description and encodedExample annotations on the fields.
   */
  implicit val schema: Schema[OutputConfig]  = Schema.derived
}
