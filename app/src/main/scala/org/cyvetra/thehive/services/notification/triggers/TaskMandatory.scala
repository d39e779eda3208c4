/*
 * Notification trigger that matches an organisation only when a Task audit of a create or update
 * marks the task mandatory.
 */
package org.cyvetra.thehive.services.notification.triggers

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models.{Audit, Organisation, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps

object TaskMandatory extends Trigger with TheHiveOpsNoDeps {
  override val name: String = "TaskMandatory"

  override def filterForOrg(
      audit: Audit,
      contextId: EntityId,
      contextType: String,
      organisation: Organisation with Entity,
      createdBy: Option[User with Entity]
  )(implicit graph: Graph): Boolean = {
    // Other actions, such as a delete, are rejected before any details are read.
    if (!(audit.action == Audit.update || audit.action == Audit.create))
      return false
    // Only an objectType of exactly Task matches; an absent one does not.
    if (audit.objectType.contains("Task")) {
      val mandatory = for {
        d           <- details(audit)
        // A missing or non-boolean mandatory field gives None, so the trigger stays off.
        isMandatory <- (d \ "mandatory").asOpt[Boolean]
      } yield isMandatory

      mandatory.contains(true)
    } else
      false
  }
}
