/*
 * Defines one mailbox intake configuration and its hand-written JSON codec, which picks the
 * mailbox model from the mailbox.type field. Derived keys name this config's sync-state entries
 * under the emailIntake domain. A missing alertProperties object is filled with defaults built
 * from the config name and the mailbox provider.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import org.cyvetra.scalligraph.EntityIdOrName
import play.api.libs.json._

import java.util.Date

/* ---------------------------------------
    Application config definition
-----------------------------------------*/

case class EmailIntakeConfig(
    id: String,
    name: String,
    mailbox: EmailIntakeMailboxConfig,
    organisations: Seq[EntityIdOrName],
    enabled: Boolean,
    createdAt: Date,
    alertProperties: EmailIntakeAlertProperties
) {
  /**
   * The name and inbox are joined by a bar and wrapped in single quotes, e.g. name Support with
   * inbox INBOX gives 'Support|INBOX'.
   */
  val label: String              = s"'$name|${mailbox.inbox}'"
  val lastUIDValidityKey: String = EmailIntakeConfig.getLastUIDValidityKey(id)
  val lastUIDEmailKey: String    = EmailIntakeConfig.getLastUIDEmailKey(id)
  val lastSyncMailboxKey: String = EmailIntakeConfig.getLastSyncMailboxKey(id)
}

object EmailIntakeConfig {
  val domain                                  = "emailIntake"
  /**
   * Each key joins the domain, the config id and a suffix with dots, e.g. id abc gives
   * emailIntake.abc.lastUIDValidity.
   */
  def getLastUIDValidityKey(configId: String) = s"$domain.$configId.lastUIDValidity"
  def getLastUIDEmailKey(configId: String)    = s"$domain.$configId.lastUIDEmail"
  def getLastSyncMailboxKey(configId: String) = s"$domain.$configId.lastSyncMailbox"

  implicit val reads: Reads[EmailIntakeConfig] = Reads[EmailIntakeConfig] { json =>
    for {
      id            <- (json \ "id").validate[String]
      name          <- (json \ "name").validate[String]
      // An absent type is read as IMAP. The for-comprehension stops at the first JsError, so
      // fields after a failing one are not validated.
      configType    <- (json \ "mailbox" \ "type").validateOpt[EmailIntakeConfigType]
      mailbox       <- configType match {
        case Some(EmailIntakeConfigType.IMAP) | None => (json \ "mailbox").validate[EmailIntakeImapMailbox]
        case Some(EmailIntakeConfigType.API)         => (json \ "mailbox").validate[EmailIntakeApiMailbox]
        case Some(unknownType)                       => JsError(s"invalid value {${unknownType}} for field {mailbox.type}")
      }
      organisations <- (json \ "organisations").validate[Seq[EntityIdOrName]]
      enabled       <- (json \ "enabled").validate[Boolean]
      createdAt     <- (json \ "createdAt").validate[Date]
      alertSetting  <- (json \ "alertProperties").validateOpt[EmailIntakeAlertProperties]
    } yield {
      // The defaults depend on the parsed name and on the mailbox provider, so they can only be
      // built after both have been read.
      val alertProperties = alertSetting.getOrElse(EmailIntakeAlertProperties(name, mailbox.providerName))
      EmailIntakeConfig(id, name, mailbox, organisations, enabled, createdAt, alertProperties)
    }
  }

  /**
   * The mailbox is written through asJson, which adds a type field so that reads can choose the
   * same mailbox class when the config is read back.
   */
  implicit val writes: OWrites[EmailIntakeConfig] = OWrites[EmailIntakeConfig] { c =>
    Json.obj(
      "id"              -> c.id,
      "name"            -> c.name,
      "mailbox"         -> c.mailbox.asJson,
      "organisations"   -> c.organisations,
      "enabled"         -> c.enabled,
      "createdAt"       -> c.createdAt,
      "alertProperties" -> c.alertProperties
    )
  }

  implicit val format: OFormat[EmailIntakeConfig] = OFormat(reads, writes)

}
