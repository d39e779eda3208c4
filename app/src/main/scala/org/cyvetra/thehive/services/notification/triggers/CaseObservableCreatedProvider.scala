/*
 * Supplies the CaseObservableCreated trigger under a literal name, ignoring configuration.
 */
package org.cyvetra.thehive.services.notification.triggers
import play.api.Configuration

import scala.util.{Success, Try}

class CaseObservableCreatedProvider extends TriggerProvider {
  override val name: String = "CaseObservableCreated"
  override def apply(config: Configuration): Try[Trigger] =
    // Always Success, so no configuration can make this fail.
    Success(CaseObservableCreated)
}
