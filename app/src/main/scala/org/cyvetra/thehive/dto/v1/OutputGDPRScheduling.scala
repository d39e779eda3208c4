/*
 * Response body holding the date of the next GDPR cleanup, with a play-json format and a tapir
 * schema derived from the annotated field.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

case class OutputGDPRScheduling(
    @description("Date and time of the next GDPR cleanup. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    date: Date
)

object OutputGDPRScheduling {
  /**
   * The plain macro format needs `date` to be present on read and writes it as a JSON number of
   * milliseconds.
   */
  implicit val format: OFormat[OutputGDPRScheduling] = Json.format[OutputGDPRScheduling]
  implicit val schema: Schema[OutputGDPRScheduling]  = Schema.derived
}
