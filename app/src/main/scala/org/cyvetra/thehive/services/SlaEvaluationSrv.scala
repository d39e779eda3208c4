/*
 * Computes SLA states for cases, tasks and alerts from the enabled SLA rules of the entity's
 * owning organisation. computeStates first checks the licence capability and the organisation's
 * SLA switch. Only when both allow it does doComputeStates evaluate each rule under a system auth
 * context for that organisation. For each rule, computeStateForRule keeps a Respected or Breached
 * state as is; otherwise it takes the earliest-breaching matching target and derives the status,
 * resolution time and next notification date. The noop instance returns the given states
 * unchanged.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models._
import play.api.Logger

import java.time.Clock
import java.util.Date
import scala.annotation.unused
import scala.util.{Failure, Success, Try}

class SlaEvaluationSrvImpl(
    caseSrv: CaseSrv,
    slaRuleSrv: SlaRuleSrv,
    capabilitySrv: CapabilitySrv,
    clock: Clock
) extends SlaEvaluationSrv {

  private val logger = Logger(getClass)

  /**
   * A task's organisation comes from its related case, and getOrFail(...).get throws if that case
   * is missing. Any other entity type throws UnsupportedEntity. Both exceptions end up as a
   * Failure from computeStates.
   */
  private def owningOrgIdOf[E <: HasSla with Entity](entity: E)(implicit graph: Graph): EntityId =
    entity match {
      case c: Case    => c.owningOrganisation
      case t: Task    => caseSrv.getOrFail(t.relatedId).get.owningOrganisation
      case a: Alert   => a.organisationId
      case unhandled  => throw UnsupportedEntity(unhandled.getClass.getName)
    }

  override def computeStates[E <: HasSla with Entity](
      entity: E,
      entityType: SlaEntityType,
      existingStates: Set[SlaState]
  )(implicit graph: Graph): Try[Set[SlaState]] =
    Try {
      if (!capabilitySrv.hasSlaManagement) {
        logger.debug(
          s"SLA evaluation skipped for entity ${entity._id}: " +
            s"license does not include capability for ${new Capability(TheHiveCapabilitiesDefs.slaManagement).toString}"
        )
        // Without the capability, stored states are neither recomputed nor pruned.
        existingStates
      } else {
        val owningOrgId = owningOrgIdOf(entity)

        // With SLA switched off for the organisation, nothing is recomputed; only states whose
        // rule is no longer enabled are dropped. For example, states for r1 and r2 with only r1
        // enabled leave just the r1 state.
        if (!slaRuleSrv.slaEnabled(owningOrgId)) {
          val orgRules = slaRuleSrv.listRules(owningOrgId, entityType, enabled = true).map(_._id)
          existingStates.filter(state => orgRules.contains(state.ruleId))
        } else {
          doComputeStates(entity, entityType, existingStates, owningOrgId)
        }
      }
    }

  private def doComputeStates[E <: HasSla with Entity](
      entity: E,
      entityType: SlaEntityType,
      existingStates: Set[SlaState],
      owningOrgId: EntityId
  )(implicit graph: Graph): Set[SlaState] = {
    val orgRules = slaRuleSrv.listRules(owningOrgId, entityType, enabled = true)
    // A Failure here is logged and rethrown inside recover, and the trailing .get then throws it,
    // so the outer Try in computeStates returns it as a Failure.
    LocalUserSrv.systemAuthContextForOrg(
      owningOrgId
    )(implicit authContext => {
      // A rule adds nothing when it has no earlier terminal state and no matching target or base
      // time.
      val newlyComputedStates = orgRules
        .flatMap(rule => computeStateForRule(entity, entityType, rule, existingStates))
        .toSet

      // Keep terminal statuses (Respected/Breached) that are no longer matching rules
      val terminalStates = existingStates
        .filter(s => orgRules.exists(_._id == s.ruleId))
        .filterNot(s => newlyComputedStates.exists(_.ruleId == s.ruleId))
        .filter(s => s.status == SlaStatus.Respected || s.status == SlaStatus.Breached)

      // States belonging to rules that are no longer enabled are absent from both sets, so they
      // disappear from the result.
      Success(newlyComputedStates ++ terminalStates)
    }).recover {
      case e =>
        logger.warn(
          s"SLA evaluation could not build a system auth context for organisation $owningOrgId on entity ${entity._id}",
          e
        )
        throw e
    }.get
  }

  private def computeStateForRule[E <: HasSla with Entity](
      entity: E,
      entityType: SlaEntityType,
      rule: SlaRule with Entity,
      existingStates: Set[SlaState]
  )(implicit graph: Graph, authContext: AuthContext): Option[SlaState] = {
    // The current time is read once per rule, so every date comparison for that rule uses the same
    // instant.
    val now  = Date.from(clock.instant())
    val prev = existingStates.find(_.ruleId == rule._id)

    Try {
      // Once a terminal status (Respected/Breached) has been reached, it is final:
      // no re-evaluation nor recomputation is performed.
      prev
        .filter(state => state.status == SlaStatus.Respected || state.status == SlaStatus.Breached)
        .orElse(
          evaluateRuleForEntity(entity, entityType, rule).map(result => {
            // The anchor date is the freshly computed one, so it always shares its reference point
            // with the deadlines, even if the entity's base time changes.
            val metricDuration = SlaEvaluator.getMetricDuration(entity, rule.metricType)

            // A known metric duration fixes the outcome. With anchor 1000 ms and duration 500,
            // resolution is 1500: a breach date of 1500 gives Respected because equality counts,
            // while 1400 gives Breached. Without a duration, the status follows the current time
            // and resolvedAt stays empty.
            val (terminalStatus, resolvedAt) = metricDuration match {
              case Some(duration) =>
                val resolutionTime   = result.anchorDate.getTime + duration
                val status           = if (resolutionTime <= result.breachDate.getTime) SlaStatus.Respected else SlaStatus.Breached
                val resolvedAtOption = Some(new Date(resolutionTime))
                (status, resolvedAtOption)
              case None =>
                (computeStatus(result, now), Option.empty[Date])
            }

            // Pause bookkeeping is copied from the previous state and not recomputed here.
            val totalPause = prev.map(_.totalPause).getOrElse(0L)
            val pausedAt   = prev.flatMap(_.pausedAt)

            // OnTrack keeps the earlier of the pending date and warningDate, but only if the
            // previous state was also OnTrack; otherwise it uses warningDate.
            val nextNotificationAt = if (terminalStatus == SlaStatus.OnTrack) {
              prev
                .filter(_.status == terminalStatus)
                .flatMap(_.nextNotificationAt)
                .map(p => new Date(p.getTime.min(result.warningDate.getTime)))
                .orElse(Some(result.warningDate))
            } else if (terminalStatus == SlaStatus.AtRisk) {
              // AtRisk caps a pending date at breachDate. Without one it uses epoch zero, a date
              // earlier than any current time.
              prev
                .filter(_.status == terminalStatus)
                .flatMap(_.nextNotificationAt)
                .map(p => new Date(p.getTime.min(result.breachDate.getTime)))
                .orElse(Some(new Date(0)))
            } else if (terminalStatus == SlaStatus.Overdue) {
              // Overdue keeps the pending date unchanged, or epoch zero when the previous state
              // had another status.
              prev
                .filter(_.status == terminalStatus)
                .flatMap(_.nextNotificationAt)
                .orElse(Some(new Date(0)))
            } else Some(new Date(Long.MaxValue))

            SlaState(
              ruleId = rule._id,
              metricType = rule.metricType,
              anchorDate = result.anchorDate,
              warningDate = result.warningDate,
              breachDate = result.breachDate,
              status = terminalStatus,
              totalPause = totalPause,
              pausedAt = pausedAt,
              resolvedAt = resolvedAt,
              nextNotificationAt = nextNotificationAt
            )
          })
        )
    }.fold(
      error => {
        // An exception while evaluating one rule leaves its previous state, or none, in place
        // without affecting the other rules.
        logger.warn(
          s"SLA rule ${rule._id} could not be evaluated for entity ${entity._id}, not updated",
          error
        )
        prev
      },
      identity
        _
    )
  }

  /**
    * Returns an SLA evaluation result for the given rule if the entity satisfies the
    * rule's target conditions.
    *
    * Multiple targets may match the same entity because target conditions are not
    * necessarily mutually exclusive. When that happens, the target with the earliest
    * `breachDate` is used, so the resulting SLA state is coherent and never computed
    * from two different targets.
    */
  private def evaluateRuleForEntity[E <: HasSla with Entity](
      entity: E,
      entityType: SlaEntityType,
      rule: SlaRule with Entity
  )(implicit graph: Graph, authContext: AuthContext): Option[SlaEvaluationResult] =
    if (!rule.enabled) None
    else {
      // A missing base time for the metric yields None. Every matching target is evaluated before
      // the earliest breach is picked, and no match also yields None.
      SlaEvaluator
        .getBaseTimeForMetric(entity, rule.metricType)
        .flatMap { baseTime =>
          rule.targets
            .filter(targetMatches(entity, entityType, _))
            .map(target => SlaEvaluator.evaluateTarget(target, baseTime))
            .sortBy(_.breachDate)
            .headOption
        }
    }

  private def targetMatches[E <: HasSla with Entity](
      entity: E,
      entityType: SlaEntityType,
      target: SlaTarget
  )(implicit graph: Graph, authContext: AuthContext): Boolean =
    target.conditions match {
      // A target without conditions matches every entity.
      case None => true
      case Some(cond) =>
        // Conditions are compiled again on each call; a compilation error makes the target not
        // match rather than failing the rule.
        slaRuleSrv.compile(entityType, cond) match {
          case Success((filter, _)) => slaRuleSrv.conditionMatches(entity._id, entityType, filter)
          case Failure(err) =>
            logger.warn(
              s"SLA target condition on $entityType ${entity._id} could not be compiled, " +
                s"target will not match with condition ${target.conditions.getOrElse("EMPTY")}",
              err
            )
            false
        }
    }

  private def computeStatus(result: SlaEvaluationResult, now: Date): SlaStatus =
    // The comparisons are strict, so a time exactly equal to breachDate is still AtRisk and one
    // equal to warningDate is still OnTrack.
    if (now.after(result.breachDate)) SlaStatus.Overdue
    else if (now.after(result.warningDate)) SlaStatus.AtRisk
    else SlaStatus.OnTrack
}

/**
 * Returns the set of SLA states for the entity, computed from the states it already has.
 */
trait SlaEvaluationSrv {
  def computeStates[E <: HasSla with Entity](entity: E, entityType: SlaEntityType, existingStates: Set[SlaState])(implicit
      graph: Graph
  ): Try[Set[SlaState]]
}

object SlaEvaluationSrv {
  val noop: SlaEvaluationSrv = new DummySlaEvaluationSrv
}

final class DummySlaEvaluationSrv extends SlaEvaluationSrv {
  override def computeStates[E <: HasSla with Entity](
      @unused entity: E,
      @unused entityType: SlaEntityType,
      existingStates: Set[SlaState]
  )(implicit
      @unused graph: Graph
  ): Try[Set[SlaState]] =
    // Returns the existing states untouched, without reading the graph.
    Success(existingStates)
}
