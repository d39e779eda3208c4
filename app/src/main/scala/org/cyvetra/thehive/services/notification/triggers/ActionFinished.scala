/*
 * Fires for any organisation when an audited update of an Action records a status of Success or
 * Failure in its details.
 */
package org.cyvetra.thehive.services.notification.triggers

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._

object ActionFinished extends Trigger {
  override val name: String = "ActionFinished"

  override def filterForOrg(
      audit: Audit,
      contextId: EntityId,
      contextType: String,
      organisation: Organisation with Entity,
      createdBy: Option[User with Entity]
  )(implicit graph: Graph): Boolean =
    // If there are no details, or the status is any other value such as "Waiting", the result is
    // false.
    audit.action == Audit.update &&
      audit.objectType.contains("Action") &&
      details(audit).fold(false)(json => (json \ "status").asOpt[String].exists(t => t == "Success" || t == "Failure"))
}
