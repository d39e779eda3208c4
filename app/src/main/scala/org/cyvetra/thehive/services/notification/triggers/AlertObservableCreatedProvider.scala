/*
 * Supplies the AlertObservableCreated trigger under a literal provider name.
 */
package org.cyvetra.thehive.services.notification.triggers
import play.api.Configuration

import scala.util.{Success, Try}

class AlertObservableCreatedProvider extends TriggerProvider {
  override val name: String = "AlertObservableCreated"
  /**
   * The configuration is ignored, so the result is always Success.
   */
  override def apply(config: Configuration): Try[Trigger] =
    Success(AlertObservableCreated)
}
