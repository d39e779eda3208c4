/*
 * Keeps a per-node cache of sessions and shares it across a Pekko cluster through Distributed
 * Data. An ORSet under one key lists every registered session id, and each session lives in its
 * own last-writer-wins register keyed by that id. The actor is one recursive behaviour whose
 * immutable state (the session map, the time of the last sync and the timer re-arm function) is
 * rebuilt on each change. Registrations and revocations write to the replicator at once, while
 * plain updates stay local until a periodic sync pushes recently used sessions. Subscription
 * notifications from other nodes keep the local map in line with the shared list and registers.
 */
package org.cyvetra.thehive.services.session

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.cluster.ddata.Replicator.{ReadAll, WriteAll}
import org.apache.pekko.cluster.ddata._
import org.apache.pekko.cluster.ddata.typed.scaladsl.{DistributedData, Replicator, ReplicatorMessageAdapter}
import org.apache.pekko.cluster.ddata.typed.scaladsl.Replicator.{Command => _, _}
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.utils.ConfigJson._
import play.api.Logger

import java.util.Date
import scala.concurrent.duration.{DurationInt, FiniteDuration}

object SessionActor {

  private val logger = Logger(getClass)

  sealed trait Message
  sealed trait Command    extends Message
  sealed trait Response   extends Message
  /**
   * Only this actor's own replicator adapters and timer send these, so they stay private.
   */
  private sealed trait InternalCommand extends Command

  final case class RegisterSession(session: Session, replyTo: Option[ActorRef[Response]] = None) extends Command
  final case class GetSessions(replyTo: ActorRef[Seq[Session]])                                  extends Command
  final case class GetSession(replyTo: ActorRef[Option[Session]], sessionId: String)              extends Command
  final case class RevokeSession(sessionId: String)                                               extends Command
  final case class UpdateSession(session: Session)                                               extends Command
  case object SessionRegistered                                                                  extends Response

  /**
   * Carries subscription notifications for both the session list and every session register, so
   * the handlers tell them apart by key.
   */
  private final case class InternalSubscribeResponse(chg: SubscribeResponse[_ <: ReplicatedData])                       extends InternalCommand
  private final case class InternalGetResponse(rsp: GetResponse[LWWRegister[Session]], replyTo: ActorRef[Option[Session]]) extends InternalCommand
  private final case class InternalUpdateResponse(upd: UpdateResponse[LWWRegister[Session]], replyTo: ActorRef[Response])  extends InternalCommand
  private case object InternalSyncSessions                                                                              extends InternalCommand

  /**
   * Every node uses this same key name, so all of them read and write one shared list of session
   * ids.
   */
  val sessionListKey: Key[ORSet[String]] = ORSetKey.create[String]("sessionList")

  def apply(appConfig: ApplicationConfig): Behavior[Command] = {
    // The config item is kept as is, and .get is called on it each time the timer is armed below.
    val sessionSyncInterval = appConfig.item[FiniteDuration]("session.syncInterval", "")
    Behaviors.setup[Command] { context =>
      DistributedData.withReplicatorMessageAdapter[Command, ORSet[String]] { sessionListReplicator =>
        // Changes to the session list made on any node arrive here as InternalSubscribeResponse
        // messages.
        sessionListReplicator.subscribe(sessionListKey, InternalSubscribeResponse.apply)
        DistributedData.withReplicatorMessageAdapter[Command, LWWRegister[Session]] { sessionReplicator =>
          Behaviors.withTimers { timer =>
            // the sync timer is single-shot and is re-armed after each sync
            val startSyncTimer: () => Unit = () => timer.startSingleTimer(InternalSyncSessions, sessionSyncInterval.get)
            startSyncTimer()
            sessionHolder(Map.empty, new Date, startSyncTimer)(
              DistributedData(context.system).replicator,
              sessionReplicator,
              DistributedData(context.system).selfUniqueAddress,
              context.system
            )
          }
        }
      }
    }
  }

