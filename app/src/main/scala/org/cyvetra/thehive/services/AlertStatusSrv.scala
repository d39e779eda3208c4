/*
 * Looks up, creates and deletes alert status vertices, caching them under a shared prefix plus
 * either the vertex id or the status value. Reads try the cache first and fall back to the graph,
 * filling both keys. Deletes clear both keys before removing the vertex. Creation refuses a value
 * that already exists and notifies the integrity-check actor.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.actor.typed
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.{DedupCheck, NoVisibilityRestriction, VertexSrv}
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.thehive.models._
import play.api.cache.SyncCacheApi

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

class AlertStatusSrv(
    integrityCheckActor: => typed.ActorRef[IntegrityCheck.Request],
    cache: SyncCacheApi,
    appConfig: ApplicationConfig
) extends VertexSrv[AlertStatus]
    with NoVisibilityRestriction
    with TheHiveOpsNoDeps
    with AlertStatusOps {

  override def getOrFail(id: EntityIdOrName)(implicit graph: Graph): Try[AlertStatus with Entity] = {
    // The key follows the form the caller passed, e.g. id 42 gives "alertStatus-42" and name "New"
    // gives "alertStatus-New".
    val key = id.fold(eid => cacheRootKey + eid.toString, name => cacheRootKey + name)
    cache.get[AlertStatus with Entity](key) match {
      case Some(value) => Success(value)
      case None =>
        // cache the status under both its id and its name
        super.getOrFail(id).map { status =>
          // Expiration is read from config at each write.
          cache.set(cacheRootKey + status._id.toString, status, cacheExpiration)
          cache.set(cacheRootKey + status.value, status, cacheExpiration)
          status
        }
    }
  }

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[AlertStatus] = startTraversal.getByName(name)

  override def createEntity(e: AlertStatus)(implicit graph: Graph, authContext: AuthContext): Try[AlertStatus with Entity] = {
    // The actor parameter is by-name, so it is resolved on each creation; the message goes out
    // before the write, even if the write then fails.
    integrityCheckActor ! IntegrityCheck.EntityAdded("AlertStatus")
    super.createEntity(e)
  }

  def create(alertStatus: AlertStatus)(implicit graph: Graph, authContext: AuthContext): Try[AlertStatus with Entity] =
    // Uniqueness is by status value only, matched through getByName.
    if (exists(alertStatus)) Failure(CreateError(s"Alert status ${alertStatus.value} already exists"))
    else createEntity(alertStatus)

  override def exists(e: AlertStatus)(implicit graph: Graph): Boolean = startTraversal.getByName(e.value).exists

  override def delete(e: AlertStatus with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    // Built-in values are refused before linked alerts are checked.
    if (AlertStatus.initialValues.exists(_.value == e.value))
      Failure(BadRequestError("Cannot delete a built-in alert status"))
    else if (get(e).alerts.exists) Failure(BadRequestError("Cannot delete this AlertStatus, it is still linked to some alerts"))
    else {
      // Both keys are dropped so neither an id nor a name lookup returns the deleted status.
      cache.remove(cacheRootKey + e._id.toString)
      cache.remove(cacheRootKey + e.value)
      super.delete(e)
    }

  private val cacheRootKey             = "alertStatus-"
  private val cacheExpirationConfig    = appConfig.item[FiniteDuration]("alertStatus.cache.expire", "Cache expiration for case status")
  /**
   * A def, so each cache write picks up the current config value.
   */
  private def cacheExpiration: FiniteDuration = cacheExpirationConfig.get
}

class AlertStatusIntegrityCheck(
    override val db: Database,
    override val service: AlertStatusSrv,
    override val cache: SyncCacheApi
) extends DedupCheck[AlertStatus]
