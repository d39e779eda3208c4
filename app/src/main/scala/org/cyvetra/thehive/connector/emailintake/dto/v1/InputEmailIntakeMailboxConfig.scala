/*
 * Defines the common fields of an email-intake mailbox input and a Tapir schema that describes it
 * as either an IMAP or an API mailbox, chosen by its kind.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import sttp.tapir.Schema

object InputEmailIntakeMailboxConfig {
  // Coproduct schema discriminated by the `_kind` field
  implicit val schema: Schema[InputEmailIntakeMailboxConfig] =
    Schema.oneOfUsingField[InputEmailIntakeMailboxConfig, EmailIntakeConfigKind](_._kind, _.entryName)(
      EmailIntakeConfigKind.IMAP -> Schema.derived[InputEmailIntakeImapMailbox],
      EmailIntakeConfigKind.API  -> Schema.derived[InputEmailIntakeApiMailbox]
    )
}

trait InputEmailIntakeMailboxConfig {
  val providerName: EmailIntakeProviderName
  val inbox: String
  val archive: Option[String]
  val markAsRead: Boolean
  /**
   * The schema reads this field, through its `entryName`, to pick the variant, so each
   * implementing class must set the kind that matches its own shape.
   */
  val _kind: EmailIntakeConfigKind
}
