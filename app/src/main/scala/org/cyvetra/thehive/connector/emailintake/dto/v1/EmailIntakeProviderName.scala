/*
 * Defines the closed set of email intake providers as an enumeratum enum, exposing each provider's
 * wire name to Tapir codecs and Play JSON.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1
import enumeratum._
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait EmailIntakeProviderName extends EnumEntry

case object EmailIntakeProviderName extends Enum[EmailIntakeProviderName] with TapirCodecEnumeratum with PlayInsensitiveJsonEnum[EmailIntakeProviderName] {
  case object IMAP            extends EmailIntakeProviderName { override val entryName: String = "imap"             }
  case object Office365       extends EmailIntakeProviderName { override val entryName: String = "office365"        }
  case object GoogleWorkspace extends EmailIntakeProviderName { override val entryName: String = "google-workspace"  }
  /**
   * Unlike the other entries, this wire name is mixed case rather than lowercase, so it must stay
   * exactly as written.
   */
  case object MSGraph365      extends EmailIntakeProviderName { override val entryName: String = "MSGraph365"       }

  /**
   * The enumeratum findValues macro collects the case objects declared inside this object, so a
   * new provider only needs a new case object here.
   */
  override def values: IndexedSeq[EmailIntakeProviderName] = findValues
}
