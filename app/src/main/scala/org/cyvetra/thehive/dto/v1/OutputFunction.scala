/*
 * Describes a stored function as returned by the v1 API: its source, configuration, mode, type
 * tags and the outcome of its latest successful and failed runs. The annotations feed tapir's
 * documentation schema. The companion supplies the implicit schema and Play JSON format used to
 * expose and serialize it.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * Option fields are left out of written JSON when None and read as None when absent. Date fields
 * use Play's default encoding as epoch milliseconds.
 */
case class OutputFunction(
    @description("Unique identifier of the feeder function.")
    @encodedExample("~123456789")
    _id: String,
    @description("Entity type. Always `Function`.")
    @encodedExample("Function")
    _type: String,
    @description("Login of the user who created the function.")
    @encodedExample("alice@example.com")
    _createdBy: String,
    @description("Date and time the function was created.")
    _createdAt: Date,
    @description("Login of the user who last updated the function.")
    @encodedExample("lucas@example.com")
    _updatedBy: Option[String],
    @description("Date and time the function was last updated.")
    _updatedAt: Option[Date] = None,
    @description("Name of the function.")
    @encodedExample("airtable-to-alert")
    name: String,
    @description("Execution mode of the function.")
    @encodedExample("enabled")
    mode: String,
    @description("JavaScript source code of the function.")
    @encodedExample("function handle(alertFeeder) { return []; }")
    definition: String,
    @description("Description of the function.")
    @encodedExample("Converts Airtable records into TheHive alerts.")
    description: Option[String],
    @description("Configuration object passed to the function at runtime.")
    @encodedExample("{}")
    config: JsObject,
    @description("Date and time of the most recent successful execution.")
    lastSuccessDate: Option[Date],
    @description("Details from the most recent successful execution.")
    @encodedExample("{\"count\": 5}")
    lastSuccessDetails: Option[JsObject],
    @description("Date and time of the most recent failed execution.")
    lastErrorDate: Option[Date],
    @description("Details from the most recent failed execution.")
    @encodedExample("{\"error\": \"HTTP 403 Forbidden\"}")
    lastErrorDetails: Option[JsObject],
    @description("Function types. Includes `feeder:alert` for alert feeder functions.")
    @encodedExample("[\"feeder:alert\"]")
    types: Set[String]
)

object OutputFunction {

  /**
   * Tapir has no built-in schema for JsObject, so this documents config and the details fields as
   * free-form objects. It is defined before the derived schema below, which looks it up.
   */
  implicit val schemaForJsObject: Schema[JsObject] = Schema.anyObject
  implicit val schema: Schema[OutputFunction]      = Schema.derived
  /**
   * The macro builds the reader and writer from the field names, so renaming a field changes its
   * JSON key.
   */
  implicit val format: OFormat[OutputFunction]     = Json.format[OutputFunction]
}
