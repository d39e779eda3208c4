/*
 * Describes a configurable IMAP provider whose host, port, protocol and SSL, STARTTLS and
 * server-identity settings are passed in at construction.
 */
package org.cyvetra.thehive.connector.emailintake.providers.imap

import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeProviderName
import play.api.Logger

case class CustomIntakeImapProvider(
    defaultHost: String,
    protocol: String,
    defaultPort: Int,
    ssl: Boolean,
    startTLS: Boolean,
    checkServerIdentity: Boolean
) extends EmailIntakeImapProvider {
  override val logger: Logger                              = Logger(getClass)
  /**
   * Fixed to IMAP, so the inherited _type is the IMAP name's type.
   */
  override val name: EmailIntakeProviderName.IMAP.type     = EmailIntakeProviderName.IMAP
  /**
   * This provider always sets the XOAUTH2 flag to false.
   */
  override val xOAUTH2: Boolean                            = false
}
