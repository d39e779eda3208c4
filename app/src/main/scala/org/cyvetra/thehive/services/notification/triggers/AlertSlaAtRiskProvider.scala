/*
 * Supplies the AlertSlaAtRisk trigger, whatever configuration it is given.
 */
package org.cyvetra.thehive.services.notification.triggers
import play.api.Configuration

import scala.util.{Success, Try}

object AlertSlaAtRiskProvider extends TriggerProvider {
  /**
   * Reuses the trigger's own name, so provider and trigger names always match.
   */
  override val name: String = AlertSlaAtRisk.name
  override def apply(config: Configuration): Try[Trigger] =
    Success(AlertSlaAtRisk)
}
