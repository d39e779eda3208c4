/*
 * Mixin for vertex services whose entities carry SLA states. After a transaction that touched such
 * an entity commits, it recomputes the entity's SLA states in the background and records audit
 * entries for status transitions. triggerSlaEvaluationAsync only registers a commit listener.
 * recomputeAndAuditSla then opens its own transaction, re-reads the entity, computes and persists
 * new states, and audits each newly reached audited status. Audits are created under a system auth
 * context of the rule's organisation. Deduplicated actions check existing audits for the same rule
 * first.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.structure.Transaction.Status
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.BasicFilter
import org.cyvetra.scalligraph.services.VertexSrv
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.FieldSelector
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.RichSeq
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models.Audit
import org.cyvetra.thehive.models.HasSla
import org.cyvetra.thehive.models.SlaEntityType
import org.cyvetra.thehive.models.SlaState
import org.cyvetra.thehive.models.SlaStatus
import org.cyvetra.thehive.models.SlaTransitionAuditDetails
import org.cyvetra.thehive.services.audits.AuditSrv
import org.cyvetra.thehive.services.audits.AuditVisibility
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import play.api.libs.json.JsString
import play.api.libs.json.Json

import scala.concurrent.Future
import scala.util.Success
import scala.util.Try

/**
 * The self-type gives the trait the vertex service's get and model, which every lookup and update
 * below relies on.
 */
trait HasSlaSrv[HS <: HasSla] {
  _: VertexSrv[HS] =>

  protected def db: Database
  protected def slaEvaluationSrv: SlaEvaluationSrv
  protected def ec: BackgroundExecutionContext
  protected def slaEntityType: SlaEntityType
  protected def auditSrv: AuditSrv
  protected def slaRuleSrv: SlaRuleSrv
  protected def capabilitySrv: CapabilitySrv

  /** Visibility used when creating the audit entry of an SLA transition. */
  protected def slaAuditVisibility(entity: HS with Entity): AuditVisibility

  // Status transitions that are audited: (target status, audit action, record only once per rule)
  private val synchronousTransitions: Seq[(SlaStatus, String, Boolean)] = Seq(
    (SlaStatus.OnTrack, "slaOnTrack", false),
    (SlaStatus.Respected, "slaRespected", true),
    (SlaStatus.Breached, "slaBreached", true)
  )

  /**
    * If SLA management is available and enabled for one of the entity's organisations, registers a
    * transaction listener that, on commit, recomputes the SLA states of the entity in the background
    * and records the audit entries of the status transitions.
    */
  final def triggerSlaEvaluationAsync(entity: HS with Entity)(implicit graph: Graph): Unit =
    // Both checks run once, at trigger time; if either fails, no listener is registered and this
    // change never triggers an evaluation.
    if (
      capabilitySrv.currentCapabilities().contains(Capability(TheHiveCapabilitiesDefs.slaManagement)) &&
      entity.organisationIds.exists(slaRuleSrv.slaEnabled)
    ) {
      // Evaluation waits for commit so the background transaction sees the committed data; on
      // rollback or any other status nothing happens.
      graph.addTransactionListener {
        case Status.COMMIT =>
          // Only entity._id is captured, and the entity is re-read in a new transaction. A failed
          // Try is logged as a warning instead of being rethrown.
          Future(
            recomputeAndAuditSla(entity._id)
              .failed
              .foreach(e => logger.warn(s"SLA evaluation failed for ${model.label} ${entity._id}", e))
          )(ec)
        case _ =>
      }
    }

  /**
   * Any Failure in the for-comprehension skips the remaining steps. For example, old {rule A
   * OnTrack} and new {rule A Breached} gives a non-empty Breached set, so states are written with
   * markUpdated and an slaBreached audit follows.
   */
  private[services] def recomputeAndAuditSla(entityId: EntityId): Try[Unit] =
    db.tryTransaction { implicit graph =>
      for {
        freshEntity <- get(entityId).getOrFail(model.label)
        // The stored states are passed as the previous states for the computation.
        newStates   <- slaEvaluationSrv.computeStates(freshEntity, slaEntityType, freshEntity.slaStates)
        // For each audited status, the states that newly reached it
        transitions = synchronousTransitions.map {
          case (status, action, dedupe) => (newlyTransitionedTo(freshEntity.slaStates, newStates, status), action, dedupe)
        }
        // Any transition makes the state update audit-worthy (the entity is then marked as updated)
        auditWorthy = transitions.exists(_._1.nonEmpty)
        // Equal state sets skip the write; newlyTransitionedTo then returns empty sets, so no
        // audits are created either.
        _ <- if (newStates != freshEntity.slaStates) persistStates(freshEntity, newStates, auditWorthy) else Success(())
        _ <- transitions.toTry { case (states, action, dedupe) => auditTransitions(freshEntity, states, action, dedupe) }
      } yield ()
    }

