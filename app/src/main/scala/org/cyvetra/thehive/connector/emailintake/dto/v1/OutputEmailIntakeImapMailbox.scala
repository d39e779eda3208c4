/*
 * Represents an IMAP mailbox in API output, pairing provider and credential details with folder
 * settings, and converts it to and from JSON.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema.annotations.encodedExample

/**
 * The _kind type is the IMAP singleton, so every instance reports the IMAP kind.
 */
case class OutputEmailIntakeImapMailbox(
  provider: OutputEmailIntakeImapProvider,
  credential: OutputEmailIntakeCredential,
  override val inbox: String,
  override val archive: Option[String],
  @encodedExample(false) override val markAsRead: Boolean,
  override val _kind: EmailIntakeConfigKind.IMAP.type = EmailIntakeConfigKind.IMAP
) extends OutputEmailIntakeMailbox

object OutputEmailIntakeImapMailbox {
  /**
   * The macro builds keys from constructor field names, so renaming a field changes the JSON.
   */
  implicit val format: OFormat[OutputEmailIntakeImapMailbox] = Json.format[OutputEmailIntakeImapMailbox]
}
