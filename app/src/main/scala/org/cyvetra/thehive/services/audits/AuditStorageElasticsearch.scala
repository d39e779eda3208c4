/*
 * Keeps audit records in an Elasticsearch index and serves audit lookups from it. store turns each
 * pending audit into an ElasticsearchAudit document and hands the batch to storeEsAudits for one
 * bulk index call. The find, list and count methods build ESQuery trees, AND them with
 * visibilityFilter, and run them through auditRequest or countRequest. Those two block on the
 * client for at most the configured request timeout. buildESQuery translates the generic
 * InputFilter tree into Elasticsearch queries, renaming API field names to the stored ones on the
 * way.
 */
package org.cyvetra.thehive.services.audits

import cats.implicits._
import kamon.Kamon
import org.apache.commons.lang3.StringUtils
import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.cyvetra.elasticsearch.client.{ESClient, ESQuery, TrampolineExecutionContext}
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.{AuthContext, Scope}
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.scalligraph.services.PredicateOps
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.models.Access
import org.cyvetra.thehive.services.audits.AuditSrv.Summary
import play.api.Logger
import play.api.libs.json._

import java.util.{Date, UUID}
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

class AuditStorageElasticsearch(
    val esClient: ESClient,
    elasticsearchAuditConfig: ElasticsearchAuditConfig,
    currentOrganisationId: AuthContext => EntityId
) extends AuditStorage
    with PredicateOps {

  import ElasticsearchAudit._

  override val name: String             = "elasticsearch"
  override val isFullyIndexed: Boolean  = true
  private val logger: Logger            = Logger(getClass)
  /**
   * Every read, write and refresh uses the configured index name with "-1" appended; for example
   * "audit" becomes "audit-1".
   */
  val indexName: String                 = elasticsearchAuditConfig.indexName + "-1"
  private val requestTimeout            = elasticsearchAuditConfig.requestTimeout
  override def close(): Unit            = esClient.close()
  /**
   * Blocks until the refresh completes; if the request timeout elapses first, Await throws.
   */
  override def refresh(): Unit          = Await.result(esClient.refresh(indexName), requestTimeout)

  override def store(audits: Seq[PendingAudit], summary: Summary)(implicit authContext: AuthContext): Try[Seq[AuditWithContext]] =
    // An empty batch makes no Elasticsearch call at all.
    if (audits.isEmpty) Success(Nil)
    else {
      // Converts the nested Summary map into a JSON object of objects with numeric leaves. It is
      // attached below only to audits whose mainAction is true.
      val jsonSummary = JsObject(summary.view.mapValues(m => JsObject(m.view.mapValues(n => JsNumber(n)).toMap)).toMap)
      // Each document gets a fresh random UUID here. That UUID is both the Elasticsearch document
      // id and the id of the returned audit entity.
      val esAudits = audits.map { pendingAudit =>
        val audit              = pendingAudit.audit
        val (rootId, rootType) = pendingAudit.root
        logger.debug(s"Store audit entity: $audit")
        // The trace id is recorded only when a Kamon span is active, so audits written outside a
        // traced request carry None.
        val kamonTraceId =
          if (Kamon.currentSpan().isEmpty) None
          else Some(Kamon.currentSpan().trace.id.string)
        val esAudit = ElasticsearchAudit.fromAudit(
          audit,
          Option.when(audit.mainAction)(jsonSummary),
          pendingAudit.context,
          pendingAudit.`object`,
          rootId,
          rootType,
          pendingAudit.visibility,
          pendingAudit.userId.value,
          kamonTraceId
        )
        (UUID.randomUUID().toString, esAudit, pendingAudit)
      }
      // The returned Future is not awaited, so store reports Success as soon as the documents are
      // built. Indexing errors appear only in the logs written by storeEsAudits.
      storeEsAudits(esAudits.map { case (id, esAudit, _) => id -> esAudit })
      Success(esAudits.map {
        case (id, esAudit, pendingAudit) =>
          // summaryMap parses the stored JSON string back; for a non-main audit the stored "{}"
          // yields an empty map.
          AuditWithContext(esAudit.toAuditEntity(id), pendingAudit, esAudit.summaryMap.getOrElse(Map.empty))
      })
    }

  /**
   * Bulk-indexes (id, document) pairs and only logs failures, leaving the returned Future
   * unchanged. A transport failure logs every document. A response whose "errors" flag is missing
   * or true is inspected item by item, logging only items whose create status is 400 or above
   * other than 409. For example, statuses 201, 409 and 500 log just the 500 item.
   */
  def storeEsAudits(esAudits: Seq[(String, ElasticsearchAudit)]): Future[JsValue] = {
    val documents = esAudits.map { case (id, esAudit) => id -> Json.toJsObject(esAudit) }
    esClient
      .bulkIndex(indexName, documents)
      .andThen {
        case Failure(error) => logger.error(s"Unable to create audit entry in Elasticsearch:\n${documents.mkString("\n")}", error)
        case Success(result) if !(result \ "errors").asOpt[Boolean].contains(false) =>
          (result \ "items")
            .asOpt[Seq[JsObject]]
            .getOrElse(Nil) match {
            // An error response without an items array is logged whole.
            case items if items.isEmpty =>
              logger.error(s"Unable to create audit entry in Elasticsearch, unexpected response: $result")
            case items =>
              // only report failed items, conflicts (409) are ignored
              items
                .filter { e =>
                  (e \ "create" \ "status")
                    .asOpt[Int]
                    .exists(s => s >= 400 && s != 409)
                }
                .foreach(item => logger.error(s"Unable to create audit entry in Elasticsearch: $item"))
          }
        // A response with "errors" false needs no logging.
        case _ =>
      }(TrampolineExecutionContext)
  }

  /**
   * Blocks on the search and decodes each hit as an ElasticsearchAudit. A timeout, a decode error
   * or a hit without _id (where Option.get throws) all become a Failure instead of escaping.
   */
  private def auditRequest(query: ESQuery): Try[Seq[AuditWithContext]] =
    Try(
      Await
        .result(esClient.search(indexName, query), requestTimeout)
        .map(_.as[ElasticsearchAudit])
        .map(esAudit => esAudit.toAuditWithContext(esAudit._id.get, esAudit.summaryMap.getOrElse(Map.empty)))
    )

  /**
   * Uses the same blocking and Try wrapping as auditRequest, but against the count endpoint.
   */
  private def countRequest(query: ESQuery): Try[Int] = Try(Await.result(esClient.count(indexName, query), requestTimeout))

  override def findByIds(ids: Seq[EntityId]): Try[Seq[AuditWithContext]] =
    auditRequest(ESQuery.idsQuery(ids.map(_.value): _*))

  override def findLatest(
      from: Date,
      limit: Int,
      mainAction: Boolean,
      order: Order,
      filter: Option[InputFilter]
  )(implicit authContext: AuthContext): Try[Seq[AuditWithContext]] =
    // The optional filter is converted first, so an unsupported filter fails the call before any
    // search runs. Hits have @timestamp at or after from, are limited to main actions only when
    // mainAction is set, are sorted by @timestamp and are capped at limit.
    for {
      extraFilter <- filter.map(f => buildESQuery(f, None, None)).sequence
      filters = When(List(ESQuery.range("@timestamp", Some(from.getTime), None), visibilityFilter))
        .when(mainAction) {
          _ :+ ESQuery.termQuery("mainAction", JsTrue)
        } ++ extraFilter
      audits <- auditRequest(ESQuery.and(filters: _*).addSort("@timestamp" -> order.toString).withSize(limit))
    } yield audits

  override def findLatestFromCase(
      rootId: EntityId,
      from: Date,
      limit: Int,
      mainAction: Boolean,
      order: Order,
      filter: Option[InputFilter]
  )(implicit authContext: AuthContext): Try[Seq[AuditWithContext]] =
    for {
      extraFilter <- filter.map(f => buildESQuery(f, None, None)).sequence
      // Same query as findLatest plus a rootId term. Any leading EntityIdOrName.prefixChar
      // characters are stripped from the id first.
      filters = When(
        List(
          ESQuery.range("@timestamp", Some(from.getTime), None),
          visibilityFilter,
          ESQuery.termQuery("rootId", StringUtils.stripStart(rootId.value, EntityIdOrName.prefixChar.toString))
        )
      ).when(mainAction) {
        _ :+ ESQuery.termQuery("mainAction", JsTrue)
      } ++ extraFilter
      audits <- auditRequest(ESQuery.and(filters: _*).addSort("@timestamp" -> order.toString).withSize(limit))
    } yield audits

  override def findFromObject(
      objectId: EntityId,
      limit: Int,
      order: Order,
      filter: Option[InputFilter]
  )(implicit authContext: AuthContext): Try[Seq[AuditWithContext]] =
    for {
      extraFilter <- filter.map(f => buildESQuery(f, None, None)).sequence
      // Unlike the other finders there is no time bound or mainAction term. Only visibility, the
      // objectId term (stripped the same way) and the optional filter apply.
      filters = List(
        visibilityFilter,
        ESQuery.termQuery("objectId", StringUtils.stripStart(objectId.value, EntityIdOrName.prefixChar.toString))
      ) ++ extraFilter
      audits <- auditRequest(ESQuery.and(filters: _*).addSort("@timestamp" -> order.toString).withSize(limit))
    } yield audits

  /**
   * Drops one leading "~" from String or JsString predicate values, so eq("~123") becomes
   * eq("123"). Other values pass through unchanged.
   */
  def mapPredicateForEntityId[A](predicate: P[A]): P[A] =
    predicate.mapValue[A] {
      case s: JsString if s.value.startsWith("~") => JsString(s.value.drop(1))
      case s: String if s.startsWith("~")         => s.drop(1)
      case other                                  => other
    }

  /**
   * Recursively turns an InputFilter into an ESQuery and fails on filter types it does not handle.
   * Sort and range are applied only at the top level, because nested And/Or children are built
   * with neither.
   */
  private def buildESQuery(filter: InputFilter, sort: Option[InputSort], range: Option[(Long, Long)]): Try[ESQuery] = {
    // Maps API sort names to stored field names: "_createdAt" and "startDate" sort on
    // "@timestamp", "relatedId" on "rootId", and "base" on "mainAction".
    def renamedField(field: String): String =
      field match {
        case "_createdAt" | "startDate" => "@timestamp"
        case "rootId"                   => "rootId"
        case "relatedId"                => "rootId"
        case "base"                     => "mainAction"
        case other                      => other
      }
    val renamedSort = sort.map(s => InputSort(s.fieldOrder.map { case (field, order) => renamedField(field) -> order }: _*))
    val preparedQuery: Try[ESQuery] = filter match {
      case f: BasicFilter =>
        f.fieldName match {
          // Id-valued fields go through mapPredicateForEntityId, so a leading "~" in the filter
          // value is ignored.
          case "relatedId" => predicateQueryForEntityId("rootId", f.predicate, f.isNegate)
          case field @ ("organisationIds" | "objectId" | "contextId" | "rootId") =>
            predicateQueryForEntityId(field, f.predicate, f.isNegate)
          case "_createdAt" | "startDate" => ESQuery.predicateQuery("@timestamp", f.predicate).map(_.negate(f.isNegate))
          case "base"                     => ESQuery.predicateQuery("mainAction", f.predicate).map(_.negate(f.isNegate))
          case fieldName                  => ESQuery.predicateQuery(fieldName, f.predicate).map(_.negate(f.isNegate))
        }
      case f: AndFilter =>
        // toTry stops at the first child that fails; the negation flag then wraps the combined
        // query.
        f.inputFilters.toTry(buildESQuery(_, None, None)).map(queries => ESQuery.and(queries: _*).negate(f.isNegate))
      case f: OrFilter =>
        f.inputFilters.toTry(buildESQuery(_, None, None)).map(queries => ESQuery.or(queries: _*).negate(f.isNegate))
      case f: IdFilter                    => Success(ESQuery.idsQuery(f.id.value).negate(f.isNegate))
      // A yes/no filter matches everything, or nothing when negated.
      case f: YesNoFilter if !f.isNegate  => Success(ESQuery.matchAll)
      case f: YesNoFilter if f.isNegate   => Success(ESQuery.matchNone)
      case other                          => Failure(new IllegalArgumentException(s"Unsupported filter query: $other (${other.getClass})"))
    }
    preparedQuery.map { query =>
      When(query)
        .merge(renamedSort) { (q, sortValue) =>
          q.addSort(sortValue.fieldOrder.map { case (field, order) => field -> order.toString }: _*)
        }
        .merge(range) {
          case (q, (from, to)) =>
            q.withFrom(from.toInt).withSize((to - from).toInt)
        }
    }
  }

  private def predicateQueryForEntityId(fieldName: String, predicate: P[Any], isNegate: Boolean): Try[ESQuery] =
    ESQuery.predicateQuery(fieldName, mapPredicateForEntityId(predicate)).map(_.negate(isNegate))

  /**
   * Restricts hits to the caller's current organisation and to one of three access rules. The
   * access is organisation or all-external, or it is user access naming the caller in accessUsers,
   * or it is external access. With the TheHive scope any external-access document qualifies;
   * without it the caller must also appear in accessUsers.
   */
  private def visibilityFilter(implicit authContext: AuthContext): ESQuery = {
    val externalAccessFilter =
      if (authContext.scopes.contains(new Scope(Scopes.TheHive)))
        ESQuery.termQuery("access", Access.ExternalAccess.entryName)
      else
        ESQuery.and(
          ESQuery.termQuery("access", Access.ExternalAccess.entryName),
          ESQuery.termQuery("accessUsers", authContext.userId)
        )
    ESQuery.and(
      ESQuery.termQuery("organisationIds", currentOrganisationId(authContext).value),
      ESQuery.or(
        ESQuery.termsQuery("access", List(Access.OrganisationAccess.entryName, Access.AllExternalAccess.entryName)),
        ESQuery.and(
          ESQuery.termQuery("access", Access.UserAccess.entryName),
          ESQuery.termQuery("accessUsers", authContext.userId)
        ),
        externalAccessFilter
      )
    )
  }

  override def list(filter: InputFilter, sort: Option[InputSort], range: Option[org.cyvetra.scalligraph.query.RangeQuery])(implicit
      authContext: AuthContext
  ): Try[Seq[AuditWithContext]] =
    // The converted filter is ANDed with visibilityFilter, so the results stay within what that
    // filter admits.
    for {
      query  <- buildESQuery(filter, sort, range.map(r => r.from -> r.to))
      result <- auditRequest(ESQuery.and(visibilityFilter, query))
    } yield result

  override def count(filter: InputFilter)(implicit authContext: AuthContext): Try[Int] =
    // Counts with the same visibility restriction as list, ignoring sort and range.
    for {
      query  <- buildESQuery(filter, None, None)
      result <- countRequest(ESQuery.and(visibilityFilter, query))
    } yield result
}
