/*
 * Models an API-based email intake mailbox returned to clients, serialised to JSON by a derived
 * Play format.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema.annotations.encodedExample

/**
 * _kind defaults to the API kind, so callers need not pass it.
 */
case class OutputEmailIntakeApiMailbox(
    provider: OutputEmailIntakeApiProvider,
    credential: OutputEmailIntakeCredential,
    inbox: String,
    archive: Option[String],
    @encodedExample(false) markAsRead: Boolean,
    _kind: EmailIntakeConfigKind.API.type = EmailIntakeConfigKind.API
) extends OutputEmailIntakeMailbox

object OutputEmailIntakeApiMailbox {
  /**
   * Macro-derived from the fields; a None archive is left out of the written JSON.
   */
  implicit val format: OFormat[OutputEmailIntakeApiMailbox] = Json.format[OutputEmailIntakeApiMailbox]
}
