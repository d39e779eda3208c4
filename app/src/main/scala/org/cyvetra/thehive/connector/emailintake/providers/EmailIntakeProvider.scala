/*
 * Gives each intake provider a name, and derives its configuration type from that name.
 */
package org.cyvetra.thehive.connector.emailintake.providers

import org.cyvetra.thehive.connector.emailintake.models.config.{EmailIntakeConfigType, EmailIntakeProviderName}

trait EmailIntakeProvider {
  val name: EmailIntakeProviderName
  /**
   * Read from name on each call, so it always matches the provider's name.
   */
  def _type: EmailIntakeConfigType = name._type
}
