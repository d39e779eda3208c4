/*
 * Enumerates the mailbox providers and ties each one to the client type that serves it: MSGraph365
 * to API, the others to IMAP. Names are matched case-insensitively when read from JSON, and each
 * name is also added as a tag on alerts.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeConfigType.API

import scala.collection.immutable

sealed trait EmailIntakeProviderName extends EnumEntry with EnumEntry.Lowercase {
  def _type: EmailIntakeConfigType
}

case object EmailIntakeProviderName extends Enum[EmailIntakeProviderName] with PlayInsensitiveJsonEnum[EmailIntakeProviderName] {
  override def values: immutable.IndexedSeq[EmailIntakeProviderName] = findValues

  case object IMAP extends EmailIntakeProviderName {
    override val entryName: String                          = "imap"
    override def _type: EmailIntakeConfigType.IMAP.type = EmailIntakeConfigType.IMAP
  }

  case object Office365 extends EmailIntakeProviderName {
    override val entryName: String                          = "office365"
    override def _type: EmailIntakeConfigType.IMAP.type = EmailIntakeConfigType.IMAP
  }

  case object MSGraph365 extends EmailIntakeProviderName {
    /**
     * This explicit entryName overrides the Lowercase mixin, so the value is written as MSGraph365
     * with its capitals, while reading still accepts any case.
     */
    override val entryName: String  = "MSGraph365"
    override def _type: API.type = API
  }

  case object GoogleWorkspace extends EmailIntakeProviderName {
    /**
     * The hyphenated name is set by hand because Lowercase alone would turn the object name into
     * googleworkspace.
     */
    override val entryName: String                          = "google-workspace"
    override def _type: EmailIntakeConfigType.IMAP.type = EmailIntakeConfigType.IMAP
  }
}
