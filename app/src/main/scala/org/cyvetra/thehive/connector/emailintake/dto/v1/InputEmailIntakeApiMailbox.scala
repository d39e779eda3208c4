/*
 * Describes an API-based email intake mailbox from a provider and credential, with an inbox
 * defaulting to "Inbox", an optional archive folder, a read-marking flag off by default, and a
 * kind fixed to API.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema.annotations.{default, encodedExample}

/**
 * The singleton type on _kind admits only EmailIntakeConfigKind.API.
 */
case class InputEmailIntakeApiMailbox(
    provider: InputEmailIntakeApiProvider,
    credential: InputEmailIntakeCredential,
    inbox: String = "Inbox",
    archive: Option[String] = None,
    @encodedExample(false)
    markAsRead: Boolean = false,
    @default(EmailIntakeConfigKind.API)
    _kind: EmailIntakeConfigKind.API.type = EmailIntakeConfigKind.API
) extends InputEmailIntakeMailboxConfig {
  /**
   * Copied from the provider once, when the case class is built.
   */
  override val providerName: EmailIntakeProviderName = provider.name
}
object InputEmailIntakeApiMailbox {
  // missing fields fall back to the case class defaults
  implicit val format: OFormat[InputEmailIntakeApiMailbox] = Jsonx.formatCaseClassUseDefaults[InputEmailIntakeApiMailbox]
}
