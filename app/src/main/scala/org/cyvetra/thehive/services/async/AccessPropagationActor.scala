/*
 * A typed Pekko actor that runs case access propagation one message at a time. Propagate loads the
 * case in a read-only transaction, then runs each CasePropagator over it. Each run is bracketed by
 * adding and then removing AccessPropagation in the case's pendingProcesses.
 * CheckPendingPropagations finds cases still carrying that marker and sends Propagate to itself
 * for each, so interrupted runs resume. Flush replies Done after every message queued before it
 * has been handled.
 */
package org.cyvetra.thehive.services.async

import kamon.Kamon
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.utils.Tracing
import org.cyvetra.thehive.models.{AsyncProcess, Case}
import org.cyvetra.thehive.services.CaseSrv.CasePropagator
import org.cyvetra.thehive.services.async.AccessPropagationActor.{CheckPendingPropagations, Done, Flush, Message, Propagate}
import org.cyvetra.thehive.services.{CaseSrv, TheHiveOpsNoDeps}
import play.api.Logger

import scala.util.{Failure, Success, Try}

object AccessPropagationActor extends TheHiveOpsNoDeps {
  sealed trait Message
  case object CheckPendingPropagations           extends Message
  case class Propagate(caseId: EntityId)         extends Message
  case class Flush(replyTo: ActorRef[Done.type]) extends Message
  case object Done

  /**
   * Behaviors.setup builds a new actor instance for each spawn and hands it the context used for
   * self-messaging.
   */
  def apply(caseSrv: CaseSrv, casePropagators: Seq[CasePropagator], db: Database): Behavior[Message] =
    Behaviors.setup(context => new AccessPropagationActor(caseSrv, casePropagators, db, context).behavior)
}

class AccessPropagationActor private (
    caseSrv: CaseSrv,
    casePropagators: Seq[CasePropagator],
    db: Database,
    context: ActorContext[Message]
) {
  import AccessPropagationActor._

  val logger: Logger = Logger(getClass)

  private def behavior: Behavior[Message] =
    Behaviors.receiveMessage {
      case CheckPendingPropagations =>
        db.roTransaction { implicit graph =>
          caseSrv
            .startTraversal
            .has(_.pendingProcesses, P.eq(AsyncProcess.AccessPropagation))
            ._id
            .toSeq
            .foreach { caseId =>
              logger.warn(s"Restarting pending access propagation for case $caseId")
              // Queuing Propagate to self, rather than propagating inline, lets the read-only
              // transaction close first and puts the work behind messages already waiting.
              context.self ! Propagate(caseId)
            }
        }
        Behaviors.same
      case Propagate(caseId) =>
        Tracing.span("accessPropagation:propagate") {
          Kamon.currentSpan().tag("caseId", caseId.toString)

          logger.info(s"Starting access propagation for case $caseId")
          // A missing case gives Failure from getOrFail, which is only logged, so the actor keeps
          // running.
          db.roTransaction(implicit graph => caseSrv.getOrFail(caseId)) match {
            case Failure(error) => logger.warn(s"Error while propagating access for case $caseId", error)
            case Success(caze)  => propagateAccess(caze)
          }
          logger.info(s"End of access propagation for case $caseId")
        }
        Behaviors.same
      case Flush(replyTo) =>
        replyTo ! Done
        Behaviors.same
    }

  /**
   * Propagator failures are logged, not rethrown, and the returned Try is only the outcome of
   * removing the marker, which the caller discards.
   */
  private def propagateAccess(caze: Case with Entity): Try[Unit] = {
    // The case is marked as pending so that an interrupted propagation is restarted by CheckPendingPropagations
    db.tryTransaction { implicit graph =>
      Try(caseSrv.get(caze).addValueToSet(_.pendingProcesses, AsyncProcess.AccessPropagation).iterate())
    }
    casePropagators.foreach { casePropagator =>
      casePropagator.propagateAccess(caze).failed.foreach { error =>
        logger.error(s"Error while propagating access using ${casePropagator.getClass.getName}", error)
      }
    }
    // If this removal fails or the process stops earlier, the marker stays and the next
    // CheckPendingPropagations reruns every propagator for the case.
    db.tryTransaction { implicit graph =>
      Try(caseSrv.get(caze).removeValueFromSet(_.pendingProcesses, AsyncProcess.AccessPropagation).iterate())
    }
  }
}
