/*
 * Serves the version 1 audit endpoints from three sources. The flow actor is asked, with an
 * optional case id, for the recent flow. The audit storage is queried with API JSON filters that
 * parseFilter and auditFilter translate. StreamSrv stream ids collect the ids of new audits, and
 * two styles read them: long polling, where createStream returns an id and each getStream call
 * rechecks it every 500 ms, and startStream, which returns a Source checked each second. Every
 * audit is rendered through EntityRenderer inside a read-only transaction.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.pekko.actor.{ActorRef, Scheduler}
import org.apache.pekko.pattern.{after, ask}
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.Timeout
import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{filter => json, BadRequestError, EntityId, NotFoundError, RichOptionTry, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.dto.v1.{InputQuerySort, OutputAudit, OutputStreamAudit}
import org.cyvetra.thehive.endpoints.v1.AuditEndpoints
import org.cyvetra.thehive.services.audits.{AuditFlowMessage, AuditSrv, AuditWithContext, FlowId}
import org.cyvetra.thehive.services.{CaseSrv, CustomFieldSrv, OrganisationSrv, StreamSrv, TheHiveOps}
import play.api.libs.json.{JsObject, JsSuccess}

import java.util.Date
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The audits that a user sees: the live flow of the organisation or of a case (FlowActor), the streams of the audits
 * made since they were opened (StreamSrv), and the audits found with a filter of their fields.
 */
class AuditCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    auditSrv: AuditSrv,
    streamSrv: StreamSrv,
    flowActor: => ActorRef,
    caseSrv: CaseSrv,
    entityRenderer: EntityRenderer,
    scheduler: Scheduler,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
)(implicit ec: ExecutionContext)
    extends BaseCtrl
    with TheHiveOps {
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(flow, list, count, get, createStream, getStream, startStream)

  /** How long a poll of a stream waits for an audit */
  private val longPollingDuration = 20.seconds

  /**
   * Needs a graph because the renderer reads it, so each caller wraps it in a read-only
   * transaction.
   */
  private def output(audit: AuditWithContext)(implicit graph: Graph, authContext: AuthContext): OutputStreamAudit =
    OutputStreamAudit(entityRenderer.auditToOutput(audit), audit.summary)

  val flow: AuthCallableAction[(Option[String], Option[Int]), Seq[OutputStreamAudit]] =
    withEndpoint(AuditEndpoints.flow).asyncCallableAuth(10.seconds) { implicit request =>
      implicit val timeout: Timeout = Timeout(10.seconds)
      val (rootId, count) = request.body
      // A rootId that is absent or "any" means the organisation-wide flow: None flips to
      // Success(None). Any other value must be the id of a case visible to the user, or the future
      // fails with the not-found error of getOrFail. The ask then uses the 10-second timeout set
      // above, the same limit as the action.
      Future
        .fromTry(db.roTransaction { implicit graph =>
          rootId.filterNot(_ == "any").map(id => caseSrv.startTraversal.getByIds(EntityId.read(id)).visible._id.getOrFail("Case")).flip
        })
        .flatMap(caseId => flowActor ? FlowId(caseId)(request.authContext))
        .map {
          // The reply is rendered in a second transaction, since the first one has closed. count
          // defaults to 10, so Some(3) keeps only the first three audits of the reply.
          case AuditFlowMessage(audits) => db.roTransaction(implicit graph => audits.take(count.getOrElse(10)).map(output))
          // Any other reply fails the future with a BadRequestError.
          case other                    => throw BadRequestError(s"Unexpected flow $other")
        }
    }

  /** A filter of the API on the fields of the audits, as their storages read it */
  private def auditFilter(filter: json.Filter): Try[InputFilter] = {
    // Works recursively. A Left operand, a Product rather than a filter, is rejected as a bad
    // request.
    def sub(s: Either[Product, json.Filter]): Try[InputFilter] = s.fold(p => Failure(BadRequestError(s"$p is not a filter")), auditFilter)
    filter match {
      // And and Or convert each sub-filter with sub and wrap the converted list in the storage's
      // own AndFilter or OrFilter.
      case json.AndFilter(filters)                   => filters.toTry(sub).map(AndFilter(_))
      case json.OrFilter(filters)                    => filters.toTry(sub).map(OrFilter(_))
      case json.NotFilter(f)                         => sub(f).map(_.negate)
      // Each comparison becomes a BasicFilter with the matching TinkerPop predicate. For example,
      // lt on field f with value v gives BasicFilter(f, P.lt(v)).
      case json.FieldFilter(json.FilterOp.eq, f, v)  => Success(BasicFilter(f, P.eq(v), assertScalar = true))
      case json.FieldFilter(json.FilterOp.ne, f, v)  => Success(BasicFilter(f, P.neq(v), assertScalar = true))
      case json.FieldFilter(json.FilterOp.lt, f, v)  => Success(BasicFilter(f, P.lt(v), assertScalar = true))
      case json.FieldFilter(json.FilterOp.lte, f, v) => Success(BasicFilter(f, P.lte(v), assertScalar = true))
      case json.FieldFilter(json.FilterOp.gt, f, v)  => Success(BasicFilter(f, P.gt(v), assertScalar = true))
      case json.FieldFilter(json.FilterOp.gte, f, v) => Success(BasicFilter(f, P.gte(v), assertScalar = true))
      case json.InFilter(f, values)                  => Success(BasicFilter(f, P.within(values: _*), assertScalar = true))
      // P.between keeps values from `from`, inclusive, up to `to`, exclusive.
      case json.BetweenFilter(f, from, to)           => Success(BasicFilter(f, P.between(from, to), assertScalar = true))
      case json.HasFilter(f)                         => Success(BasicExistenceFilter(f))
      case json.IdFilter(id)                         => Success(IdFilter(id))
      case json.YesFilter                            => Success(YesNoFilter())
      case other                                     => Failure(BadRequestError(s"The filter $other is not supported on audits"))
    }
  }

  private def parseFilter(filter: JsObject): Try[InputFilter] =
    // Only a JsSuccess holding Right is converted. A Left or a JsError becomes a BadRequestError
    // that quotes both the input and the reader's result.
    FilterQuery.filterReader.reads(filter) match {
      case JsSuccess(Right(f), _) => auditFilter(f)
      case other                  => Failure(BadRequestError(s"Invalid filter $filter: $other"))
    }

  val list: AuthCallableAction[(JsObject, Option[Seq[InputQuerySort.FieldDirection]], Option[Int], Option[Int]), Seq[OutputAudit]] =
    withEndpoint(AuditEndpoints.list).authRoTransaction(db) { implicit request => implicit graph =>
      val (filter, sort, from, to) = request.body
      // Asc maps to Order.asc and any other direction to Order.desc; no sort gives None.
      val inputSort = sort.map(s => InputSort(s.map(fd => fd.field -> (if (fd.direction == InputQuerySort.Direction.Asc) Order.asc else Order.desc)): _*))
      // A range exists only when from is given. Without to it spans ten items, so from 20 gives 20
      // to 30.
      val range     = from.map(f => new RangeQuery(f.toLong, to.fold(f + 10L)(_.toLong), false)((t, _) => t))
      // A filter error or a storage error becomes the failure; otherwise each audit is rendered.
      parseFilter(filter).flatMap(auditSrv.auditStorage.list(_, inputSort, range)).map(_.map(audit => entityRenderer.auditToOutput(audit)))
    }

  val count: AuthCallableAction[JsObject, Int] =
    withEndpoint(AuditEndpoints.count).auth(implicit request => parseFilter(request.body).flatMap(auditSrv.auditStorage.count))

  val get: AuthCallableAction[EntityId, OutputAudit] =
    withEndpoint(AuditEndpoints.get).authRoTransaction(db) { implicit request => implicit graph =>
      // An audit that exists but is not visible to the current organisation and user gets the same
      // NotFoundError as a missing one.
      auditSrv
        .auditStorage
        .findByIds(Seq(request.body))
        .flatMap(_.find(_.isVisible(organisationSrv.currentId, request.userId)).fold[Try[OutputAudit]](Failure(NotFoundError(s"Audit ${request.body} not found")))(a => Success(entityRenderer.auditToOutput(a))))
    }

  val createStream: AuthCallableAction[Unit, String] =
    withEndpoint(AuditEndpoints.createStreamLongPolling).authRoTransaction(db) { implicit request => implicit graph =>
      Success(streamSrv.create(organisationSrv.currentId))
    }

  /** The audits that came to the stream since it was last read (the storage is not read while none came) */
  private def newAudits(streamId: String): Try[Seq[AuditWithContext]] = {
    val ids = streamSrv.get(streamId)
    // The ids come from StreamSrv, and the audits themselves from the storage.
    if (ids.isEmpty) Success(Nil) else auditSrv.auditStorage.findByIds(ids)
  }

  /** The audits of the stream, once there is one or after the polling duration */
  private def poll(streamId: String, until: Long)(implicit authContext: AuthContext): Future[Seq[OutputStreamAudit]] = {
    val audits = newAudits(streamId).get
    // The poll ends when audits are found or the deadline has passed; at the deadline with none,
    // the result is empty. Otherwise the scheduler reruns poll after 500 ms with the same
    // deadline, so a 20-second wait makes about 40 checks.
    if (audits.nonEmpty || System.currentTimeMillis() > until) Future.successful(db.roTransaction(implicit graph => audits.map(output)))
    else after(500.millis, scheduler)(poll(streamId, until))
  }

  val getStream: AuthCallableAction[String, Seq[OutputStreamAudit]] =
    withEndpoint(AuditEndpoints.getStreamLongPolling).asyncCallableAuth(longPollingDuration + 10.seconds) { implicit request =>
      // The deadline is fixed once per request: now plus 20000 ms.
      poll(request.body, System.currentTimeMillis() + longPollingDuration.toMillis)
    }

  /** The audits since the last event (Last-Event-ID), then those of a new stream as they come */
  val startStream: AuthCallableAction[Option[Date], Source[OutputStreamAudit, _]] =
    withEndpoint(AuditEndpoints.startStream).authRoTransaction(db) { implicit request => implicit graph =>
      val streamId = streamSrv.create(organisationSrv.currentId)
      // Without a Last-Event-ID date nothing is replayed. With one, at most 100 main-action audits
      // after that date are replayed, oldest first.
      request.body.fold[Try[Seq[AuditWithContext]]](Success(Nil))(from => auditSrv.auditStorage.findLatest(from, 100, mainAction = true, Order.asc)).map { missed =>
        // The ticks start after one second and check the new stream each second. Each audit gets
        // its own read-only transaction as it passes.
        Source(missed)
          .concat(Source.tick(1.second, 1.second, ()).mapConcat(_ => newAudits(streamId).get))
          .map(audit => db.roTransaction(implicit graph => output(audit)))
      }
    }
}
