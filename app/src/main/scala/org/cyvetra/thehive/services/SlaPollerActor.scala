package org.cyvetra.thehive.services

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{Behavior, SupervisorStrategy}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.cyvetra.thehive.services.audits.{AuditSrv, AuditVisibility}
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import play.api.Logger
import play.api.libs.json.Json

import java.time.Clock
import java.util.Date
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

object SlaPollerActor {

  case object SlaPollTick

  sealed private[services] trait SlaAction
  private[services] case object NoAction   extends SlaAction
  private[services] case object SetAtRisk  extends SlaAction // warning threshold crossed: → at risk
  private[services] case object SetOverdue extends SlaAction // breach threshold crossed: → overdue

  private val logger                                 = Logger(getClass)
  /**
   * Respected and Breached are terminal. Such states are never notified again.
   */
  private val nonActionable: Set[SlaStatus]          = Set(SlaStatus.Respected, SlaStatus.Breached)
  private def isActionable(state: SlaState): Boolean = !nonActionable.contains(state.status)
  // Placeholder date for the SlaState fields that the notification predicate ignores
  private val noDate = new Date(0L)

  // Groups the entity-specific operations needed by processEntitySet so that the
  // same scan → disableAudits → create-audit logic can be reused for Case, Alert, and Task.
  private[services] case class SlaEntityDBOps[E <: HasSla with HasOrganisationIds with Entity](
      label: String,
      scan: (Graph, Date) => Traversal.V[E],
      getFresh: (E, Graph) => Try[E],
      updateStates: (E, Set[SlaState], Graph, AuthContext) => Try[E],
      visibility: E => AuditVisibility
  )

  // Cached per-tick representation of an SlaRule: pairs the org that owns the rule with the fields needed
  // to write the rule name and entity type into audit records.
  final private[services] case class SlaEnabledRule(orgId: EntityId, name: String, entityType: SlaEntityType)

  def apply(
      db: Database,
      config: SlaPollConfig,
      slaRuleSrv: SlaRuleSrv,
      caseSrv: CaseSrv,
      alertSrv: AlertSrv,
      taskSrv: TaskSrv,
      auditSrv: AuditSrv,
      capabilitySrv: CapabilitySrv,
      backgroundEc: BackgroundExecutionContext
  ): Behavior[SlaPollTick.type] =
    Behaviors
      .setup { _ =>
        val tickInProgress = new AtomicBoolean(false)
        val tickStartedAt  = new AtomicLong(0L) // epoch-ms of when the current tick started

        // The guard flags are created outside supervise, so they survive a restart. Otherwise a
        // restart during a running tick would allow a second tick to overlap it.
        Behaviors
          .supervise(Behaviors.withTimers[SlaPollTick.type] { timers =>
            // Fixed delay counts from when the message is handled. handleTick returns at once, so
            // the interval does not include tick duration.
            timers.startTimerWithFixedDelay(SlaPollTick, config.pollingInterval)
            Behaviors
              .receiveMessage[SlaPollTick.type] {
                case SlaPollTick =>
                  handleTick(
                    db,
                    tickInProgress,
                    tickStartedAt,
                    config.maxPollPerEntity,
                    config.pollingInterval,
                    slaRuleSrv,
                    caseSrv,
                    alertSrv,
                    taskSrv,
                    auditSrv,
                    capabilitySrv,
                    backgroundEc
                  )
                  Behaviors.same
              }
          })
          .onFailure[Exception](SupervisorStrategy.restart)
      }

  // Runs a tick in the background unless the previous one is still running
  private def handleTick(
      db: Database,
      tickInProgress: AtomicBoolean,
      tickStartedAt: AtomicLong,
      maxPollPerEntity: Int,
      pollingInterval: FiniteDuration,
      slaRuleSrv: SlaRuleSrv,
      caseSrv: CaseSrv,
      alertSrv: AlertSrv,
      taskSrv: TaskSrv,
      auditSrv: AuditSrv,
      capabilitySrv: CapabilitySrv,
      backgroundEc: BackgroundExecutionContext
  ): Unit =
    // Only one tick runs at a time. The flag is cleared in onComplete, so it is reset whether the
    // tick succeeds, throws or fails.
    if (tickInProgress.compareAndSet(false, true)) {
      // This start time is only read by the skip warning below.
      tickStartedAt.set(Clock.systemUTC().instant().toEpochMilli)
      scala.concurrent
        .Future {
          // Exceptions are logged here rather than failing the Future, so an error in one tick is
          // still only logged, and polling continues on the next timer message.
          try processTickIfAllowed(
            db,
            Clock.systemUTC(),
            maxPollPerEntity,
            slaRuleSrv,
            caseSrv,
            alertSrv,
            taskSrv,
            auditSrv,
            capabilitySrv
          )
          catch {
            case e: Exception =>
              logger.error("Unexpected error during SLA notification tick", e)
          }
        }(backgroundEc)
        .onComplete(_ => tickInProgress.set(false))(backgroundEc)
    } else {
      // Elapsed time is in milliseconds. The receiving actor never blocks on the background
      // Future, so a slow tick only causes later ticks to be skipped.
      val elapsed = Clock.systemUTC().instant().toEpochMilli - tickStartedAt.get()
      logger.warn(
        s"SLA notification tick skipped: previous tick has been in progress for $elapsed (since ${tickStartedAt.get()}). Tick interval is $pollingInterval"
      )
    }

