/*
 * Describes a mailbox in API output as one of two subtypes, IMAP or API, told apart by _kind. The
 * schema and the JSON writer both dispatch on that field.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.JsObject
import sttp.tapir.Schema

trait OutputEmailIntakeMailbox {
  val inbox: String
  val archive: Option[String]
  val markAsRead: Boolean
  val _kind: EmailIntakeConfigKind
}

object OutputEmailIntakeMailbox {
  // Subtypes are told apart by the "_kind" discriminator field
  implicit val schema: Schema[OutputEmailIntakeMailbox] =
    // The discriminator value is the kind's entryName, so IMAP and API subtypes carry those names.
    Schema.oneOfUsingField[OutputEmailIntakeMailbox, EmailIntakeConfigKind](_._kind, _.entryName)(
      EmailIntakeConfigKind.IMAP -> Schema.derived[OutputEmailIntakeImapMailbox],
      EmailIntakeConfigKind.API  -> Schema.derived[OutputEmailIntakeApiMailbox]
    )

  implicit class OutputEmailIntakeMailboxOps(mailbox: OutputEmailIntakeMailbox) {

    def asJson: JsObject =
      mailbox._kind match {
        // The cast relies on _kind matching the runtime subtype; a mismatched pair throws
        // ClassCastException.
        case EmailIntakeConfigKind.IMAP => OutputEmailIntakeImapMailbox.format.writes(mailbox.asInstanceOf[OutputEmailIntakeImapMailbox])
        case EmailIntakeConfigKind.API  => OutputEmailIntakeApiMailbox.format.writes(mailbox.asInstanceOf[OutputEmailIntakeApiMailbox])
      }
  }
}
