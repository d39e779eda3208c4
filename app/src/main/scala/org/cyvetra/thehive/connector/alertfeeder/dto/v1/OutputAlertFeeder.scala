package org.cyvetra.thehive.connector.alertfeeder.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import org.cyvetra.thehive.dto._
import org.cyvetra.thehive.dto.v1.{ClientProxyWSConfigDto, Header, Interval, OutputAuth, OutputFunction}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.encodedExample
import sttp.tapir.codec.refined._

/** @param name            : Name of the alert feeder.
  * @param description     : Description of the alert feeder.
  * @param method          : HTTP method used when requesting data from the external system.
  * @param url             : Endpoint URL of the external system.
  * @param interval        : Polling interval.
  * @param function        : Feeder function that converts the HTTP response into alerts.
  * @param headers         : HTTP headers included in the request.
  * @param auth            : Authentication configuration.
  * @param body            : HTTP request body sent with the request.
  * @param enabled         : Whether the alert feeder is active and runs on schedule.
  * @param requestTimeout  : Maximum time to wait for the external system to respond.
  * @param responseMaxSize : Maximum response payload size in bytes.
  * @param proxyConfig     : Proxy configuration for the HTTP request.
  */
case class OutputAlertFeeder(
    @Schema.annotations.description("Name of the alert feeder.")
    @encodedExample("airtable-incidents-feeder")
    name: String128,
    @Schema.annotations.description("Description of the alert feeder.")
    @encodedExample("Retrieves security incidents from Airtable every hour and converts them to alerts.")
    description: Description,
    @Schema.annotations.description("HTTP method used when requesting data from the external system.")
    @encodedExample("GET")
    method: Method,
    @Schema.annotations.format("url")
    @Schema.annotations.description("Endpoint URL of the external system.")
    @encodedExample("https://api.airtable.com/v0/appXXXXXXXXXXXXXX/tblXXXXXXXXXXXXXX")
    url: StringUrl,
    @Schema.annotations.description("Polling interval.")
    interval: Interval,
    @Schema.annotations.description("Feeder function that converts the HTTP response into alerts.")
    function: OutputFunction,
    @Schema.annotations.description("HTTP headers included in the request.")
    headers: Option[List[Header]],
    @Schema.annotations.description("Authentication configuration.")
    auth: Option[OutputAuth],
    @Schema.annotations.description("HTTP request body sent with the request.")
    @encodedExample("{\"maxRecords\": 100}")
    body: Option[String],
    @Schema.annotations.description("Whether the alert feeder is active and runs on schedule.")
    @encodedExample(true)
    enabled: Boolean,
    @Schema.annotations.description("Maximum time to wait for the external system to respond.")
    requestTimeout: Interval,
    @Schema.annotations.description("Maximum response payload size in bytes.")
    @encodedExample(10L * 1024 * 1024)
    responseMaxSize: LongPositive,
    @Schema.annotations.description("Proxy configuration for the HTTP request.")
    proxyConfig: Option[ClientProxyWSConfigDto] = None
)

/**
 * The implicit codecs sit in the companion, so they are found without an import wherever this type
 * is serialized or documented.
 */
object OutputAlertFeeder {
  /**
   * Derivation reads the field annotations above, so the descriptions and examples show in the API
   * schema. The refined field types resolve only through the tapir refined codec import.
   */
  implicit val schema: Schema[OutputAlertFeeder] = Schema.derived
  /**
   * Field names become JSON keys, so renaming a field changes the wire format. Option fields are
   * left out when None and read as None when absent. Refined fields fail to read when a value
   * breaks their predicate. The size example 10L * 1024 * 1024 is 10485760 bytes.
   */
  implicit val format: OFormat[OutputAlertFeeder] = Json.format[OutputAlertFeeder]
}
