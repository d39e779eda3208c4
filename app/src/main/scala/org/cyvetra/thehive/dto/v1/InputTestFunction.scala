/*
 * Defines the JSON request body for testing a JavaScript function: its source, plus an optional
 * name, config object and input value. The companion object supplies the Play JSON format that
 * reads and writes the body and the Tapir schema that describes it.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.JsObject
import play.api.libs.json.JsValue
import play.api.libs.json.Json
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.json.play._
import sttp.tapir.Schema._

case class InputTestFunction(
    @annotations.description("Optional name for the function, used for identification purposes only.")
    @annotations.encodedExample("airtable-to-alert")
    name: Option[String128],
    @annotations.description("JavaScript source code to test. Must define a `handle(input, context)` function as the entry point.")
    @annotations.encodedExample("function handle(input, context) { return \"Hello world\"; }")
    definition: Description,
    @annotations.description("Configuration object passed to the function at runtime.")
    @annotations.encodedExample("{\"threshold\": 10}")
    config: Option[JsObject],
    @annotations.description("Input data passed to the `handle` function as the first argument.")
    @annotations.encodedExample("{\"source\": \"test-source\", \"title\": \"Test input\"}")
    input: Option[JsValue]
)

object InputTestFunction {
  /**
   * Gives the config field an open-object schema; it must stay above schema, because vals
   * initialise in order and Schema.derived reads it.
   */
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  /**
   * Json.format reads a missing or null name, config or input as None.
   */
  implicit val format: OFormat[InputTestFunction] = Json.format[InputTestFunction]
  implicit val schema: Schema[InputTestFunction] = Schema.derived
}
