/*
 * Registers a provider named "janusgraph" that builds an AuditStorageJanusgraph from the database
 * and services it holds.
 */
package org.cyvetra.thehive.services.audits

import org.cyvetra.scalligraph.models.Database
import org.cyvetra.thehive.services._

import scala.util.{Success, Try}

/**
 * The four by-name services are not evaluated when this provider is constructed.
 */
class AuditStorageJanusgraphProvider(
    db: Database,
    userSrv: => UserSrv,
    caseSrv: => CaseSrv,
    observableSrv: => ObservableSrv,
    taskSrv: => TaskSrv,
    organisationSrv: OrganisationSrv,
    customFieldSrv: CustomFieldSrv
) extends AuditStorageProvider {
  override val name: String = "janusgraph"

  /**
   * Each call builds a new storage instance and always returns Success.
   */
  override def apply(): Try[AuditStorageJanusgraph] =
    Success(new AuditStorageJanusgraph(db, userSrv, caseSrv, observableSrv, taskSrv, organisationSrv, customFieldSrv))
}
