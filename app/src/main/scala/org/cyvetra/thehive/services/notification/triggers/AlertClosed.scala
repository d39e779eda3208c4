/*
 * A global trigger for alert updates whose details set the stage to Closed.
 */
package org.cyvetra.thehive.services.notification.triggers

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._

object AlertClosed extends GlobalTrigger {
  override val name: String       = "AlertClosed"
  override val entityName: String = "Alert"
  override val auditAction: String = Audit.update
  override def filterForOrg(
      audit: Audit,
      contextId: EntityId,
      contextType: String,
      organisation: Organisation with Entity,
      createdBy: Option[User with Entity]
  )(implicit graph: Graph): Boolean =
    // Both the inherited GlobalTrigger check and the stage test must pass; details with no stage
    // string, or a stage such as "New", give false.
    super[GlobalTrigger].filterForOrg(audit, contextId, contextType, organisation, createdBy) &&
      details(audit).fold(false)(d => (d \ "stage").asOpt[String].contains("Closed"))
}
