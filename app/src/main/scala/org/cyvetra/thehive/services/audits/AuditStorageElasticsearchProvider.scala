/*
 * Provides the organisation-id lookup used by the Elasticsearch audit storage, on top of the
 * shared provider logic built from configuration and materializer.
 */
package org.cyvetra.thehive.services.audits

import org.apache.pekko.stream.Materializer
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.{EntityId, EntityName}
import org.cyvetra.thehive.services.OrganisationSrv
import play.api.Configuration

class AuditStorageElasticsearchProvider(
    configuration: Configuration,
    organisationSrv: OrganisationSrv,
    db: Database,
    mat: Materializer
) extends AuditStorageElasticsearchProviderAbstract(configuration, mat) {

  /**
   * An id in the auth context is returned as is. A name is resolved to its id inside a read-only
   * graph transaction, so each such call reads the database.
   */
  override def currentOrganisationId(authContext: AuthContext): EntityId =
    authContext.organisation match {
      case organisationId: EntityId =>
        organisationId
      case organisationName: EntityName =>
        db.roTransaction { implicit graph =>
          organisationSrv.getId(organisationName)
        }
    }
}
