/*
 * Defines the contract for an audit backend and a factory that builds one. A backend persists
 * pending audits together with a summary and returns them as AuditWithContext values. It then
 * answers queries by id, by date (optionally within one case context), by object, and through
 * generic filter, sort and range lookups. Every operation except close and refresh reports failure
 * through Try.
 */
package org.cyvetra.thehive.services.audits

import java.util.Date

import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.query.{InputFilter, InputSort, RangeQuery}
import org.cyvetra.thehive.services.audits.AuditSrv.Summary

import scala.util.Try

trait AuditStorage {
  val name: String
  val isFullyIndexed: Boolean

  def close(): Unit

  def store(audits: Seq[PendingAudit], summary: Summary)(implicit authContext: AuthContext): Try[Seq[AuditWithContext]]

  def findByIds(ids: Seq[EntityId]): Try[Seq[AuditWithContext]]

  /**
   * The filter defaults to None, so callers may omit it and query by date, limit, main-action flag
   * and order alone.
   */
  def findLatest(from: Date, limit: Int, mainAction: Boolean, order: Order, filter: Option[InputFilter] = None)(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]]

  def findLatestFromCase(contextId: EntityId, from: Date, limit: Int, mainAction: Boolean, order: Order, filter: Option[InputFilter] = None)(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]]

  def findFromObject(objectId: EntityId, limit: Int, order: Order, filter: Option[InputFilter] = None)(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]]

  def list(filter: InputFilter, sort: Option[InputSort], range: Option[RangeQuery])(implicit authContext: AuthContext): Try[Seq[AuditWithContext]]

  def count(filter: InputFilter)(implicit authContext: AuthContext): Try[Int]

  def refresh(): Unit
}

/**
 * Extends Function0, so a provider is invoked as provider() to build its backend, and a
 * construction error comes back as a Failure instead of being thrown.
 */
trait AuditStorageProvider extends (() => Try[AuditStorage]) {
  val name: String
}
