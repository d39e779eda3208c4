/*
 * Models one responder entry in a listing response, with a Play JSON codec for the wire format and
 * a Tapir schema for endpoint documentation.
 */
package org.cyvetra.thehive.connector.cortex.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * The annotations feed only the Tapir schema; JSON encoding ignores them, and an empty Seq field
 * is written as [].
 */
case class ListRespondersOutput(
    @description("ID of the responder once enabled within the organization.")
    @encodedExample("b7fa3af4dd7a6de1d8c1f1f4a9c6e7ab")
    id: String,
    @description("Display name of the responder.")
    @encodedExample("Mailer")
    name: String,
    @description("Version of the responder.")
    @encodedExample("1.0")
    version: String,
    @description("Description of what the responder does.")
    @encodedExample("Send an email through an SMTP relay.")
    description: String,
    @description("Data types the responder supports.")
    @encodedExample("[\"thehive:case\", \"thehive:case_task\"]")
    dataTypeList: Seq[String],
    @description("Names of the Cortex servers on which the responder is available.")
    @encodedExample("[\"Cortex1\"]")
    cortexIds: Seq[String]
)

object ListRespondersOutput {
  /**
   * Each field is written under a key equal to its Scala name, so renaming a field changes the
   * JSON contract.
   */
  implicit val format: OFormat[ListRespondersOutput] = Json.format[ListRespondersOutput]
  implicit val schema: Schema[ListRespondersOutput]  = Schema.derived
}
