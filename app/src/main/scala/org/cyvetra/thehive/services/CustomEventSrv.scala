/*
 * Manages custom events attached to cases: it creates them linked to a case, updates them and
 * deletes them, recording an audit entry for each change. Each operation also marks the owning
 * case as updated. Update and delete find the case through the event's link, using a shared
 * helper. Creation receives the case directly.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.InternalError
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.{JsObject, Json}

import scala.util.{Failure, Try}

class CustomEventSrv(auditSrv: AuditSrv, caseSrv: => CaseSrv) extends VertexSrv[CustomEvent] with TheHiveOpsNoDeps {
  val caseEventSrv = new EdgeSrv[CaseCustomEvent, Case, CustomEvent]

  def createInCase(event: CustomEvent, `case`: Case with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[CustomEvent with Entity] =
    for {
      created <- createEntity(event)
      _       <- caseEventSrv.create(CaseCustomEvent(), `case`, created)
      _       <- auditSrv.caseEvent.create(created, `case`, auditDetails(created))
      // Bound with = rather than <-, so this traversal runs after the audit but its result can
      // never fail the comprehension.
      _       = caseSrv.get(`case`).markUpdated.iterate()
    } yield created

  def update(event: CustomEvent with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[CustomEvent with Entity] =
    // The parent update yields the updated traversal and the changed fields. The event is re-read
    // from that traversal, so the result and the audit show the new values.
    for {
      (updateSteps, fieldsUpdated) <- super.update(get(event), propertyUpdaters)
      updatedEvent                 <- updateSteps.getOrFail("Event")
      _                            <- withAudit(updatedEvent, (caze, audit) => audit.update(updatedEvent, caze, fieldsUpdated))
    } yield updatedEvent

  override def delete(e: CustomEvent with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    // The audit runs first because it needs the event's case link, which deletion removes. If no
    // case is linked, the failure stops the delete.
    withAudit(e, (caze, audit) => audit.delete(e, caze))
      .flatMap(_ => super.delete(e))

  // Marks the event's case as updated and runs the audit action on it
  private def withAudit(event: CustomEvent with Entity, withCase: (Case with Entity, auditSrv.ObjectAudit[CustomEvent, Case]) => Try[Unit])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] =
    // The projection pairs the event with its case and marks that case updated as it is traversed.
    // None means no case link was found.
    get(event).project(_.by.by(_.case_.markUpdated.option)).getOrFail("CustomEvent").flatMap {
      case (_, Some(caze)) => withCase(caze, auditSrv.caseEvent)
      case (_, None)       => Failure(InternalError("Invalid links for custom event"))
    }

  private def auditDetails(event: CustomEvent): JsObject =
    Json.obj("title" -> event.title, "date" -> event.date, "endDate" -> event.endDate)
}
