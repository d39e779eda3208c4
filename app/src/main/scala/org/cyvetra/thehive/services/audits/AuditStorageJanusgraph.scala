/*
 * Keeps audits as vertices of the graph and answers the audit queries with graph traversals. store
 * writes a batch of pending audits in one transaction and fills in relatedId from the root when it
 * is missing. The listing reads go through find, and count follows the same path: both start from
 * all audit vertices, keep the ones that visible allows for the current organisation and user,
 * then apply the query's own steps in a read-only transaction. findByIds reads by id without the
 * visibility step. Filters use the field names and JSON values of the audit API, so graphFilter
 * rewrites them into graph property names and plain values before applyFilter runs them.
 */
package org.cyvetra.thehive.services.audits

import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.services.{PredicateOps, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityId, RichSeq}
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.models.{Access, Audit}
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.AuditSrv.Summary
import play.api.libs.json._

import java.util.Date
import scala.reflect.runtime.{universe => ru}
import scala.util.{Success, Try}

/**
 * The audits stored as vertices of the graph, with their context and visibility in their fields; an
 * audit is visible in the organisations of its context, to the users that its access lets see it.
 */
class AuditStorageJanusgraph(
    db: Database,
    userSrv: => UserSrv,
    caseSrv: => CaseSrv,
    observableSrv: => ObservableSrv,
    taskSrv: => TaskSrv,
    organisationSrv: => OrganisationSrv,
    customFieldSrv: => CustomFieldSrv
) extends VertexSrv[Audit]
    with AuditStorage
    with PredicateOps
    with TheHiveOpsNoDeps {
  override val name: String            = "janusgraph"
  /**
   * Not fully indexed. close and refresh have nothing to do, because store writes the audits
   * directly through db.
   */
  override val isFullyIndexed: Boolean = false
  override def close(): Unit           = ()
  override def refresh(): Unit         = ()

  /**
   * The whole batch runs in one tryTransaction, and toTry folds the per-audit results into a
   * single Try, so one failed creation makes the call a Failure. The summary is attached only to
   * main-action audits; every other audit gets an empty map.
   */
  override def store(audits: Seq[PendingAudit], summary: Summary)(implicit authContext: AuthContext): Try[Seq[AuditWithContext]] =
    db.tryTransaction { implicit graph =>
      audits.toTry { pendingAudit =>
        // An explicit relatedId is kept. Otherwise the first element of root is used: an audit
        // with relatedId None and root (r, …) is stored with relatedId Some(r).
        createEntity(pendingAudit.audit.copy(relatedId = pendingAudit.audit.relatedId.orElse(Some(pendingAudit.root._1))))
          .map(audit => AuditWithContext(audit, pendingAudit, if (audit.mainAction) summary else Map.empty))
      }
    }

  /**
   * Always requires the current organisation among organisationIds. With the portal scope, only
   * two kinds of audit are visible: ExternalAccess audits that list the user in accessUsers, and
   * AllExternalAccess audits.
   */
  private def visible(traversal: Traversal.V[Audit])(implicit graph: Graph, authContext: AuthContext): Traversal.V[Audit] = {
    val orgVisible = traversal.hasEq(_.organisationIds, organisationSrv.currentId)
    if (authContext.hasScope(Scopes.Portal))
      orgVisible.or(
        _.has(_.access, P.eq(Access.ExternalAccess)).hasEq(_.accessUsers, authContext.userId),
        _.has(_.access, P.eq(Access.AllExternalAccess))
      )
    else
      // Without the portal scope, an audit passes if it has no access value, if its access is
      // anything but UserAccess, or if it lists the user. A UserAccess audit that does not list
      // the user is hidden.
      orgVisible.or(_.hasNot(_.access), _.has(_.access, P.neq(Access.UserAccess)), _.hasEq(_.accessUsers, authContext.userId))
  }

  /**
   * f runs after visible, so a query's steps can only narrow the visible set. The conversion to
   * AuditWithContext happens inside the transaction, and Try captures any exception.
   */
  private def find(f: Traversal.V[Audit] => Traversal.V[Audit])(implicit authContext: AuthContext): Try[Seq[AuditWithContext]] =
    Try(db.roTransaction(implicit graph => f(visible(startTraversal)).toAuditWithContext.toSeq))

  /**
   * Reads by id with no visibility check and no authentication context.
   */
  override def findByIds(ids: Seq[EntityId]): Try[Seq[AuditWithContext]] =
    Try(db.roTransaction(implicit graph => getByIds(ids: _*).toAuditWithContext.toSeq))

  /**
   * from is inclusive (gte). The mainAction step is added only when the flag is true. The filter
   * is applied before the sort, and the limit after it, so with a descending order and limit 10
   * the result is the ten newest audits since from.
   */
  private def latest(from: Date, limit: Int, mainAction: Boolean, order: Order, filter: Option[InputFilter])(
      traversal: Traversal.V[Audit]
  )(implicit authContext: AuthContext): Traversal.V[Audit] = {
    val recent = traversal.has(_._createdAt, P.gte(from))
    val main   = if (mainAction) recent.has(_.mainAction, true) else recent
    filter.fold(main)(applyFilter(main, _)).sort(_.by("_createdAt", order)).limit(limit.toLong)
  }

  override def findLatest(from: Date, limit: Int, mainAction: Boolean, order: Order, filter: Option[InputFilter])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]] = find(latest(from, limit, mainAction, order, filter))

  /**
   * Restricts the audits to those whose relatedId is contextId before applying latest. Because
   * store fills relatedId from the root, this includes audits stored without their own relatedId.
   */
  override def findLatestFromCase(contextId: EntityId, from: Date, limit: Int, mainAction: Boolean, order: Order, filter: Option[InputFilter])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]] = find(t => latest(from, limit, mainAction, order, filter)(t.hasEq(_.relatedId, contextId)))

  /**
   * Unlike latest, there is no date bound and no main-action restriction.
   */
  override def findFromObject(objectId: EntityId, limit: Int, order: Order, filter: Option[InputFilter])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]] =
    find { t =>
      val objectAudits = t.hasEq(_.objectId, objectId)
      filter.fold(objectAudits)(applyFilter(objectAudits, _)).sort(_.by("_createdAt", order)).limit(limit.toLong)
    }

  override def list(filter: InputFilter, sort: Option[InputSort], range: Option[RangeQuery])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]] =
    find { t =>
      val filtered = applyFilter(t, filter)
      // A sort with an empty fieldOrder counts as no sort. Each (field, order) pair becomes one by
      // step, in list order, after graphField renames it; for example ("startDate", desc) sorts by
      // _createdAt descending.
      val sorted = sort
        .filter(_.fieldOrder.nonEmpty)
        .fold(filtered)(s => filtered.sort(by => s.fieldOrder.foldLeft(by) { case (selector, (field, order)) => selector.by(graphField(field), order) }))
      // The range is taken after the sort, so it pages through the sorted result.
      range.fold(sorted)(r => sorted.range(r.from, r.to))
    }

  /**
   * Counts only visible audits, like find. The Long count is narrowed to Int.
   */
  override def count(filter: InputFilter)(implicit authContext: AuthContext): Try[Int] =
    Try(db.roTransaction(implicit graph => applyFilter(visible(startTraversal), filter).getCount.toInt))

  /** The audit fields of the names that the other storages know */
  private def graphField(name: String): String =
    // For example, "startDate" becomes "_createdAt" and "rootId" becomes "relatedId". Any other
    // name passes through unchanged.
    name match {
      case "startDate"            => "_createdAt"
      case "base"                 => "mainAction"
      case "rootId" | "relatedId" => "relatedId"
      case other                  => other
    }

  /**
   * Turns JSON values into plain ones and strips a leading "~" from strings, whether JSON or
   * plain. For example, JsString("~12") gives "12", JsNumber(3) gives 3L, and JsNumber(2.5) gives
   * 2.5 as a Double.
   */
  private def graphValue(value: Any): Any =
    value match {
      case JsString(s) if s.startsWith("~") => s.drop(1)
      case JsString(s)                      => s
      case JsNumber(n)                      => if (n.isValidLong) n.toLong else n.toDouble
      case JsBoolean(b)                     => b
      case s: String if s.startsWith("~")   => s.drop(1)
      case other                            => other
    }

  /** The filter of the audit API, on the fields of the graph */
  private def graphFilter(filter: InputFilter): InputFilter =
    filter match {
      // Basic filters get the renamed field and converted values. And, Or and Not filters are
      // rebuilt recursively, and any other filter is kept as it is.
      case f: BasicFilter => f.copy(fieldName = graphField(f.fieldName), predicate = f.predicate.mapValue[Any](graphValue))
      case f: AndFilter   => f.copy(inputFilters = f.inputFilters.map(graphFilter))
      case f: OrFilter    => f.copy(inputFilters = f.inputFilters.map(graphFilter))
      case NotFilter(f)   => NotFilter(graphFilter(f))
      case other          => other
    }

  private def applyFilter(traversal: Traversal.V[Audit], filter: InputFilter)(implicit authContext: AuthContext): Traversal.V[Audit] =
    // Runs the converted filter with empty PublicProperties and the audit traversal's type, then
    // casts the result back to an audit traversal.
    graphFilter(filter)(PublicProperties.empty, ru.typeOf[Traversal.V[Audit]], traversal, authContext).asInstanceOf[Traversal.V[Audit]]
}
