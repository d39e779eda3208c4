/*
 * Describes the type, source and tags set on alerts made by the email intake connector, with a
 * tapir schema for API docs and a Play JSON format for reading and writing it.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.generic.auto._

case class OutputEmailIntakeAlertProperties(
    @Schema.annotations.description("Type of the alerts created through the email intake connector.")
    @Schema.annotations.encodedExample("email-intake")
    `type`: String,
    @Schema.annotations.description("Source of the alerts created through the email intake connector.")
    @Schema.annotations.encodedExample("soc-mailbox")
    source: String,
    @Schema.annotations.description("Tags applied to alerts created through the email intake connector.")
    @Schema.annotations.encodedExample("""["email-intake", "source:soc-mailbox", "office365"]""")
    tags: List[String]
)

object OutputEmailIntakeAlertProperties {
  /**
   * Derivation picks up the description and example annotations on each field.
   */
  implicit val schema: Schema[OutputEmailIntakeAlertProperties] = Schema.derived
  /**
   * Keys follow the field names, so JSON uses "type", and tags must be an array of strings.
   */
  implicit val format: OFormat[OutputEmailIntakeAlertProperties] = Json.format[OutputEmailIntakeAlertProperties]
}