  private[services] def processTickIfAllowed(
      db: Database,
      clock: Clock,
      maxPollPerEntity: Int,
      slaRuleSrv: SlaRuleSrv,
      caseSrv: CaseSrv,
      alertSrv: AlertSrv,
      taskSrv: TaskSrv,
      auditSrv: AuditSrv,
      capabilitySrv: CapabilitySrv
  ): Unit =
    // The capability is checked on every tick, so a licence change takes effect without restarting
    // the actor.
    if (!capabilitySrv.currentCapabilities().contains(Capability(TheHiveCapabilitiesDefs.slaManagement)))
      logger.debug(s"SLA polling tick skipped: license does not include capability for ${Capability(TheHiveCapabilitiesDefs.slaManagement)}")
    else
      processTick(db, clock, maxPollPerEntity, slaRuleSrv, caseSrv, alertSrv, taskSrv, auditSrv)

  // Processes cases, alerts and tasks in turn; each entity type applies its own up-to-maxProcessPerTick cap
  // independently, so a large batch of one type cannot starve the others within the same tick.
  private def processTick(
      db: Database,
      clock: Clock,
      maxPollPerEntity: Int,
      slaRuleSrv: SlaRuleSrv,
      caseSrv: CaseSrv,
      alertSrv: AlertSrv,
      taskSrv: TaskSrv,
      auditSrv: AuditSrv
  ): Unit = {
    // Build rule cache: ruleId → SlaEnabledRule, keeping only enabled rules whose org has SLA enabled.
    // Only the first organisation of a rule is used.
    val enabledRules: Map[EntityId, SlaEnabledRule] = db.roTransaction { graph =>
      val ruleInfo: Map[EntityId, SlaEnabledRule] = slaRuleSrv
        .startTraversal(graph)
        .toSeq
        .filter(_.enabled)
        .flatMap { slaRule =>
          // A rule with no organisation is dropped. A rule with several organisations is
          // attributed to the first one only.
          slaRule.organisationIds.headOption.map(orgId => slaRule._id -> SlaEnabledRule(orgId, slaRule.name, slaRule.entityType))
        }
        .toMap
      // slaEnabled is evaluated once per distinct organisation rather than once per rule.
      val enabledOrgs: Set[EntityId] = ruleInfo.values
        .map(_.orgId)
        .toSet
        .filter(slaRuleSrv.slaEnabled(_)(graph))
      ruleInfo.filter { case (_, rule) => enabledOrgs.contains(rule.orgId) }
    }

    // When no rule is usable, no entity scan is run at all.
    if (enabledRules.nonEmpty) {
      val caseOps = SlaEntityDBOps[Case with Entity](
        label = "Case",
        scan = (graph, scanDate) =>
          caseSrv
            .startTraversal(graph)
            .has(_.slaStates, nextNotificationPredicate(scanDate)),
        getFresh = (entity, graph) => caseSrv.get(entity)(graph).getOrFail("Case"),
        updateStates =
          (entity, states, graph, authContext) => caseSrv.get(entity)(graph).update(_.slaStates, states).markUpdated(authContext).getOrFail("Case"),
        visibility = entity => AuditVisibility(entity)
      )
      val alertOps = SlaEntityDBOps[Alert with Entity](
        label = "Alert",
        scan = (graph, scanDate) =>
          alertSrv
            .startTraversal(graph)
            .has(_.slaStates, nextNotificationPredicate(scanDate)),
        getFresh = (entity, graph) => alertSrv.get(entity)(graph).getOrFail("Alert"),
        updateStates =
          (entity, states, graph, authContext) => alertSrv.get(entity)(graph).update(_.slaStates, states).markUpdated(authContext).getOrFail("Alert"),
        visibility = entity => AuditVisibility(entity.organisationIds)
      )
      val taskOps = SlaEntityDBOps[Task with Entity](
        label = "Task",
        scan = (graph, scanDate) => taskSrv.startTraversal(graph).has(_.slaStates, nextNotificationPredicate(scanDate)),
        getFresh = (entity, graph) => taskSrv.get(entity)(graph).getOrFail("Task"),
        updateStates =
          (entity, states, graph, authContext) => taskSrv.get(entity)(graph).update(_.slaStates, states).markUpdated(authContext).getOrFail("Task"),
        visibility = entity => AuditVisibility(entity)
      )

      processEntitySet(caseOps, clock, maxPollPerEntity, enabledRules, db, auditSrv)
      processEntitySet(alertOps, clock, maxPollPerEntity, enabledRules, db, auditSrv)
      processEntitySet(taskOps, clock, maxPollPerEntity, enabledRules, db, auditSrv)
    }
  }

