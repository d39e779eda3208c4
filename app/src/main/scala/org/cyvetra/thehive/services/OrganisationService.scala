/*
 * Wraps the organisation id lookup in a Future: a read-only database transaction asks
 * OrganisationSrv for the request's organisation id, which resolves a name through its one-minute
 * cache.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database

import scala.concurrent.{ExecutionContext, Future}

/** The organisation of a request */
trait OrganisationService[F[_]] {
  def organisationId(authContext: AuthContext): F[EntityId]
}

class OrganisationServiceFuture(db: Database, organisationSrv: OrganisationSrv)(implicit ec: ExecutionContext) extends OrganisationService[Future] {
  override def organisationId(authContext: AuthContext): Future[EntityId] =
    Future(db.roTransaction(graph => organisationSrv.currentId(graph, authContext)))
}
