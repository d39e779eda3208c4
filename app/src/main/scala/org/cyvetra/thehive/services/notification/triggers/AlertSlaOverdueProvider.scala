/*
 * Supplies the AlertSlaOverdue trigger regardless of configuration.
 */
package org.cyvetra.thehive.services.notification.triggers
import play.api.Configuration

import scala.util.{Success, Try}

object AlertSlaOverdueProvider extends TriggerProvider {
  /**
   * Copied from the trigger object, which keeps both names equal.
   */
  override val name: String = AlertSlaOverdue.name
  override def apply(config: Configuration): Try[Trigger] =
    Success(AlertSlaOverdue)
}
