/*
 * Request body for defining a script function, read from JSON with Play and documented with a
 * Tapir schema. The field annotations feed only the Tapir schema, while the Play format decides
 * what JSON is actually accepted.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.codec.enumeratum._

case class InputFunction(
    @description("Name of the function. Must be unique within the organization.")
    @encodedExample("airtable-to-alert")
    name: String128,
    @description(
      "[Execution mode](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-functions/about-functions/#function-modes) of the function. In `DryRun` mode, the function executes without persisting any changes."
    )
    @default(None, Some(InputFunctionMode.Enabled))
    mode: Option[InputFunctionMode],
    @description("JavaScript source code. Must define a `handle(input, context)` function as the entry point.")
    @encodedExample("function handle(input, context) { return []; }")
    definition: Description,
    @description("Description of the function.")
    @encodedExample("Fetches records from Airtable and creates alerts in TheHive.")
    description: Option[Description],
    @description("Configuration object passed to the function at runtime. Accessible via the context object.")
    @encodedExample("{\"apiKey\": \"<api_key>\"}")
    config: Option[JsObject],
    @description(
      "[Function types](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-functions/about-functions/#function-types). Determines how and when the function can be invoked."
    )
    @encodedExample("[\"api\"]")
    types: Seq[InputFunctionType]
)

object InputFunction {
  /**
   * Schema.derived needs a schema for the config field, and anyObject documents it as a free-form
   * object; private keeps it from leaking to other derivations.
   */
  private implicit val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  implicit val format: OFormat[InputFunction]              = Json.format[InputFunction]
  /**
   * Declared after schemaForJsObject so that implicit is already initialised when this val's
   * initialiser runs.
   */
  implicit val schema: Schema[InputFunction]               = Schema.derived
}