  /**
   * Each handler returns a new sessionHolder with updated arguments instead of mutating state. The
   * implicits supply the replicator, the register adapter, this node's address as CRDT writer and
   * the system for ignoreRef.
   */
  def sessionHolder(
      sessions: Map[String, Session],
      lastSync: Date,
      startSyncTimer: () => Unit
  )(implicit
      replicator: ActorRef[Replicator.Command],
      sessionReplicator: ReplicatorMessageAdapter[Command, LWWRegister[Session]],
      node: SelfUniqueAddress,
      system: ActorSystem[Nothing]
  ): Behaviors.Receive[Command] =
    Behaviors.receiveMessage {
      case RegisterSession(session, replyTo) =>
        logger.debug(s"Registering session ${session.getClass.getSimpleName} ${session.id}")
        // The id is added to the shared list with a local write and no reply; the ORSet add uses
        // the implicit node as writer.
        replicator ! Update(sessionListKey, ORSet.empty[String], WriteLocal, system.ignoreRef)(_ :+ session.id)
        val sessionKey = LWWRegisterKey.create[Session](session.id)
        val change     = LWWRegister.create(session)(node)
        // With a reply target, the register is written to all nodes within 5 seconds, and the
        // caller gets SessionRegistered once the replicator answers. Without one, the write is
        // local and spreads by gossip.
        replyTo match {
          case Some(r) =>
            sessionReplicator.askUpdate(
              Update(sessionKey, change, WriteAll(5.seconds))(_.merge(change)),
              InternalUpdateResponse(_, r)
            )
          case None =>
            replicator ! Update(sessionKey, change, WriteLocal, system.ignoreRef)(_.merge(change))
        }
        // Subscribing lets later changes made on other nodes replace the cached copy.
        sessionReplicator.subscribe(sessionKey, InternalSubscribeResponse.apply)
        sessionHolder(sessions + (session.id -> session), lastSync, startSyncTimer)
      case RevokeSession(sessionId) =>
        logger.debug(s"Revoking session $sessionId")
        // Other nodes drop the session when their list subscription sees the id gone.
        replicator ! Update(sessionListKey, ORSet.empty[String], WriteLocal, system.ignoreRef)(_.remove(node, sessionId))
        replicator ! Delete(LWWRegisterKey.create[Session](sessionId), WriteLocal, system.ignoreRef)
        sessionHolder(sessions - sessionId, lastSync, startSyncTimer)
      case GetSession(replyTo, sessionId) =>
        logger.trace(s"Getting session $sessionId")
        sessions.get(sessionId) match {
          case None =>
            // not known locally: ask the other nodes
            val sessionKey = LWWRegisterKey.create[Session](sessionId)
            // The register is read from all nodes with a 5-second timeout; the answer is relayed
            // to replyTo but not stored in the map.
            sessionReplicator.askGet(
              Get(sessionKey, ReadAll(5.seconds)),
              InternalGetResponse(_, replyTo)
            )
            Behaviors.same
          case someSession =>
            replyTo ! someSession
            Behaviors.same
        }
      case GetSessions(replyTo) =>
        replyTo ! sessions.values.toSeq
        Behaviors.same
      // Only the local map changes here; the next sync pushes the session if its lastRequestDate
      // is after lastSync.
      case UpdateSession(session) =>
        logger.trace(s"Updating session ${session.id} => $session")
        sessionHolder(sessions + (session.id -> session), lastSync, startSyncTimer)

      case InternalGetResponse(rsp: GetSuccess[LWWRegister[Session]], replyTo) =>
        replyTo ! Some(rsp.dataValue.value)
        Behaviors.same
      // Not found, timeout and any other failure all answer None.
      case InternalGetResponse(_, replyTo) =>
        replyTo ! None
        Behaviors.same
      case InternalSyncSessions =>
        logger.debug("Syncing session to other nodes")
        try {
          val now             = new Date
          // Expired or inactive sessions are dropped from the local map only. Example: with
          // lastSync at t=100s and now at t=160s, a valid session last requested at t=130s is
          // pushed, while one last requested at t=90s is kept but not pushed.
          val validSessions   = sessions.filter { case (_, s) => !s.isExpired(now) && !s.isInactive(now) }
          val updatedSessions = validSessions.values.filter(_.lastRequestDate.after(lastSync))
          var updates         = 0
          updatedSessions.foreach { session =>
            updates += 1
            val sessionKey = LWWRegisterKey.create[Session](session.id)
            val change     = LWWRegister.create(session)(node)
            replicator ! Update(sessionKey, change, WriteLocal, system.ignoreRef)(_.merge(change))
          }
          logger.debug(s"Distributed changes for $updates sessions")
          sessionHolder(validSessions, now, startSyncTimer)
        } finally startSyncTimer()
      // The update result is not inspected, so success and failure both answer SessionRegistered.
      case InternalUpdateResponse(_, replyTo) =>
        replyTo ! SessionRegistered
        Behaviors.same
      // The two sessionListKey cases must stay before the generic Changed and Deleted cases, which
      // would otherwise treat the list as a session register.
      case InternalSubscribeResponse(chg @ Changed(`sessionListKey`)) =>
        logger.debug("Session list has changed, updating the subscriptions and removing former sessions")
        val currentSessionIds = chg.get(sessionListKey).elements
        val formerSessionIds  = sessions.keySet
        // Newly listed ids only get a subscription here; their session enters the map when that
        // register's Changed notification arrives.
        val newSessionIds     = currentSessionIds -- formerSessionIds
        newSessionIds.foreach(sessionId => sessionReplicator.subscribe(LWWRegisterKey.create[Session](sessionId), InternalSubscribeResponse.apply))
        val deletedSessions = formerSessionIds -- currentSessionIds
        deletedSessions.foreach(sessionId => sessionReplicator.unsubscribe(LWWRegisterKey.create[Session](sessionId)))
        sessionHolder(sessions -- deletedSessions, lastSync, startSyncTimer)
      case InternalSubscribeResponse(Deleted(`sessionListKey`)) => Behaviors.unhandled
      // Any other change is taken to be a session register, and its key id is used as the session
      // id.
      case InternalSubscribeResponse(chg: Changed[LWWRegister[Session]] @unchecked) =>
        sessionHolder(sessions + (chg.key.id -> chg.dataValue.value), lastSync, startSyncTimer)
      case InternalSubscribeResponse(del: Deleted[ReplicatedData] @unchecked) => sessionHolder(sessions - del.key.id, lastSync, startSyncTimer)
    }
}
