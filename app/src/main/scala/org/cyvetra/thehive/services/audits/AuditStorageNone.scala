/*
 * A backend that keeps nothing. store accepts audits but writes none of them, and every lookup
 * returns an empty sequence whatever its ids, dates, limits, order or filter. count answers zero,
 * which agrees with list always being empty. close and refresh do nothing, so they may be called
 * any number of times and in any order.
 */
package org.cyvetra.thehive.services.audits

import java.util.Date

import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.query.{InputFilter, InputSort, RangeQuery}
import org.cyvetra.thehive.services.audits.AuditSrv.Summary

import scala.util.{Success, Try}

object AuditStorageNone extends AuditStorage {
  override val name: String                                                                                           = "none"
  override val isFullyIndexed: Boolean                                                                                = true
  override def close(): Unit                                                                                          = ()
  /**
   * Succeeds with an empty sequence rather than echoing the input, so a caller storing three
   * audits gets back zero AuditWithContext values.
   */
  override def store(audits: Seq[PendingAudit], summary: Summary)(implicit authContext: AuthContext): Try[Seq[AuditWithContext]] =
    Success(Seq.empty[AuditWithContext])
  override def findByIds(ids: Seq[EntityId]): Try[Seq[AuditWithContext]]                                             = Success(Seq.empty[AuditWithContext])
  /**
   * The override omits the default for filter, but Scala carries the trait's default = None over
   * to overriding methods, so callers may still leave it out.
   */
  override def findLatest(from: Date, limit: Int, mainAction: Boolean, order: Order, filter: Option[InputFilter])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]]                                                                                       = Success(Seq.empty[AuditWithContext])
  /**
   * Ignores contextId as well as the date and limit, so even a valid case id yields
   * Success(Seq.empty).
   */
  override def findLatestFromCase(contextId: EntityId, from: Date, limit: Int, mainAction: Boolean, order: Order, filter: Option[InputFilter])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]]                                                                                       = Success(Seq.empty[AuditWithContext])
  override def findFromObject(objectId: EntityId, limit: Int, order: Order, filter: Option[InputFilter])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]]                                                                                       = Success(Seq.empty[AuditWithContext])
  override def list(filter: InputFilter, sort: Option[InputSort], range: Option[RangeQuery])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]]                                                                                       = Success(Seq.empty[AuditWithContext])
  /**
   * Zero matches list returning nothing for the same filter, so paging code computing pages from
   * count sees no pages.
   */
  override def count(filter: InputFilter)(implicit authContext: AuthContext): Try[Int]                                = Success(0)
  override def refresh(): Unit                                                                                        = ()
}
