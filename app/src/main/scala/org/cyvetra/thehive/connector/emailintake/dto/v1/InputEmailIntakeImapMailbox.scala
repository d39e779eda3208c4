/*
 * Defines the JSON- and schema-annotated input shape for an IMAP mailbox configuration, with one
 * play-json format shared for reading and writing.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema.annotations.{default, encodedExample}

/**
 * The type of _kind is the singleton IMAP, so only that value can be stored here.
 */
case class InputEmailIntakeImapMailbox(
    provider: InputEmailIntakeProvider,
    credential: InputEmailIntakeCredential,
    inbox: String = "Inbox",
    archive: Option[String] = None,
    @encodedExample(false) markAsRead: Boolean = false,
    @default(EmailIntakeConfigKind.IMAP) _kind: EmailIntakeConfigKind.IMAP.type = EmailIntakeConfigKind.IMAP
) extends InputEmailIntakeMailboxConfig {
  /**
   * Copied once from provider.name when the instance is built.
   */
  override val providerName: EmailIntakeProviderName = provider.name
}

object InputEmailIntakeImapMailbox {
  // Missing fields fall back to the default values; null fields are omitted when writing
  implicit val format: OFormat[InputEmailIntakeImapMailbox] = Jsonx.formatCaseClassUseDefaults[InputEmailIntakeImapMailbox]
}
