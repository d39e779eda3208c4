/*
 * Manages AttachmentHash vertices keyed by their data value. Creation reuses any vertex with the
 * same data, and each newly created vertex notifies the integrity-check actor. The integrity check
 * combines deduplication with a global pass. That pass deletes hashes that have no incoming
 * observable link and reports how many it removed.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.actor.typed.ActorRef
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.{DedupCheck, GlobalCheck, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.models.{AttachmentHash, ObservableAttachmentHash}
import play.api.cache.SyncCacheApi

import scala.util.{Success, Try}

/**
 * The actor parameter is by-name, so it is evaluated at each send rather than when the service is
 * built.
 */
class AttachmentHashSrv(
    integrityCheckActor: => ActorRef[IntegrityCheck.Request]
) extends VertexSrv[AttachmentHash]
    with TheHiveOpsNoDeps {

  override def createEntity(e: AttachmentHash)(implicit graph: Graph, authContext: AuthContext): Try[AttachmentHash with Entity] =
    super.createEntity(e).map { data =>
      // The notification is sent only when creation succeeds; a failed Try skips it.
      integrityCheckActor ! IntegrityCheck.EntityAdded("AttachmentHash")
      data
    }

  def create(e: AttachmentHash)(implicit graph: Graph, authContext: AuthContext): Try[AttachmentHash with Entity] = {

    // Looking up before creating makes repeated calls with the same data return the first vertex
    // instead of adding a duplicate.
    startTraversal
      .getByData(e.data)
      .headOption
      .fold(createEntity(e))(Success(_))
  }

  override def exists(e: AttachmentHash)(implicit graph: Graph): Boolean =
    startTraversal.getByData(e.data).exists

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[AttachmentHash] =
    startTraversal.getByData(name)
}

class AttachmentHashIntegrityCheck(
    override val db: Database,
    override val service: AttachmentHashSrv,
    override val cache: SyncCacheApi
) extends DedupCheck[AttachmentHash]
    with GlobalCheck[AttachmentHash] {

  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] =
    LocalUserSrv.systemAuthContext(body)

  // Drops attachment hashes that are not linked to any observable
  override def globalCheck(traversal: Traversal.V[AttachmentHash])(implicit graph: Graph, authContext: AuthContext): Map[String, Long] = {
    // Each orphan is dropped inside sideEffect while still passing through to getCount, so the
    // returned number equals the vertices deleted.
    val orphanCount = traversal
      .filterNot(_.inE[ObservableAttachmentHash])
      .sideEffect(_.drop())
      .getCount()
    Map("orphan" -> orphanCount)
  }
}
