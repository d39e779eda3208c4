/*
 * Response item for a responder: id, name and description, with a Play JSON format and a derived
 * tapir schema; all three fields are required on read.
 */
package org.cyvetra.thehive.connector.cortex.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class OutputWorker(
    @description("ID of the responder.")
    @encodedExample("b7fa3af4dd7a6de1d8c1f1f4a9c6e7ab")
    id: String,
    @description("Display name of the responder.")
    @encodedExample("Mailer")
    name: String,
    @description("Description of what the responder does.")
    @encodedExample("Send an email through an SMTP relay.")
    description: String
)

object OutputWorker {
  implicit val format: OFormat[OutputWorker] = Json.format[OutputWorker]
  implicit val schema: Schema[OutputWorker]  = Schema.derived
}
