/*
 * Supplies the ObservableCreated trigger; the configuration is ignored and creation never fails.
 */
package org.cyvetra.thehive.services.notification.triggers
import play.api.Configuration

import scala.util.{Success, Try}

class ObservableCreatedProvider extends TriggerProvider {
  /**
   * A literal string, unlike the SLA providers that copy their trigger's name.
   */
  override val name: String = "ObservableCreated"
  override def apply(config: Configuration): Try[Trigger] =
    Success(ObservableCreated)
}
