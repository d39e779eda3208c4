/*
 * Plugs the database, the case status service and a synchronous cache into the generic duplicate
 * check for case statuses, adding no behaviour of its own.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services._
import org.cyvetra.thehive.models._
import play.api.cache.SyncCacheApi

class CaseStatusIntegrityCheck(
    override val db: Database,
    override val service: CaseStatusSrv,
    override val cache: SyncCacheApi
) extends DedupCheck[CaseStatus] {}
