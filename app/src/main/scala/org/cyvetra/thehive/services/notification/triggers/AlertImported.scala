/*
 * A global trigger for alert updates that link the alert to a case.
 */
package org.cyvetra.thehive.services.notification.triggers

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._

object AlertImported extends GlobalTrigger {
  override val name: String       = "AlertImported"
  override val entityName: String = "Alert"
  override val auditAction: String = Audit.update
  override def filterForOrg(
      audit: Audit,
      contextId: EntityId,
      contextType: String,
      organisation: Organisation with Entity,
      createdBy: Option[User with Entity]
  )(implicit graph: Graph): Boolean =
    // The details must hold a caseId and no unlink field; an update holding both fields, only
    // unlink, or no details at all gives false.
    super[GlobalTrigger].filterForOrg(audit, contextId, contextType, organisation, createdBy) &&
      details(audit).fold(false)(d => (d \ "caseId").isDefined && (d \ "unlink").isEmpty)

}
