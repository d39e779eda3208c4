/*
 * Registers the trigger name "NoEvent" and always returns the NoEvent trigger, ignoring
 * configuration.
 */
package org.cyvetra.thehive.services.notification.triggers

import play.api.Configuration

import scala.util.{Success, Try}

class NoEventProvider extends TriggerProvider {
  override val name: String                         = "NoEvent"
  override def apply(config: Configuration): Try[Trigger] = Success(NoEvent)
}
