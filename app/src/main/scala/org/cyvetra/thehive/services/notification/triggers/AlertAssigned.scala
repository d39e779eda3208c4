/*
 * Notifies one user when an alert is created or updated with that user as assignee, and never
 * notifies at organisation level.
 */
package org.cyvetra.thehive.services.notification.triggers

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._

object AlertAssigned extends Trigger {
  override val name: String = "AlertAssigned"

  /**
   * Always false, so this trigger can only match through the per-user check.
   */
  override def filterForOrg(
      audit: Audit,
      contextId: EntityId,
      contextType: String,
      organisation: Organisation with Entity,
      createdBy: Option[User with Entity]
  )(implicit graph: Graph): Boolean = false

  override def filterForUser(
      audit: Audit,
      contextId: EntityId,
      contextType: String,
      organisation: Organisation with Entity,
      createdBy: Option[User with Entity],
      forUser: User with Entity
  )(implicit graph: Graph): Boolean =
    // Nothing fires when createdBy has the same login as forUser, as in self-assignment; without
    // details, or with an assignee of another login, the result is also false.
    checkForUser(forUser) &&
      (audit.action == Audit.update || audit.action == Audit.create) &&
      audit.objectType.contains("Alert") &&
      !createdBy.map(_.login).contains(forUser.login) &&
      details(audit).fold(false)(d => (d \ "assignee").asOpt[String].contains(forUser.login))
}
