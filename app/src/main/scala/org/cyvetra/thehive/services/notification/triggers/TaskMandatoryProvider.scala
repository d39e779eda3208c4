/*
 * Maps the trigger name "TaskMandatory" to the TaskMandatory trigger and succeeds for every
 * configuration given.
 */
package org.cyvetra.thehive.services.notification.triggers

import play.api.Configuration

import scala.util.{Success, Try}

class TaskMandatoryProvider extends TriggerProvider {
  override val name: String                         = "TaskMandatory"
  override def apply(config: Configuration): Try[Trigger] = Success(TaskMandatory)
}
