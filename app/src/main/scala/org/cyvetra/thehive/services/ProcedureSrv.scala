/*
 * Keeps procedure vertices consistent with the cases, alerts, patterns and organisations they are
 * tied to. ProcedureSrv creates a procedure, links it by edge to its case or alert and to its
 * pattern, and then audits it. Deletion audits against whichever parent is found before removing
 * the vertex. ProcedureIntegrityCheck compares each procedure's stored organisationIds and
 * relatedId with the ids its edges give now, and merges the resulting counters into one map.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

class ProcedureIntegrityCheck(
    override val db: Database,
    override val service: ProcedureSrv,
    organisationSrv: OrganisationSrv
) extends GlobalCheck[Procedure]
    with IntegrityCheckOps[Procedure]
    with TheHiveOpsNoDeps {

  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = LocalUserSrv.systemAuthContext(body)

  override def globalCheck(traversal: Traversal.V[Procedure])(implicit graph: Graph, authContext: AuthContext): Map[String, Long] = {
    // Sets the stored organisationIds against the organisation ids reached through the case or
    // alert, handing `_.remove` to multiIdLink.
    val orgCheck = multiIdLink[Organisation]("organisationIds", organisationSrv)(_.remove)
    // a procedure that is linked to neither a case nor an alert is removed
    val removeOrphan: OrphanStrategy[Procedure, EntityId] = { (_, entity) =>
      service.get(entity).remove()
      Map("Procedure-relatedId-removeOrphan" -> 1L)
    }
    // relatedId is rewritten to the chosen link's _id, and EntitySelector.firstCreatedEntity is
    // passed as the selector for several candidates.
    val relatedCheck = new SingleLinkChecker[Product, EntityId](
      removeOrphan,
      (procedure, link) => UMapping.entityId.setProperty(service.get(procedure), "relatedId", link._id).iterate(),
      _ => EntitySelector.firstCreatedEntity,
      (_, _) => (),
      id => graph.VV(id).entity.head,
      id => Some(id)
    )
    // Each procedure is projected to itself, its case-or-alert ids and its organisation ids, where
    // a case can give many and an alert one. fold yields an empty list when no edge exists.
    traversal
      .project(
        _.by
          .by(_.unionFlat(_.`case`._id, _.alert._id).fold)
          .by(_.unionFlat(_.`case`.organisations._id, _.alert.organisation._id).fold)
      )
      .toIterator
      .map {
        case (procedure, relatedIds, organisationIds) =>
          val orgStats     = orgCheck.check(procedure, procedure.organisationIds, organisationIds)
          val relatedStats = relatedCheck.check(procedure, procedure.relatedId, relatedIds)
          // <+> merges the two counter maps; over all procedures, reduceOption with getOrElse
          // gives an empty map when the traversal is empty.
          orgStats <+> relatedStats
      }
      .reduceOption(_ <+> _)
      .getOrElse(Map.empty)

  }
}

/** The attack patterns seen in the cases and the alerts */
class ProcedureSrv(auditSrv: AuditSrv, patternSrv: PatternSrv, organisationSrv: OrganisationSrv) extends VertexSrv[Procedure] with TheHiveOpsNoDeps {
  val caseProcedureSrv    = new EdgeSrv[CaseProcedure, Case, Procedure]
  val alertProcedureSrv   = new EdgeSrv[AlertProcedure, Alert, Procedure]
  val procedurePatternSrv = new EdgeSrv[ProcedurePattern, Procedure, Pattern]

  private def details(procedure: Procedure, pattern: Pattern): JsObject =
    Json.obj("patternId" -> pattern.patternId, "name" -> pattern.name, "tactic" -> procedure.tactic)

  def createInCase(procedure: Procedure, caze: Case with Entity, pattern: Pattern with Entity, tactic: Option[Tactic with Entity])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichProcedure] =
    for {
      // The copied procedure takes patternId, relatedId and organisationIds from the pattern and
      // case, so its properties start equal to what the integrity check derives. The for over Try
      // stops at the first Failure.
      created <- createEntity(procedure.copy(patternId = pattern.patternId, relatedId = caze._id, organisationIds = caze.organisationIds))
      _       <- caseProcedureSrv.create(CaseProcedure(), caze, created)
      _       <- procedurePatternSrv.create(ProcedurePattern(), created, pattern)
      _       <- auditSrv.procedure.create(created, caze, details(created, pattern))
    } yield RichProcedure(created, Some(pattern), tactic)

  def createInAlert(procedure: Procedure, alert: Alert with Entity, pattern: Pattern with Entity, tactic: Option[Tactic with Entity])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichProcedure] =
    for {
      // An alert carries one organisationId, so the set always has exactly one element.
      created <- createEntity(procedure.copy(patternId = pattern.patternId, relatedId = alert._id, organisationIds = Set(alert.organisationId)))
      _       <- alertProcedureSrv.create(AlertProcedure(), alert, created)
      _       <- procedurePatternSrv.create(ProcedurePattern(), created, pattern)
      _       <- auditSrv.alertProcedure.create(created, alert, details(created, pattern))
    } yield RichProcedure(created, Some(pattern), tactic)

  /**
   * The parent is read before removal because the edges leading to it go away with the vertex. A
   * case wins if both parents exist, and with neither no audit is written. getOrFail fails when
   * the procedure is not found, and the result is true only if at least one vertex was removed.
   */
  override def delete(procedure: Procedure with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    get(procedure)
      .project(_.by(_.`case`.option).by(_.alert.option))
      .getOrFail("Procedure")
      .flatMap {
        case (Some(caze), _)  => auditSrv.procedure.delete(procedure, caze)
        case (_, Some(alert)) => auditSrv.alertProcedure.delete(procedure, alert)
        case _                => scala.util.Success(())
      }
      .map(_ => get(procedure).remove() > 0)
}
