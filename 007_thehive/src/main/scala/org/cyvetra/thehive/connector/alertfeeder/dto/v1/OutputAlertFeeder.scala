/*
 * Defines the JSON and API-schema form of an alert feeder configuration, with refined field types
 * checked by the Play JSON and tapir codecs.
 */
package org.cyvetra.thehive.connector.alertfeeder.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import org.cyvetra.thehive.dto._
import org.cyvetra.thehive.dto.v1.{ClientProxyWSConfigDto, Header, Interval, OutputAuth, OutputFunction}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.codec.refined._
import sttp.tapir.json.play._

/**
 * proxyConfig defaults to None, so Scala callers may leave it out.
 */
case class OutputAlertFeeder(
    name: String128,
    description: Description,
    method: Method,
    @Schema.annotations.format("url") url: StringUrl,
    interval: Interval,
    function: OutputFunction,
    headers: Option[List[Header]],
    auth: Option[OutputAuth],
    body: Option[String],
    enabled: Boolean,
    requestTimeout: Interval,
    responseMaxSize: LongPositive,
    proxyConfig: Option[ClientProxyWSConfigDto] = None
)

object OutputAlertFeeder {
  /**
   * This must stay above schema: vals initialise in order, so deriving the feeder schema would
   * otherwise find this one still null.
   */
  implicit val schemaFn: Schema[OutputFunction]  = Schema.derived
  implicit val schema: Schema[OutputAlertFeeder] = Schema.derived
  /**
   * JSON keys match the constructor parameter names, and the refined fields are checked when JSON
   * is read.
   */
  implicit val format: OFormat[OutputAlertFeeder] = Json.format[OutputAlertFeeder]
}
