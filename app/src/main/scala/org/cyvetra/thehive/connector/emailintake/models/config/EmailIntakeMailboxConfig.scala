package org.cyvetra.thehive.connector.emailintake.models.config

import play.api.libs.json.{Json, JsObject, OFormat, OWrites, Reads}

/* ---------------------------------------
    Mailbox config models definition
-----------------------------------------*/

trait EmailIntakeMailboxConfig {
  /**
   * Both concrete types build this from credential email and inbox joined by a dot.
   */
  val _unique: String
  val _type: EmailIntakeConfigType
  val inbox: String
  val archive: Option[String]
  val markAsRead: Boolean
  val OAuth2Enabled: Boolean
  val providerName: EmailIntakeProviderName
}

object EmailIntakeMailboxConfig {

  implicit class EmailIntakeMailboxConfigOps(mailboxConfig: EmailIntakeMailboxConfig) {

    /**
     * Only the _type tag is compared and the cast to T is unchecked, so the caller must pick T
     * matching the tag. A mismatch fails only when the value is used.
     */
    def as[T <: EmailIntakeMailboxConfig](clientType: EmailIntakeConfigType): Option[T] =
      if (mailboxConfig._type == clientType) Some(mailboxConfig.asInstanceOf[T])
      else None

    /**
     * Each concrete class fixes its own _type, so the tag chosen here matches the runtime class
     * and the cast holds. Any other tag throws UnsupportedOperationException.
     */
    def asJson: JsObject =
      mailboxConfig._type match {
        case EmailIntakeConfigType.IMAP => EmailIntakeImapMailbox.format.writes(mailboxConfig.asInstanceOf[EmailIntakeImapMailbox])
        case EmailIntakeConfigType.API  => EmailIntakeApiMailbox.format.writes(mailboxConfig.asInstanceOf[EmailIntakeApiMailbox])
        case other                      => throw new UnsupportedOperationException(s"{${other}} is not supported by the application")
      }
  }
}

/**
  * This class contains the configuration properties for the IMAP client type.
  *
  * @param provider the mailbox provider connection settings
  * @param credential the mailbox credentials
  * @param inbox the folder to fetch emails from
  * @param archive the folder to move the email to after being imported
  * @param markAsRead mark the email as seen
  */
case class EmailIntakeImapMailbox(
    provider: EmailIntakeProvider,
    credential: EmailIntakeCredential,
    inbox: String,
    archive: Option[String],
    markAsRead: Boolean
) extends EmailIntakeMailboxConfig {
  /**
   * Two mailboxes with the same email and inbox get the same key.
   */
  override val _unique: String                       = s"${credential.email}.$inbox"
  override val _type: EmailIntakeConfigType          = EmailIntakeConfigType.IMAP
  override val OAuth2Enabled: Boolean                = credential.oAuth2.isDefined
  override val providerName: EmailIntakeProviderName = provider.name
}

object EmailIntakeImapMailbox {
  implicit val reads: Reads[EmailIntakeImapMailbox]    = Json.reads[EmailIntakeImapMailbox]
  /**
   * Written by hand so the output carries a "type" field, which EmailIntakeConfig.reads uses to
   * pick the mailbox class.
   */
  implicit val writes: OWrites[EmailIntakeImapMailbox] = OWrites[EmailIntakeImapMailbox] { c =>
    Json.obj(
      "provider"   -> c.provider,
      "credential" -> c.credential,
      "inbox"      -> c.inbox,
      "archive"    -> c.archive,
      "markAsRead" -> c.markAsRead,
      "type"       -> c._type
    )
  }
  /**
   * The macro reads ignores the extra "type" field, so written JSON reads back to an equal value.
   */
  implicit val format: OFormat[EmailIntakeImapMailbox] = OFormat(reads, writes)
}

/**
  * This class contains the configuration properties for the API client type.
  *
  * @param provider the mailbox provider
  * @param credential the mailbox credentials
  * @param inbox the folder to fetch emails from
  * @param archive the folder to move the email to after being imported
  * @param markAsRead mark the email as seen
  */
case class EmailIntakeApiMailbox(
    provider: EmailIntakeApiProvider,
    credential: EmailIntakeCredential,
    inbox: String,
    archive: Option[String],
    markAsRead: Boolean
) extends EmailIntakeMailboxConfig {
  override val _unique: String                       = s"${credential.email}.$inbox"
  override val _type: EmailIntakeConfigType          = EmailIntakeConfigType.API
  override val OAuth2Enabled: Boolean                = credential.oAuth2.isDefined
  override val providerName: EmailIntakeProviderName = provider.name
}

object EmailIntakeApiMailbox {
  implicit val reads: Reads[EmailIntakeApiMailbox]    = Json.reads[EmailIntakeApiMailbox]
  /**
   * Same shape as the IMAP writer, with "type" written as "api".
   */
  implicit val writes: OWrites[EmailIntakeApiMailbox] = OWrites[EmailIntakeApiMailbox] { c =>
    Json.obj(
      "provider"   -> c.provider,
      "credential" -> c.credential,
      "inbox"      -> c.inbox,
      "archive"    -> c.archive,
      "markAsRead" -> c.markAsRead,
      "type"       -> c._type
    )
  }
  implicit val format: OFormat[EmailIntakeApiMailbox] = OFormat(reads, writes)
}
