/*
 * Wraps any JSON value as the body for updating a configuration item, with Play JSON codecs and a
 * derived Tapir schema.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json._
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.play._

case class InputConfig(
    @description("New value to store for the configuration item. Accepts any JSON value: an object, array, string, number, or boolean.")
    @encodedExample("{\"~7741591688\": {\"period\": \"Last7Days\", \"refresh\": 30}}")
    value: JsValue
)

object InputConfig {
  /**
   * Macro-derived codec: the body must be an object whose value field holds the JSON, for example
   * {"value": 30} parses to InputConfig(JsNumber(30)).
   */
  implicit val format: OFormat[InputConfig] = Json.format[InputConfig]
  implicit val schema: Schema[InputConfig]  = Schema.derived
}
