/*
 * Defines the request body for a partial update of a function, with a Tapir schema and a Play JSON
 * format so one type drives both the API docs and parsing. Every field is optional and defaults to
 * None, so a client sends only what it changes.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{formatDescription, schemaDescription, Description}
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.Schema
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.{JsObject, OFormat}

case class InputUpdateFunction(
    @description(
      "[Execution mode](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-functions/about-functions/#function-modes) of the function. In `DryRun` mode, the function executes without persisting any changes."
    )
    @encodedExample("Enabled")
    mode: Option[InputFunctionMode] = None,
    @description("JavaScript source code. Must define a `handle(input, context)` function as the entry point.")
    @encodedExample("function handle(input, context) { return []; }")
    definition: Option[Description] = None,
    @description("Description of the function.")
    @encodedExample("Fetches records from Airtable and creates alerts in TheHive.")
    description: Option[Description] = None,
    @description("Configuration object passed to the function at runtime.")
    @encodedExample("{\"apiKey\": \"<api_key>\"}")
    config: Option[JsObject] = None,
    @description(
      "[Function types](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-functions/about-functions/#function-types). Determines how and when the function can be invoked."
    )
    @encodedExample("[\"api\"]")
    types: Option[Seq[InputFunctionType]] = None
)

object InputUpdateFunction {
  import com.gu.ai.x.play.json.Encoders._
  import sttp.tapir.codec.enumeratum._

  /**
   * Schema.derived needs a schema for the config field; anyObject documents it as a JSON object
   * with no fixed properties.
   */
  private implicit val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  /**
   * Picks up the description and example annotations above, and relies on the JsObject schema and
   * the enumeratum codecs being in scope.
   */
  implicit val schema: Schema[InputUpdateFunction]         = Schema.derived
  /**
   * A key missing from the input reads as its None default.
   */
  implicit val format: OFormat[InputUpdateFunction]        = Jsonx.formatCaseClass[InputUpdateFunction]
}