  private def newlyTransitionedTo(oldStates: Set[SlaState], newStates: Set[SlaState], status: SlaStatus): Set[SlaState] =
    // A state is new for a status only if no old state has the same rule and status. A rule
    // staying Breached yields nothing; OnTrack to Breached yields one state.
    newStates.filter(s => s.status == status && !oldStates.exists(o => o.ruleId == s.ruleId && o.status == s.status))

  private def persistStates(entity: HS with Entity, newStates: Set[SlaState], auditWorthy: Boolean)(implicit
      graph: Graph
  ): Try[Unit] = {
    def doPersist(): Try[Unit] =
      get(entity)
        .update(_ => FieldSelector("slaStates"), newStates)
        .getOrFail(model.label)
        .map(_ => ())
    // Only audit-worthy updates mark the entity as updated, which needs an organisation auth context
    if (!auditWorthy) doPersist()
    else
      // Only the entity's first organisation is used; an entity without organisations gets a plain
      // update without markUpdated.
      entity.organisationIds.headOption match {
        case None => doPersist()
        case Some(orgId) =>
          LocalUserSrv.systemAuthContextForOrg(orgId) { implicit authContext =>
            get(entity)
              .update(_ => FieldSelector("slaStates"), newStates)
              .markUpdated
              .getOrFail(model.label)
              .map(_ => ())
          }
      }
  }

  private def auditTransitions(entity: HS with Entity, transitioned: Set[SlaState], action: String, dedupe: Boolean)(implicit
      graph: Graph
  ): Try[Unit] =
    // An empty set skips the rule lookup entirely.
    if (transitioned.isEmpty) Success(())
    else {
      // Maps each rule id to its first organisation and name; rules without an organisation are
      // dropped, so their transitions produce no audit.
      val ruleInfo = slaRuleSrv
        .getByIds(transitioned.map(_.ruleId).toSeq: _*)
        .toSeq
        .flatMap(rule => rule.organisationIds.headOption.map(orgId => rule._id -> (orgId -> rule.name)))
        .toMap
      transitioned.toTry { state =>
        ruleInfo.get(state.ruleId) match {
          case None => Success(()) // rule not found or without organisation
          case Some((orgId, ruleName)) =>
            LocalUserSrv.systemAuthContextForOrg(orgId) { implicit authContext =>
              // Dedupe transitions are recorded only once per rule
              if (dedupe && alreadyAudited(entity, state.ruleId, action)) Success(())
              else {
                // Warning and breach dates are stored as epoch milliseconds via getTime.
                val details = SlaTransitionAuditDetails(
                  state.ruleId,
                  ruleName,
                  slaEntityType,
                  state.metricType,
                  state.status,
                  state.warningDate.getTime,
                  state.breachDate.getTime
                )
                auditSrv.create(
                  Audit(action, entity, Some(Json.toJson(details).toString)),
                  entity,
                  entity,
                  slaAuditVisibility(entity)
                )
              }
            }
        }
      }
    }.map(_ => ())

  /**
   * Scans at most slaRuleSrv.maxRules of the newest audits with this action on the entity. A
   * failed lookup counts as not yet audited, so the audit would be created.
   */
  private def alreadyAudited(entity: HS with Entity, ruleId: EntityId, action: String)(implicit authContext: AuthContext): Boolean = {
    val actionFilter = BasicFilter("action", P.eq(JsString(action)), true)
    auditSrv
      .findFromObject(entity._id, slaRuleSrv.maxRules, Order.desc, Some(actionFilter))
      .getOrElse(Seq.empty)
      .exists(_.audit.details.exists { details =>
        // Details that are not valid JSON, or that lack a ruleId string, never match.
        Try(Json.parse(details)).toOption
          .exists(json => (json \ "ruleId").asOpt[String].contains(ruleId.toString))
      })
  }
}
