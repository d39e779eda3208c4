/*
 * Pairs a stored audit with its creation metadata, the visibility taken from the pending audit,
 * the id and label of its context, and the batch summary. The companion apply builds it from a
 * persisted audit and the pending audit it came from.
 */
package org.cyvetra.thehive.services.audits

import java.util.Date

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.thehive.models.Audit

case class AuditWithContext(
    _id: EntityId,
    _createdBy: String,
    _createdAt: Date,
    audit: Audit,
    visibility: AuditVisibility,
    contextId: EntityId,
    contextType: String,
    summary: AuditSrv.Summary
) {
  /**
   * Defers entirely to the visibility value, so access rules live in AuditVisibility and not here.
   */
  def isVisible(organisationId: EntityId, userId: String): Boolean = visibility.isVisible(organisationId, userId)
}

object AuditWithContext {
  /**
   * contextType is filled from the context's _label, not from a separate type field.
   */
  def apply(audit: Audit with Entity, pendingAudit: PendingAudit, summary: AuditSrv.Summary): AuditWithContext =
    AuditWithContext(
      audit._id,
      audit._createdBy,
      audit._createdAt,
      audit,
      pendingAudit.visibility,
      pendingAudit.context._id,
      pendingAudit.context._label,
      summary
    )
}
