/*
 * Declares the JSON payload for creating an alert feeder, which polls an external HTTP endpoint on
 * an interval and passes the response to a named feeder function. The field annotations drive the
 * tapir schema derivation in the companion, which yields API docs, examples and the GET/POST check
 * on method. The companion's play-json formats fill absent fields from case-class defaults, so
 * body, headers, auth and proxyConfig fall back to None and enabled to true. The same companion
 * also supplies schemas and formats for the test and update payloads.
 */
package org.cyvetra.thehive.connector.alertfeeder.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto.{
  formatDescription,
  formatString128,
  schemaDescription,
  schemaString128,
  Description,
  IntPositive,
  LongPositive,
  Method,
  String128,
  StringUrl
}
import org.cyvetra.thehive.dto.v1.{ClientProxyWSConfigDto, CreateAuth, Header, Interval, IntervalUnit}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema.annotations.{default, description, encodedExample, format, validate}
import sttp.tapir.codec.refined._
import sttp.tapir.{Schema, ValidationResult, Validator}

case class InputAlertFeeder(
    @description("Unique name for the alert feeder. You can't change this name after creation.")
    @encodedExample("airtable-incidents-feeder")
    name: String128,
    @description("Description providing additional context about the alert feeder configuration.")
    @encodedExample("Retrieves security incidents from Airtable every hour and converts them to alerts.")
    description: Description,
    @validate(InputAlertFeeder.fetchMethodValidator)
    @description("HTTP method to use when requesting data from the external system.")
    @encodedExample("GET")
    method: Method,
    @format("url")
    @description("Endpoint URL of the external system.")
    @encodedExample("https://api.airtable.com/v0/appXXXXXXXXXXXXXX/tblXXXXXXXXXXXXXX")
    url: StringUrl,
    @description("Polling interval. The minimum interval is 1 minute.")
    interval: Interval,
    @description(
      "Name of the feeder function that converts the HTTP response into alerts. Must reference an existing function of type `feeder:alert`. Use `POST /api/v1/query` with `listFunction`, filtered by `type: [\"feeder:alert\"]`, to retrieve available alert-feeder functions, their IDs, and names."
    )
    @encodedExample("airtable-to-alert")
    functionName: String,
    @description("Optional HTTP request body to send with the request. Used when the HTTP method is `POST`.")
    @encodedExample("{\"maxRecords\": 100}")
    body: Option[String] = None,
    @description("Optional HTTP headers to include in the request.")
    headers: Option[List[Header]] = None,
    @default(true, Some(true))
    @description("Whether the alert feeder is active and runs on schedule.")
    @encodedExample(true)
    enabled: Boolean = true,
    @description("Optional authentication configuration. Supports `none`, `basic`, `key`, `bearer`, and `oauth2`.")
    auth: Option[CreateAuth] = None,
    @description("Optional proxy configuration for the HTTP request.")
    proxyConfig: Option[ClientProxyWSConfigDto] = None,
    @description("Maximum time to wait for the external system to respond.")
    @default(
      Some(Interval(IntPositive(10), IntervalUnit.Seconds)),
      Some(Json.toJson(Interval(IntPositive(10), IntervalUnit.Seconds)))
    )
    requestTimeout: Option[Interval],
    @description("Maximum response payload size in bytes that the alert feeder accepts from the external system.")
    @encodedExample(10L * 1024 * 1024)
    @default(Some(10L * 1024 * 1024), Some(10L * 1024 * 1024))
    responseMaxSize: Option[LongPositive]
)

object InputAlertFeeder {

  // Only GET and POST can be used to fetch data
  private def isFetchMethod(method: Method) = method == Method.Get || method == Method.Post
  val fetchMethodValidator: Validator[Method] =
    Validator.custom(
      method =>
        if (isFetchMethod(method)) ValidationResult.Valid
        else ValidationResult.Invalid(s"Methods allowed are GET or POST, given: $method")
    )

  implicit val schema: Schema[InputAlertFeeder] = Schema.derived
  /**
   * formatCaseClassUseDefaults uses the constructor default when a field is missing from the input
   * JSON, so a request without enabled is read as enabled = true.
   */
  implicit val format: OFormat[InputAlertFeeder] = Jsonx.formatCaseClassUseDefaults[InputAlertFeeder]
  /**
   * The schemas and formats for the test and update payloads are derived the same way and kept
   * here as implicits.
   */
  implicit val schemaTest: Schema[InputTestAlertFeeder] = Schema.derived
  implicit val formatTest: OFormat[InputTestAlertFeeder] = Jsonx.formatCaseClassUseDefaults[InputTestAlertFeeder]
  implicit val schemaUpdate: Schema[InputUpdateAlertFeeder] = Schema.derived
  implicit val formatUpdate: OFormat[InputUpdateAlertFeeder] = Jsonx.formatCaseClassUseDefaults[InputUpdateAlertFeeder]
}