  /**
   * Only nextNotificationAt is compared, so the other fields of the template state are
   * placeholders.
   */
  private def nextNotificationPredicate(scanDate: Date): P[SlaState] =
    SlaStateP(
      P.lt(scanDate),
      (date: Date) =>
        SlaState(
          EntityId.empty,
          "",
          noDate,
          noDate,
          noDate,
          SlaStatus.empty,
          nextNotificationAt = Some(date)
        )
    )

  // Per-entity-type helper: scans for entities due for notification, picks at most maxProcessPerTick
  // states (earliest nextNotificationAt first) and processes each of them.
  private[services] def processEntitySet[E <: HasSla with HasOrganisationIds with Entity](
      ops: SlaEntityDBOps[E],
      clock: Clock,
      maxProcessPerTick: Int,
      enabledRules: Map[EntityId, SlaEnabledRule],
      db: Database,
      auditSrv: AuditSrv
  ): Unit = {
    // One timestamp is shared by the scan and the actionable filter, so both agree on which states
    // are due.
    val scanNow = Date.from(clock.instant())

    // Collect all actionable (entity, state, rule) triples that belong to enabled rules, so we can
    // sort by urgency and cap the batch before doing any writes.
    val actionableTriples = db.roTransaction { graph =>
      // The scan can return entities whose matching state is terminal or belongs to another rule.
      // The states are filtered again below.
      ops.scan(graph, scanNow).toSeq.withFilter(_.slaStates.exists(isActionable)).flatMap { entity =>
        actionableStates(entity, scanNow).flatMap { state =>
          // States whose rule is disabled, or whose organisation has SLA disabled, are dropped
          // here.
          enabledRules.get(state.ruleId).map(rule => (entity, state, rule))
        }
      }
    }

    val total = actionableTriples.size
    if (total > 0)
      logger.info(s"SLA tick (${ops.label}): $total actionable state(s), processing ${total.min(maxProcessPerTick)}")
    else
      logger.warn(s"SLA tick (${ops.label}): nothing actionable")

    actionableTriples
      .sortBy { case (_, state, _) => state.nextNotificationAt.map(_.getTime).getOrElse(Long.MinValue) }
      .take(maxProcessPerTick)
      .foreach { case (entity, state, rule) =>
        processOneState(entity, state, rule, ops, db, auditSrv, clock)
      }
  }

  // Processes a single SLA state: opens a transaction with the system context of the rule's organisation,
  // re-reads the entity, applies the state transition and writes an audit entry.
  private def processOneState[E <: HasSla with HasOrganisationIds with Entity](
      entity: E,
      state: SlaState,
      rule: SlaEnabledRule,
      ops: SlaEntityDBOps[E],
      db: Database,
      auditSrv: AuditSrv,
      clock: Clock
  ): Unit =
    // Writes run as the system user of the rule's organisation, not of the entity.
    LocalUserSrv
      .systemAuthContextForOrg(rule.orgId) { implicit authContext =>
        db.tryTransaction { implicit graph =>
          // Re-read the entity inside this transaction so the NoAction decision is based on current
          // state. The scan runs in a separate read-only transaction; a concurrent write between the
          // scan and this write could mean the scanned state is stale. If the fresh state is not
          // actionable, the write is skipped.
          for {
            freshEntity <- ops.getFresh(entity, graph)
            freshState <- freshEntity.slaStates
              .find(_.ruleId == state.ruleId)
              .toRight(new Exception(s"SlaState ${state.ruleId} not found on ${ops.label} ${entity._id}"))
              .toTry
            // The decision uses a fresh clock reading, not scanNow. A threshold crossed since the
            // scan is therefore honoured.
            _ <- decideAction(freshState, Date.from(clock.instant())) match {
              case SetAtRisk  => writeAudit(freshEntity, freshState, rule, ops, auditSrv, db, "slaAtRisk", SlaStatus.AtRisk)
              case SetOverdue => writeAudit(freshEntity, freshState, rule, ops, auditSrv, db, "slaOverdue", SlaStatus.Overdue)
              case NoAction =>
                logger.debug(s"SLA state ${state.ruleId} on ${ops.label} ${entity._id} no longer actionable after re-read, skipping")
                Success(())
            }
          } yield ()
        }
      }
      .fold(
        err => logger.warn(s"SLA notification skipped for ${ops.label} ${entity._id} / rule ${state.ruleId}: ${err.getMessage}"),
        identity
      )

