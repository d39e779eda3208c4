/*
 * Maps the trigger name "TaskClosed" to the TaskClosed trigger and succeeds without reading the
 * configuration.
 */
package org.cyvetra.thehive.services.notification.triggers

import play.api.Configuration

import scala.util.{Success, Try}

class TaskClosedProvider extends TriggerProvider {
  override val name: String                         = "TaskClosed"
  override def apply(config: Configuration): Try[Trigger] = Success(TaskClosed)
}
