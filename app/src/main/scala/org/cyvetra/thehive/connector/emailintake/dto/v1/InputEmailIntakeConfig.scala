/*
 * Describes the input payload for an email-intake mailbox configuration: tapir annotations
 * document each field for the API schema, and a hand-written Play JSON reader builds the case
 * class. The reader checks fields one after another and stops at the first failure. It reads the
 * nested mailbox "_kind" value first, then uses it to choose which concrete mailbox type to
 * decode.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.{JsError, Reads}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations._

import java.util.Date

case class InputEmailIntakeConfig(
    @description("Pre-registered configuration ID for Google Workspace OAuth 2.0 configurations. Obtain this by calling `POST /api/v1/connector/email-intake/config/authorizationCode` before saving the configuration. Omit for all other provider types.")
    @encodedExample("~84123")
    id: Option[String],
    @description("Display name for the mailbox configuration.")
    @encodedExample("SOC Mailbox - Office 365")
    name: String,
    @description("Mailbox connection settings, including the provider, credentials, and folder configuration.")
    mailbox: InputEmailIntakeMailboxConfig,
    @description(
      "Organizations where incoming emails from this mailbox create alerts. Must match existing organizations. Use `GET /api/v1/organisation` to list available organizations."
    )
    @encodedExample("""["TheOrganization"]""")
    organisations: Seq[String],
    @description(
      "Enables or deactivates this specific mailbox configuration. When turned off, emails aren't fetched from this mailbox."
    )
    @encodedExample(true)
    @default("true")
    enabled: Boolean = true,
    @description(
      "Creation date of the configuration, as a Unix timestamp in milliseconds. Set automatically when the configuration is saved."
    )
    @encodedExample(1703174400000L)
    createdAt: Option[Date],
    @description(
      "Custom alert metadata applied to alerts created from emails in this mailbox. When omitted, TheHive uses `email-intake` as the type, derives the source from the connector name, and sets standard tags."
    )
    @encodedExample(
      """{"type": "email-intake", "source":"{name}", "tags": ["email-intake", "source:{name}", "{mailbox.provider.name}"]}"""
    )
    alertProperties: Option[InputEmailIntakeAlertProperties]
) {
  /**
   * When the input has no alertProperties, this builds them from the configuration name and
   * mailbox.providerName, so callers always receive a value.
   */
  def alertPropertiesOrDefault: InputEmailIntakeAlertProperties =
    alertProperties.getOrElse(InputEmailIntakeAlertProperties(name, mailbox.providerName))
}

object InputEmailIntakeConfig {
  /**
   * Derived from the case class, so the field annotations supply the schema's descriptions,
   * examples and the enabled default.
   */
  implicit val schema: Schema[InputEmailIntakeConfig] = Schema.derived[InputEmailIntakeConfig]

  // The mailbox format is selected from the mailbox "_kind" field
  implicit val reads: Reads[InputEmailIntakeConfig] = Reads[InputEmailIntakeConfig] { json =>
    // Each step is a JsResult, so the first invalid field decides the error. For example, a
    // missing "name" is reported even if the mailbox is also malformed, and later fields are never
    // checked.
    for {
      id <- (json \ "id").validateOpt[String]
      name <- (json \ "name").validate[String]
      configKind <- (json \ "mailbox" \ "_kind").validateOpt[EmailIntakeConfigKind]
      // The kind decides the decoder: IMAP uses the IMAP mailbox reader and API uses the API
      // mailbox reader.
      mailbox <- configKind match {
        case Some(EmailIntakeConfigKind.IMAP) => (json \ "mailbox").validate[InputEmailIntakeImapMailbox]
        case Some(EmailIntakeConfigKind.API)  => (json \ "mailbox").validate[InputEmailIntakeApiMailbox]
        // An absent "_kind" also ends up here, because validateOpt gives None rather than an
        // error. This case returns a JsError.
        case other                            => JsError(s"$other not allowed by the server")
      }
      organisations <- (json \ "organisations").validate[Seq[String]]
      // A hand-written reader ignores the case-class default, so this restores it. A missing or
      // null "enabled" becomes true.
      enabled <- (json \ "enabled").validateOpt[Boolean].map {
        case None        => true
        case Some(value) => value
      }
      createdAt <- (json \ "createdAt").validateOpt[Date]
      alertProperties <- (json \ "alertProperties").validateOpt[InputEmailIntakeAlertProperties]
    } yield InputEmailIntakeConfig(id, name, mailbox, organisations, enabled, createdAt, alertProperties)
  }

  /**
   * Reading through this format uses the same "_kind"-driven reader defined above.
   */
  implicit val format: play.api.libs.json.OFormat[InputEmailIntakeConfig] = play.api.libs.json.OFormat(reads, null)
}