  private def actionableStates(entity: HasSla, now: Date): Iterable[SlaState] =
    entity.slaStates.filter(s => decideAction(s, now) != NoAction)

  // An epoch nextNotificationAt triggers a catch-up notification matching the stored status.
  // Otherwise a passed breach date makes OnTrack/AtRisk states overdue, and a passed warning date
  // makes OnTrack states at risk.
  private[services] def decideAction(state: SlaState, now: Date): SlaAction =
    // Order matters. Epoch catch-ups are checked before any date, and breach is checked before
    // warning. An OnTrack state past both dates goes straight to Overdue without an AtRisk step.
    if (nonActionable.contains(state.status)) NoAction
    else if (state.nextNotificationAt.exists(_.getTime == 0)) state.status match {
      case SlaStatus.AtRisk  => SetAtRisk
      case SlaStatus.Overdue => SetOverdue
      case _                 => NoAction
    }
    else if (state.breachDate.before(now) && (state.status == SlaStatus.OnTrack || state.status == SlaStatus.AtRisk)) SetOverdue
    else if (state.warningDate.before(now) && state.status == SlaStatus.OnTrack) SetAtRisk
    else NoAction

  // Returns true when the fresh entity already shows the slaState for ruleId at a non-actionable status
  // (Respected/Breached). A failed re-read is logged and treated as false.
  private def becameTerminalConcurrently[E <: HasSla with HasOrganisationIds with Entity](
      entity: E,
      ruleId: EntityId,
      ops: SlaEntityDBOps[E],
      db: Database
  ): Boolean =
    // This read uses its own read-only transaction, so it sees committed data rather than
    // uncommitted writes in the caller's graph.
    db.roTransaction(freshGraph => ops.getFresh(entity, freshGraph)) match {
      case Success(fresh) => fresh.slaStates.exists(s => s.ruleId == ruleId && nonActionable.contains(s.status))
      // If the check cannot be made, the write proceeds.
      case Failure(e) =>
        logger.warn(s"Could not verify whether rule $ruleId on ${ops.label} ${entity._id} became terminal before writing", e)
        false
    }

  // Writes the updated slaState and the corresponding audit entry. Checks becameTerminalConcurrently before writing;
  // when that check returns true, no state and no audit entry is written.
  private[services] def writeAudit[E <: HasSla with HasOrganisationIds with Entity](
      entity: E,
      state: SlaState,
      rule: SlaEnabledRule,
      ops: SlaEntityDBOps[E],
      auditSrv: AuditSrv,
      db: Database,
      auditAction: String,
      newStatus: SlaStatus
  )(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    if (becameTerminalConcurrently(entity, state.ruleId, ops, db)) {
      logger.debug(
        s"Skipping $auditAction for rule ${state.ruleId} on ${ops.label} ${entity._id}: became terminal concurrently"
      )
      Success(())
    } else {
      // AtRisk → next notification at the breach date, so a later tick can catch the breach.
      // Otherwise a far-future date, so the scan (nextNotificationAt < now) no longer matches this state.
      val nextNotifAt = newStatus match {
        // Example: a state becomes AtRisk with breachDate T. The first tick after T sees AtRisk
        // with a passed breach date and sets it Overdue.
        case SlaStatus.AtRisk => Some(state.breachDate)
        // A date at Long.MaxValue is never before now, so this state is not scanned again.
        case _                => Some(new Date(Long.MaxValue))
      }
      val updatedStates =
        // Only the state for this rule changes. States for other rules on the same entity are
        // written back unchanged.
        entity.slaStates.map(s => if (s.ruleId == state.ruleId) s.copy(status = newStatus, nextNotificationAt = nextNotifAt) else s)
      for {
        // The state write runs with audits disabled, leaving the explicit SLA transition record
        // below as the audit for this change.
        updatedEntity <- auditSrv.disableAudits(() => ops.updateStates(entity, updatedStates, graph, authContext))
        // Warning and breach dates are recorded as epoch milliseconds from the state read before
        // this transition.
        _ <- auditSrv.create(
          Audit(
            auditAction,
            updatedEntity,
            Some(
              Json
                .toJson(
                  SlaTransitionAuditDetails(
                    state.ruleId,
                    rule.name,
                    rule.entityType,
                    state.metricType,
                    newStatus,
                    state.warningDate.getTime,
                    state.breachDate.getTime
                  )
                )
                .toString
            ),
            authContext
          ),
          updatedEntity,
          updatedEntity,
          ops.visibility(updatedEntity)
        )
      } yield ()
    }
}
