/*
 * Manages case status vertices behind a read-through cache in which each loaded status is stored
 * under both its id and its value, so a later lookup by either skips the graph. Creation notifies
 * the integrity-check actor, then rejects duplicate values and impact requirements on statuses
 * that are not closed. Deletion refuses built-in or still-linked statuses, and evicts both cache
 * keys before removing the vertex.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.actor.typed
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.scalligraph.{BadRequestError, CreateError, EntityIdOrName}
import org.cyvetra.thehive.models.{CaseStage, CaseStatus}
import play.api.cache.SyncCacheApi

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

class CaseStatusSrv(
    integrityCheckActor: => typed.ActorRef[IntegrityCheck.Request],
    cache: SyncCacheApi,
    appConfig: config.ApplicationConfig
) extends VertexSrv[CaseStatus]
    with NoVisibilityRestriction
    with TheHiveOpsNoDeps {

  private val cacheRootKey                               = "caseStatus-"
  /**
   * A def, so the config item declared below is read only when an entry is cached, not during
   * construction while that field is still unset.
   */
  private def cacheExpiration: FiniteDuration            = cacheExpirationConfig.get
  private val cacheExpirationConfig: config.ConfigItem[FiniteDuration, FiniteDuration] =
    appConfig.item[FiniteDuration]("caseStatus.cache.expire", "Cache expiration for case status")

  override def getOrFail(id: EntityIdOrName)(implicit graph: Graph): Try[CaseStatus with Entity] = {
    // Ids and names share one key space; for example, the name "New" gives the key
    // "caseStatus-New".
    val key = id.fold(e => cacheRootKey + e.toString, name => cacheRootKey + name)
    cache.get[CaseStatus with Entity](key) match {
      case Some(status) => Success(status)
      case None =>
        super.getOrFail(id).map { status =>
          // Failed lookups are not cached; only a found status is stored, under both keys.
          cache.set(cacheRootKey + status._id, status, cacheExpiration)
          cache.set(cacheRootKey + status.value, status, cacheExpiration)
          status
        }
    }
  }

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[CaseStatus] = startTraversal.getByName(name)

  override def createEntity(e: CaseStatus)(implicit graph: Graph, authContext: AuthContext): Try[CaseStatus with Entity] = {
    // The message goes out before the insert, so the actor is notified even when creation then
    // fails.
    integrityCheckActor ! IntegrityCheck.EntityAdded("CaseStatus")
    super.createEntity(e)
  }

  def create(caseStatus: CaseStatus)(implicit graph: Graph, authContext: AuthContext): Try[CaseStatus with Entity] =
    if (exists(caseStatus))
      Failure(CreateError(s"Case status ${caseStatus.value} already exists"))
    else if (caseStatus.requiresImpact && caseStatus.stage != CaseStage.Closed)
      Failure(BadRequestError(s"Only 'Closed' statuses can set 'requiresImpact' to 'true', not ${caseStatus.value}"))
    else
      createEntity(caseStatus)

  override def exists(e: CaseStatus)(implicit graph: Graph): Boolean = startTraversal.getByName(e.value).exists

  override def delete(e: CaseStatus with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    // Built-in statuses are recognised by their value alone.
    if (CaseStatus.initialValues.exists(_.value == e.value))
      Failure(BadRequestError(s"Cannot delete a built-in case status"))
    else if (get(e).cases.exists)
      Failure(BadRequestError(s"Cannot delete this CaseStatus, it is still linked to some cases"))
    else {
      // Eviction happens before the delete, so if the delete fails the status is simply reloaded
      // on its next lookup.
      cache.remove(cacheRootKey + e._id)
      cache.remove(cacheRootKey + e.value)
      super.delete(e)
    }
}
