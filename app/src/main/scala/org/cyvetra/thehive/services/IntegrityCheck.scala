/*
 * Runs integrity checks one at a time in an actor that switches between an idle and a running
 * behaviour. It carries a queue of (name, kind) pairs and counters kept per check name. Added
 * entities start a delayed dedup for their model, and requests add to the queue. Each check body
 * runs on the given execution context, and its result comes back as CheckDone, whose counters are
 * merged into the stats before the next queued check starts.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors, TimerScheduler}
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.cyvetra.scalligraph.services.{CheckBase, DedupCheck, GlobalCheck}
import play.api.Logger

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

/**
 * The actor that runs the integrity checks: the deduplication of a model some time after one of its
 * entities was added, and the global checks, periodically or on request. Checks run one at a time.
 */
object IntegrityCheck {
  sealed trait Request
  /** An entity of the model (its label) was added; its deduplication is planned */
  case class EntityAdded(name: String)                                 extends Request
  case class TriggerDedup(name: String)                                extends Request
  case class TriggerGlobalCheck(name: String)                          extends Request
  case object TriggerAllGlobalChecks                                   extends Request
  /** Drops the checks waiting to run; the running one ends normally */
  case object CancelCurrentCheck                                       extends Request
  case class GetAllCheckStats(replyTo: ActorRef[AllCheckStats])        extends Request
  private case class CheckDone(name: String, kind: String, result: Map[String, Long]) extends Request

  case class AllCheckStats(stats: Map[String, Map[String, Long]])

  private val logger = Logger(getClass)

  def apply(checks: => Seq[CheckBase[_]], dedupDelay: FiniteDuration, globalInterval: Option[FiniteDuration], ec: ExecutionContext): Behavior[Request] =
    Behaviors.setup { context =>
      Behaviors.withTimers { timers =>
        // With no interval, global checks run only on request.
        globalInterval.foreach(interval => timers.startTimerWithFixedDelay(TriggerAllGlobalChecks, interval))
        new IntegrityCheckActor(checks, dedupDelay, ec, context, timers).idle(Map.empty, Vector.empty)
      }
    }

  private class IntegrityCheckActor(
      checks: => Seq[CheckBase[_]],
      dedupDelay: FiniteDuration,
      ec: ExecutionContext,
      context: ActorContext[Request],
      timers: TimerScheduler[Request]
  ) {
    /** Read from the current list: other modules add theirs while the program is built */
    private def dedupChecks: Map[String, DedupCheck[_]]   = checks.collect { case c: DedupCheck[_] => c.name -> c }.toMap
    private def globalChecks: Map[String, GlobalCheck[_]] = checks.collect { case c: GlobalCheck[_] => c.name -> c }.toMap

    private def run(name: String, kind: String, body: () => Map[String, Long]): Unit =
      // The body runs off the actor. A failure is logged and reported as an empty result, so the
      // actor still leaves the running state.
      context.pipeToSelf(Future(body())(ec))(result => CheckDone(name, kind, result.fold(error => { logger.error(s"$kind of $name failed", error); Map.empty[String, Long] }, identity)))

    private def addStats(stats: Map[String, Map[String, Long]], name: String, values: Map[String, Long]): Map[String, Map[String, Long]] =
      // Counters are added key by key: stats {a: {x: 1}} plus values {x: 2, y: 1} for a give {a:
      // {x: 3, y: 1}}.
      stats.updated(name, values.foldLeft(stats.getOrElse(name, Map.empty[String, Long])) { case (acc, (k, v)) => acc.updated(k, acc.getOrElse(k, 0L) + v) })

    /** The next check to run (name and kind) */
    private def next(stats: Map[String, Map[String, Long]], queue: Vector[(String, String)]): Behavior[Request] =
      queue match {
        case (name, kind) +: rest =>
          val body: () => Map[String, Long] =
            if (kind == "dedup") () => dedupChecks.get(name).fold(Map.empty[String, Long])(_.dedup())
            else () => globalChecks.get(name).fold(Map.empty[String, Long])(_.runGlobalCheck())
          run(name, kind, body)
          // The IsRunning counter marks the check in the stats until its CheckDone clears it.
          running(addStats(stats, name, Map(s"${kind}IsRunning" -> 1L)), rest)
        case _ => idle(stats, Vector.empty)
      }

    private def common(stats: Map[String, Map[String, Long]], queue: Vector[(String, String)], isRunning: Boolean): PartialFunction[Request, Behavior[Request]] = {
      case EntityAdded(name) if dedupChecks.contains(name) =>
        // The timer key is per name, so a new EntityAdded restarts the delay. A burst of additions
        // leads to one dedup, dedupDelay after the last one.
        timers.startSingleTimer(s"dedup-$name", TriggerDedup(name), dedupDelay)
        behavior(addStats(stats, name, Map("needCheck" -> 1L)), queue, isRunning)
      case EntityAdded(_) => Behaviors.same
      case TriggerDedup(name) if dedupChecks.contains(name) =>
        enqueue(stats, queue, name, "dedup", isRunning)
      case TriggerGlobalCheck(name) if globalChecks.contains(name) =>
        enqueue(stats, queue, name, "global", isRunning)
      case TriggerAllGlobalChecks =>
        // Every global check is appended and its globalRequested counter raised. Unlike enqueue,
        // this does not skip pairs already waiting.
        globalChecks.keys.foldLeft((stats, queue)) { case ((s, q), name) => (addStats(s, name, Map("globalRequested" -> 1L)), q :+ (name -> "global")) } match {
          case (s, q) => if (isRunning) running(s, q) else next(s, q)
        }
      case CancelCurrentCheck =>
        // Only the requested counters are dropped, while needCheck and the IsRunning flags stay.
        behavior(stats.map { case (name, s) => name -> (s - "dedupRequested" - "globalRequested") }, Vector.empty, isRunning)
      case GetAllCheckStats(replyTo) =>
        replyTo ! AllCheckStats(stats)
        Behaviors.same
      // Triggers for names without a matching check are ignored.
      case _: TriggerDedup | _: TriggerGlobalCheck => Behaviors.same
    }

    private def enqueue(stats: Map[String, Map[String, Long]], queue: Vector[(String, String)], name: String, kind: String, isRunning: Boolean) = {
      val newStats = addStats(stats, name, Map(s"${kind}Requested" -> 1L))
      // A pair already waiting is not queued twice, but its requested counter still goes up.
      val newQueue = if (queue.contains(name -> kind)) queue else queue :+ (name -> kind)
      // When idle, next starts the first queued pair at once.
      if (isRunning) running(newStats, newQueue) else next(newStats, newQueue)
    }

    private def behavior(stats: Map[String, Map[String, Long]], queue: Vector[(String, String)], isRunning: Boolean): Behavior[Request] =
      if (isRunning) running(stats, queue) else idle(stats, queue)

    def idle(stats: Map[String, Map[String, Long]], queue: Vector[(String, String)]): Behavior[Request] =
      Behaviors.receiveMessagePartial(common(stats, queue, isRunning = false))

    private def running(stats: Map[String, Map[String, Long]], queue: Vector[(String, String)]): Behavior[Request] =
      // CheckDone is handled only in the running behaviour.
      Behaviors.receiveMessagePartial(common(stats, queue, isRunning = true).orElse {
        case CheckDone(name, kind, result) =>
          // This clears this name's running flag, its requested counter for that kind and
          // needCheck before the check's result counters are added.
          val cleared = stats.updated(name, stats.getOrElse(name, Map.empty) - s"${kind}IsRunning" - s"${kind}Requested" - "needCheck")
          next(addStats(cleared, name, result), queue)
      })
  }
}
