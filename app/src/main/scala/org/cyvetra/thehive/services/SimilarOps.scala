/*
 * Finds alerts or cases that share observables with the alerts or cases in a vertex traversal, and
 * builds statistics or counts about them. SimilarESOpsDef uses two Elasticsearch queries. The
 * first collects the data values and attachment ids of the source entities' observables. The
 * second finds other entities' observables that match them, bucketed by relatedId. Its JSON
 * buckets are turned into light results, per-entity stats or capped counts, and any failure gives
 * an empty or zero result. SimilarOpsDef does the same work with plain graph traversals, starting
 * from a similarity traversal that a subclass supplies.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Entity, UMapping}
import org.cyvetra.scalligraph.query.{AndFilter, BasicFilter, ElasticsearchQueryContext, OrFilter, PublicProperties}
import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal}
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.models._
import play.api.libs.json._

import java.util.{Map => JMap}
import scala.util.{Failure, Success, Try}

/**
 * The self-type means this trait can only be mixed into TheHiveOps, so the code below can use that
 * trait's members.
 */
trait SimilarOps { this: TheHiveOps =>

  /**
   * The ids of the wrapped traversal are the source entities. Similarity is matched on observable
   * data or attachmentId through the index, and observables flagged ignoreSimilarity are left out
   * on both sides.
   */
  abstract class SimilarESOpsDef[T <: Product](traversal: Traversal.V[T]) {

    /**
     * Returns the observables of entityId that share data or an attachment with the source
     * entities' observables. The first query reads at most observableLimitToCountSimilar source
     * observables, and the second returns at most observableLimitByEntityToDisplay matches.
     */
    def similarObservablesBetweenAlertOrCase(
        observableSrv: ObservableSrv,
        entityId: EntityId,
        observableLimitToCountSimilar: Long,
        observableLimitByEntityToDisplay: Long
    )(
        implicit authContext: AuthContext
    ): Seq[RichObservable] = {
      implicit val graph: Graph = traversal.graph
      // Runs the wrapped traversal and gathers all its ids into one list, so the source entities
      // are fixed before any query runs.
      val entityIds             = traversal._id.fold.head

      // Observables of the given entity that share data or attachment with the observables of this traversal
      def findSimilar(queryContext: ElasticsearchQueryContext, data: Seq[String], attachmentIds: Seq[String])(
          implicit authContext: AuthContext,
          graph: Graph
      ): Try[Traversal.V[Observable]] = {
        // Keeps only the target entity's visible, non-ignored observables that match on either
        // data or attachment id, so one shared field is enough.
        val filter = AndFilter(
          List(
            BasicFilter("relatedId", P.eq(entityId.value), assertScalar = false),
            observableSrv.visibleFilter,
            BasicFilter("ignoreSimilarity", P.eq(false), assertScalar = false),
            OrFilter(
              List(
                BasicFilter("data", P.within(data: _*), assertScalar = false),
                BasicFilter("attachmentId", P.within(attachmentIds: _*), assertScalar = false)
              )
            )
          )
        )
        // Of the query result pair, only the traversal is kept and cast back to observables.
        queryContext
          .executeQuery(
            ElasticsearchUtils.esQuery[Observable, Observable](filter, _.v[Observable].cast, Some(observableLimitByEntityToDisplay)),
            ElasticsearchUtils.observablePublicProperties,
            graph,
            authContext
          )
          .map[Traversal.V[Observable]] { case (traversalResult, _) => traversalResult.cast }
      }

      // The steps run in order over Try, so a failure to open the query context or to read source
      // observables skips the remaining steps.
      val similarObservables = for {
        queryContext          <- ElasticsearchQueryContext(graph)
        (data, attachmentIds) <- getEntityDataObservables(queryContext, observableSrv, entityIds, observableLimitToCountSimilar)
        observableTraversal   <- findSimilar(queryContext, data, attachmentIds)
      } yield observableTraversal

      // Any failure is swallowed and the caller gets an empty list, not an error.
      similarObservables match {
        case Success(observableTraversal) => observableTraversal.richObservable.toSeq
        case Failure(_)                   => Seq.empty
      }
    }

    /**
     * Lists cases that share observables with the source entities, each with stats and values
     * grouped by data type. Aggregation buckets whose case is not visible or fails maybeCaseFilter
     * are dropped, because the Option from headOption is flattened away.
     */
    def similarCasesLight(
        observableLimitToCountSimilar: Long,
        alertOrCaseLimitToCountSimilar: Long,
        observableLimitByDataTypeToDisplay: Long,
        caseSrv: CaseSrv,
        observableSrv: ObservableSrv,
        maybeCaseFilter: Option[Traversal.V[Case] => Traversal.V[Case]],
        maybeEntityRenderer: Option[Traversal.V[Case] => Traversal[JsObject, JMap[String, Any], Converter[JsObject, JMap[String, Any]]]]
    )(
        implicit authContext: AuthContext
    ): Traversal[LightSimilarCase, Any, Converter[LightSimilarCase, Any]] = {
      implicit val graph: Graph = traversal.graph
      val entityIds             = traversal._id.fold.head
      findSimilarAlertsOrCases(
        observableSrv,
        entityIds,
        observableLimitToCountSimilar,
        alertOrCaseLimitToCountSimilar,
        observableLimitByDataTypeToDisplay,
        (jsValue, getAttachmentsForEntityId) =>
          traversal
            .inject(
              jsValue
                .as[Seq[JsObject]]
                .flatMap { jsObject =>
                  // Each aggregation bucket's _key is a relatedId. A missing or non-string key
                  // throws, and because convert runs inside Try.map in findSimilarAlertsOrCases,
                  // this turns the whole result into an empty traversal.
                  val relatedId = EntityId((jsObject \ "_key").as[String])
                  // Built as a function so that each id gets a fresh case traversal, with the
                  // optional caller filter applied on top of it.
                  val caseFilter: EntityId => Traversal.V[Case] =
                    caseId => maybeCaseFilter.fold(caseSrv.get(caseId))(_.apply(caseSrv.get(caseId)))

                  // Without a renderer, extraData is an empty JSON object. With one, the renderer
                  // supplies it. In both cases the visibility check comes after the caller's
                  // filter.
                  maybeEntityRenderer
                    .fold(
                      caseFilter(relatedId).visible.headOption().map(f => f -> Json.obj())
                    )(entityRenderer => caseFilter(relatedId).visible.caseWithCustomRenderer(entityRenderer).headOption())
                    .map {
                      case (entity, extraData) =>
                        val (stats, observablesByDataType) =
                          // The attachment lookup runs for this case only, so attachment names
                          // come from the case's own observables.
                          buildSimilarStats(observableSrv, entity._id, jsObject, getAttachmentsForEntityId(entity._id))
                        // The case is wrapped from its bare vertex with an empty set, not loaded
                        // through richCase.
                        LightSimilarCase(RichCase(entity, Set.empty), extraData, stats, observablesByDataType)
                    }
                }
            )
            .cast[Traversal.Unk, Any]
      ).cast[LightSimilarCase, Any]
    }

    /**
     * Alert version of similarCasesLight. Only alerts whose caseId is empty and that are visible
     * are kept, and the caller's filter narrows them further.
     */
    def similarAlertsLight(
        observableLimitToCountSimilar: Long,
        alertOrCaseLimitToCountSimilar: Long,
        observableLimitByDataTypeToDisplay: Long,
        alertSrv: AlertSrv,
        observableSrv: ObservableSrv,
        maybeAlertFilter: Option[Traversal.V[Alert] => Traversal.V[Alert]],
        maybeEntityRenderer: Option[Traversal.V[Alert] => Traversal[JsObject, JMap[String, Any], Converter[JsObject, JMap[String, Any]]]]
    )(
        implicit authContext: AuthContext
    ): Traversal[LightSimilarAlert, Any, Converter[LightSimilarAlert, Any]] = {
      implicit val graph: Graph = traversal.graph
      val entityIds             = traversal._id.fold.head
      findSimilarAlertsOrCases(
        observableSrv,
        entityIds,
        observableLimitToCountSimilar,
        alertOrCaseLimitToCountSimilar,
        observableLimitByDataTypeToDisplay,
        (jsValue, getAttachmentsForEntityId) =>
          traversal
            .inject(
              jsValue
                .as[Seq[JsObject]]
                .flatMap { jsObject =>
                  val relatedId = EntityId((jsObject \ "_key").as[String])
                  // An alert with a non-empty caseId has been linked to a case and is excluded
                  // here.
                  val unlinkedVisibleAlerts: EntityId => Traversal.V[Alert] =
                    alertId =>
                      alertSrv
                        .get(alertId)
                        .hasEq(_.caseId, EntityId.empty)
                        .visible
                  val alertFilter: EntityId => Traversal.V[Alert] =
                    // The caller's filter receives the already restricted traversal, so it can
                    // narrow the alerts but never widen them.
                    alertId => maybeAlertFilter.fold(unlinkedVisibleAlerts(alertId))(_.apply(unlinkedVisibleAlerts(alertId)))

                  maybeEntityRenderer
                    .fold(
                      alertFilter(relatedId).headOption().map(f => f -> Json.obj())
                    )(entityRenderer => alertFilter(relatedId).alertWithCustomRenderer(entityRenderer).headOption())
                    .map {
                      case (entity, extraData) =>
                        val (stats, observablesByDataType) =
                          buildSimilarStats(observableSrv, entity._id, jsObject, getAttachmentsForEntityId(entity._id))
                        // The RichAlert is assembled from the bare vertex with fixed arguments,
                        // not loaded through richAlert.
                        LightSimilarAlert(RichAlert(entity, None, None, -1), extraData, stats, observablesByDataType)
                    }
                }
            )
            .cast[Traversal.Unk, Any]
      ).cast[LightSimilarAlert, Any]
    }

    /**
     * Counts the similar cases that are visible and pass the optional filter. It returns
     * -similarCountLimit when there are more than the limit, for example -10 when at least 11
     * match with a limit of 10.
     */
    def similarCaseLightCount(
        observableLimitToCountSimilar: Long,
        alertOrCaseLimitToCountSimilar: Long,
        similarCountLimit: Long,
        caseSrv: CaseSrv,
        observableSrv: ObservableSrv,
        maybeCaseFilter: Option[Traversal.V[Case] => Traversal.V[Case]]
    )(
        implicit authContext: AuthContext
    ): Long = {
      implicit val graph: Graph = traversal.graph
      similarCaseOrAlertLightCount(
        observableSrv,
        observableLimitToCountSimilar,
        alertOrCaseLimitToCountSimilar,
        similarCountLimit,
        { caseId =>
          // This runs once per aggregation bucket and only asks whether the case survives the
          // filter and visibility check.
          val caseFilter = maybeCaseFilter.fold(caseSrv.get(caseId))(_.apply(caseSrv.get(caseId)))
          caseFilter.visible.exists()
        }
      )
    }

    /**
     * Alert counterpart of similarCaseLightCount. A bucket counts only if its alert is unlinked,
     * visible and passes maybeAlertFilter.
     */
    def similarAlertLightCount(
        observableLimitToCountSimilar: Long,
        alertOrCaseLimitToCountSimilar: Long,
        similarCountLimit: Long,
        alertSrv: AlertSrv,
        observableSrv: ObservableSrv,
        maybeAlertFilter: Option[Traversal.V[Alert] => Traversal.V[Alert]]
    )(
        implicit authContext: AuthContext
    ): Long = {
      implicit val graph: Graph = traversal.graph
      similarCaseOrAlertLightCount(
        observableSrv,
        observableLimitToCountSimilar,
        alertOrCaseLimitToCountSimilar,
        similarCountLimit,
        { alertId =>
          // This is the same unlinked-and-visible restriction used by similarAlertsLight, so light
          // lists and light counts agree on which alerts qualify.
          val unlinkedVisibleAlerts: EntityId => Traversal.V[Alert] =
            id =>
              alertSrv
                .get(id)
                .hasEq(_.caseId, EntityId.empty)
                .visible

          maybeAlertFilter
            .fold(unlinkedVisibleAlerts(alertId))(_.apply(unlinkedVisibleAlerts(alertId)))
            .exists()
        }
      )
    }

    /**
     * Reads up to observableLimitToCountSimilar visible, non-ignored observables of the given
     * entities and splits them into data values and attachment ids. An observable with both fields
     * adds to both lists, and one with neither adds nothing.
     */
    private def getEntityDataObservables(
        queryContext: ElasticsearchQueryContext,
        observableSrv: ObservableSrv,
        entityIds: Seq[EntityId],
        observableLimitToCountSimilar: Long
    )(
        implicit authContext: AuthContext,
        graph: Graph
    ): Try[(Seq[String], Seq[String])] = {
      val filter = AndFilter(
        List(
          BasicFilter("relatedId", P.within(entityIds.map(_.value).toArray: _*), assertScalar = false),
          observableSrv.visibleFilter,
          BasicFilter("ignoreSimilarity", P.eq(false), assertScalar = false)
        )
      )
      // Each index hit becomes a pair of optional data and attachmentId values read from the
      // vertex properties.
      val data =
        queryContext
          .executeQuery(
            ElasticsearchUtils.esQuery[Observable, String](
              filter,
              _.domainMap(v =>
                UMapping.string.optional.getProperty(v, "data") -> UMapping.string.optional.getProperty(v, "attachmentId")
              ).cast,
              Some(observableLimitToCountSimilar)
            ),
            PublicProperties.empty,
            graph,
            authContext
          )
          .map { case (resultTraversal, _) => resultTraversal.cast[(Option[String], Option[String]), Any].toSeq }
      // Example: the pairs (Some(a),None), (None,Some(x)) and (Some(b),Some(y)) give (Seq(a,b),
      // Seq(x,y)).
      data.map(f => f.collect { case (Some(v), _) => v } -> f.collect { case (_, Some(v)) => v })
    }

    /**
     * Returns the attachments of the entity's visible observables whose attachment id is in the
     * list. The observable limit is applied before the attachments are reached, so at most
     * observableLimitToCountSimilar observables are looked at.
     */
    private def findSimilarAttachmentsByEntityId(
        observableSrv: ObservableSrv,
        entityId: EntityId,
        attachmentIds: Seq[String],
        observableLimitToCountSimilar: Long
    )(
        implicit authContext: AuthContext,
        graph: Graph
    ): Seq[Attachment with Entity] =
      observableSrv
        .startTraversal
        .has(_.attachmentId, P.within(attachmentIds: _*))
        .has(_.relatedId, P.eq(entityId))
        .visible
        .limit(observableLimitToCountSimilar)
        .attachments
        .toSeq

    /**
     * Buckets the matching observables of other entities by relatedId, with at most
     * alertOrCaseLimitToCountSimilar buckets, and returns that aggregation's JSON. With onlyCount,
     * only the bucket keys matter, so no sub-aggregations are asked for.
     */
    private def getSimilarAlertsOrCases(
        queryContext: ElasticsearchQueryContext,
        observableSrv: ObservableSrv,
        observableLimitByDataTypeToDisplay: Long,
        alertOrCaseLimitToCountSimilar: Long,
        entityIds: Seq[EntityId],
        data: Seq[String],
        attachmentIds: Seq[String],
        onlyCount: Boolean = false
    )(implicit authContext: AuthContext, graph: Graph): Try[JsValue] = {
      // nbIoc counts IOC observables per entity. mapDataByDataType groups by dataType, and within
      // each type lists up to observableLimitByDataTypeToDisplay data values and attachment ids.
      // buildSimilarStats reads these names back.
      val aggregations =
        if (onlyCount) None
        else
          Some(
            List(
              ElasticsearchUtils
                .esFieldCountAggregation(
                  name = "nbIoc",
                  field = "ioc",
                  filter = Some(BasicFilter("ioc", P.eq(true), assertScalar = false))
                ),
              ElasticsearchUtils.esFieldCountAggregation(
                name = "mapDataByDataType",
                field = "dataType",
                size = None,
                sub = Some(
                  List(
                    ElasticsearchUtils.esFieldCountAggregation(name = "data", field = "data", size = Some(observableLimitByDataTypeToDisplay)),
                    ElasticsearchUtils.esFieldCountAggregation(
                      name = "attachmentId",
                      field = "attachmentId",
                      size = Some(observableLimitByDataTypeToDisplay)
                    )
                  )
                )
              )
            )
          )
      // P.without drops the source entities themselves, so an entity is never reported as similar
      // to itself.
      val filter = AndFilter(
        List(
          BasicFilter("relatedId", P.without(entityIds.map(_.value).toArray: _*), assertScalar = false),
          observableSrv.visibleFilter,
          BasicFilter("ignoreSimilarity", P.eq(false), assertScalar = false),
          OrFilter(
            List(
              BasicFilter("data", P.within(data: _*), assertScalar = false),
              BasicFilter("attachmentId", P.within(attachmentIds: _*), assertScalar = false)
            )
          )
        )
      )
      // One aggregation is requested, so head takes its name and JSON pair. If the list were
      // empty, head would throw inside map, and Try would turn that into a Failure.
      queryContext
        .executeQuery(
          ElasticsearchUtils.esQuery[Observable, Observable](filter, _.cast),
          List(ElasticsearchUtils.esFieldCountAggregation("relatedId", "relatedId", Some(alertOrCaseLimitToCountSimilar), aggregations)),
          ElasticsearchUtils.observablePublicProperties,
          graph
        )
        .map(_.head._2)
    }

    /**
     * Turns one relatedId bucket into SimilarStats plus a map from data type to the shown values.
     * Each shared pair is (similar, total): the similar counts come from the bucket, and the
     * totals come from graph counts of the entity's visible, non-ignored observables.
     */
    private def buildSimilarStats(
        observableSrv: ObservableSrv,
        entityId: EntityId,
        jsObject: JsObject,
        attachments: Seq[Attachment]
    )(implicit authContext: AuthContext, graph: Graph): (SimilarStats, Map[String, Seq[String]]) = {
      val observablesByDataType: Map[String, (Seq[String], Int)] = (jsObject \ "mapDataByDataType")
        .as[Seq[JsObject]]
        .foldLeft[Map[String, (Seq[String], Int)]](Map.empty) { (map, js) =>
          val dataType      = (js \ "_key").as[String]
          // The aggregation JSON has a "_total" pseudo-bucket alongside the real keys. For
          // example, [{_key:att1},{_key:_total,count:3}] gives ids Seq(att1) and a total of 3.
          val attachmentIds = (js \ "attachmentId").as[Seq[JsObject]].map(f => (f \ "_key").as[String]).filterNot(_ == "_total")
          val data: (Seq[String], Int) =
            // A type with attachment buckets is reported by attachment names. An id with no
            // matching attachment becomes an empty string, and a missing _total gives 0.
            if (attachmentIds.nonEmpty) {
              val total = (js \ "attachmentId")
                .as[Seq[JsObject]]
                .find(f => (f \ "_key").as[String] == "_total")
                .map(f => (f \ "count").as[Int])
              attachmentIds.map(id => attachments.find(_.attachmentId == id).map(_.name).getOrElse("")) -> total.getOrElse(0)
            } else
              (js \ "data")
                .as[Seq[JsObject]]
                .foldLeft[(Seq[String], Int)](Seq.empty[String] -> 0) {
                  case ((list, total), js) =>
                    val value = (js \ "_key").as[String]
                    if (value == "_total") list -> (js \ "count").as[Int]
                    else (list :+ value) -> total
                }
          map + (dataType -> data)
        }

      // This is the entity's own observable total, taken from the graph and not from the index
      // result.
      val size        = observableSrv.startTraversal.hasEq(_.relatedId, entityId).visible.hasEq(_.ignoreSimilarity, false).getCount.toInt
      // The per-type totals are summed, so an entity matching on two types with totals 2 and 3 has
      // similarSize 5.
      val similarSize = observablesByDataType.map(_._2._2).sum

      val iocSize =
        observableSrv.startTraversal.hasEq(_.relatedId, entityId).visible.hasEq(_.ignoreSimilarity, false).hasEq(_.ioc, true).getCount.toInt
      // nbIoc is read from its first bucket. An empty or countless aggregation counts as 0 similar
      // IOCs.
      val similarIocSize = (jsObject \ "nbIoc").as[Seq[JsObject]].headOption.flatMap(f => (f \ "count").asOpt[Int]).getOrElse(0)
      // The per-type counts go into the stats, and the per-type value lists are returned next to
      // them.
      SimilarStats(similarSize -> size, similarIocSize -> iocSize, observablesByDataType.map {
        case (dataType, data) => dataType -> data._2
      }) -> observablesByDataType.view.mapValues(_._1).toMap
    }

    /**
     * This is the pipeline shared by the light case and alert lists. convert gets the relatedId
     * buckets and an attachment lookup for one entity. A failure at any step, including inside
     * convert, gives an empty traversal.
     */
    private def findSimilarAlertsOrCases(
        observableSrv: ObservableSrv,
        entityIds: Seq[EntityId],
        observableLimitToCountSimilar: Long,
        alertOrCaseLimitToCountSimilar: Long,
        observableLimitByDataTypeToDisplay: Long,
        convert: (JsValue, EntityId => Seq[Attachment]) => Traversal[Traversal.Unk, Any, Converter[Traversal.Unk, Any]]
    )(
        implicit authContext: AuthContext,
        graph: Graph
    ): Traversal[Traversal.Unk, Any, Converter[Traversal.Unk, Any]] = {

      // The attachment ids come from the source entities' observables, so only attachments shared
      // with them are looked up.
      def getAttachmentsForEntityId(entityId: EntityId, attachmentIds: Seq[String]): Seq[Attachment] =
        findSimilarAttachmentsByEntityId(observableSrv, entityId, attachmentIds, observableLimitToCountSimilar)

      val traversalTry = ElasticsearchQueryContext(graph).flatMap { queryContext =>
        for {
          (data, attachmentIds) <- getEntityDataObservables(queryContext, observableSrv, entityIds, observableLimitToCountSimilar)
          similarResult <-
            getSimilarAlertsOrCases(
              queryContext,
              observableSrv,
              observableLimitByDataTypeToDisplay,
              alertOrCaseLimitToCountSimilar,
              entityIds,
              data,
              attachmentIds
            ).map(convert(_, entityId => getAttachmentsForEntityId(entityId, attachmentIds)))
        } yield similarResult
      }

      // An error gives an empty traversal instead of being raised.
      traversalTry.getOrElse(graph.empty.cast[Traversal.Unk, Any])
    }

    /**
     * Counts the buckets that pass relevant, up to similarCountLimit. Because the view is lazy,
     * relevant runs only until similarCountLimit + 1 matches are found. With a limit of 10, 11
     * matches give -10 and 7 give 7.
     */
    private def similarCaseOrAlertLightCount(
        observableSrv: ObservableSrv,
        observableLimitToCountSimilar: Long,
        alertOrCaseLimitToCountSimilar: Long,
        similarCountLimit: Long,
        relevant: EntityId => Boolean
    )(implicit authContext: AuthContext, graph: Graph): Long = {
      val entityIds = traversal._id.fold.head
      countSimilarAlertOrCase(
        observableSrv,
        entityIds,
        observableLimitToCountSimilar,
        alertOrCaseLimitToCountSimilar,
        { jsValue =>
          val total = jsValue
            .as[Seq[JsObject]]
            .view
            .filter(f => relevant(EntityId((f \ "_key").as[String])))
            .take(similarCountLimit.toInt + 1)
            .size
          if (total > similarCountLimit)
            -similarCountLimit
          else
            total
        }
      )
    }

    /**
     * Runs the same two queries as the light lists with onlyCount set, then applies convert to the
     * bucket JSON. Any failure gives 0.
     */
    private def countSimilarAlertOrCase(
        observableSrv: ObservableSrv,
        entityIds: Seq[EntityId],
        observableLimitToCountSimilar: Long,
        alertOrCaseLimitToCountSimilar: Long,
        convert: JsValue => Long
    )(
        implicit authContext: AuthContext,
        graph: Graph
    ): Long = {
      val countTry = for {
        queryContext          <- ElasticsearchQueryContext(graph)
        (data, attachmentIds) <- getEntityDataObservables(queryContext, observableSrv, entityIds, observableLimitToCountSimilar)
        count <-
          getSimilarAlertsOrCases(
            queryContext,
            observableSrv,
            observableLimitToCountSimilar,
            alertOrCaseLimitToCountSimilar,
            entityIds,
            data,
            attachmentIds,
            onlyCount = true
          ).map(convert)
      } yield count

      countTry.getOrElse(0)
    }

  }

  /*************************************/

  abstract class SimilarOpsDef[T <: Product](traversal: Traversal.V[T]) {

    /**
     * similarCases starts from this traversal of the subclass's similar observables.
     */
    protected def filteredSimilar(implicit authContext: AuthContext): Traversal.V[Observable]

    /**
     * Groups the similar observables by relatedId and builds a RichSimilarCase for each case that
     * is visible, with counts of its IOCs, its observables and its data types.
     */
    def similarCases(
        caseSrv: CaseSrv,
        observableSrv: ObservableSrv,
        caseFilter: Option[Traversal.V[Case] => Traversal.V[Case]],
        entityRenderer: Option[Traversal.V[Case] => Traversal[JsObject, JMap[String, Any], Converter[JsObject, JMap[String, Any]]]]
    )(implicit authContext: AuthContext): Traversal[RichSimilarCase, Any, Converter[RichSimilarCase, Any]] = {
      implicit val graph: Graph = traversal.graph

      // Get similar observables
      val similarObs: Traversal.V[Observable] = filteredSimilar

      // Without a filter, only observables with an incoming ShareObservable edge are kept. With
      // one, an observable is kept when its case passes the filter.
      val casesWithStats: Seq[RichSimilarCase] = caseFilter // apply filter
        .fold(similarObs.filter(_.inE[ShareObservable]))(cf => similarObs.filter(o => cf(o.case_)))
        .visible
        .group(
          _.byValue(_.relatedId), // group by case id
          _.by(_.richObservable.fold)
        ) // and get observables
        .unfold
        .toSeq
        .flatMap {
          // obs holds the rich observables shared with this case. Their count and IOC count are
          // compared with the case's own totals below.
          case (caseId, obs) =>
            entityRenderer
              .fold(caseSrv.get(caseId).visible.richCase.headOption().map(f => f -> Json.obj()))(e =>
                caseSrv.get(caseId).visible.richCaseWithCustomRenderer(e).headOption()
              )
              .map {
                case (richCase, extraData) =>
                  val iocCount =
                    // These totals count the case's visible observables that are not marked
                    // ignoreSimilarity.
                    observableSrv.startTraversal.hasEq(_.relatedId, caseId).visible.hasEq(_.ignoreSimilarity, false).hasEq(_.ioc, true).getCount
                  val obsCount        = observableSrv.startTraversal.hasEq(_.relatedId, caseId).visible.hasEq(_.ignoreSimilarity, false).getCount
                  val similarIocCount = obs.count(_.ioc)
                  val dataTypeCount   = obs.groupBy(_.dataType).view.mapValues(_.size).toMap

                  RichSimilarCase(
                    richCase,
                    extraData,
                    SimilarStats(obs.size -> obsCount.toInt, similarIocCount -> iocCount.toInt, dataTypeCount),
                    obs
                  )
              }
        }
      // The results are computed here and then injected, so the returned traversal only replays
      // this list.
      traversal.inject(casesWithStats).cast[RichSimilarCase, Any]
    }

    /**
     * Graph version of similarAlertsLight. It starts from the source alerts' observables and keeps
     * the similar ones whose alert is unlinked, visible and passes the caller's filter. The source
     * alerts are then excluded.
     */
    def similarAlerts(
        alertSrv: AlertSrv,
        observableSrv: ObservableSrv,
        maybeAlertFilter: Option[Traversal.V[Alert] => Traversal.V[Alert]],
        entityRenderer: Option[Traversal.V[Alert] => Traversal[JsObject, JMap[String, Any], Converter[JsObject, JMap[String, Any]]]]
    )(implicit authContext: AuthContext): Traversal[RichSimilarAlert, Any, Converter[RichSimilarAlert, Any]] = {
      implicit val graph: Graph = traversal.graph

      // Filter that keeps only alerts that have not been converted into case and visible for the organisation
      val unlinkedVisibleAlerts: Traversal.V[Alert] => Traversal.V[Alert] = t => t.hasEq(_.caseId, EntityId.empty).visible
      val alertFilter: Traversal.V[Alert] => Traversal.V[Alert] =
        // andThen applies the caller's filter after the unlinked-and-visible restriction.
        maybeAlertFilter.fold(unlinkedVisibleAlerts)(f => unlinkedVisibleAlerts.andThen(f))

      val alertIds = traversal._id.fold.head
      val alertsWithStats: Seq[RichSimilarAlert] = observableSrv
        .startTraversal
        .has(_.relatedId, P.within(alertIds: _*))
        .filteredSimilar
        .filter(obs => alertFilter(obs.alert)) // apply filter
        .has(_.relatedId, P.without(alertIds: _*)) // don't include original alert
        .group(
          _.byValue(_.relatedId), // group by alert id
          _.by(_.richObservable.fold)
        ) // and get observables
        .unfold
        .toSeq
        .flatMap {
          // Alerts that are not visible, or that the renderer yields nothing for, drop out through
          // the flattened Option.
          case (alertId, obs) =>
            entityRenderer
              .fold(alertSrv.get(alertId).visible.richAlert.headOption().map(f => f -> Json.obj()))(e =>
                alertSrv.get(alertId).visible.richAlertWithCustomRenderer(e).headOption()
              )
              .map {
                case (richAlert, extraData) =>
                  // These totals count all of the alert's observables not marked ignoreSimilarity,
                  // with no visibility step.
                  val iocCount        = observableSrv.startTraversal.hasEq(_.relatedId, alertId).hasEq(_.ignoreSimilarity, false).hasEq(_.ioc, true).getCount
                  val obsCount        = observableSrv.startTraversal.hasEq(_.relatedId, alertId).hasEq(_.ignoreSimilarity, false).getCount
                  val similarIocCount = obs.count(_.ioc)
                  val dataTypeCount   = obs.groupBy(_.dataType).view.mapValues(_.size).toMap

                  RichSimilarAlert(
                    richAlert,
                    extraData,
                    SimilarStats(obs.size -> obsCount.toInt, similarIocCount -> iocCount.toInt, dataTypeCount),
                    obs
                  )
              }
        }

      traversal.inject(alertsWithStats).cast[RichSimilarAlert, Any]
    }

    /**
     * Counts the distinct visible cases reached from at most observableLimit source observables
     * through their similar observables. The cases are capped at caseLimit before the optional
     * filter, and the count stops at limit + 1 so that a result over limit comes back as -limit.
     */
    def similarCaseCount(
        limit: Long,
        observableLimit: Long,
        caseLimit: Long,
        caseFilter: Option[Traversal.V[Case] => Traversal.V[Case]]
    )(implicit authContext: AuthContext): Long = {
      val ids = traversal._id.fold.head
      val count =
        traversal
          .graph
          .V[Observable]()
          .has(_.relatedId, P.within(ids: _*))
          .limit(observableLimit)
          .filteredSimilar
          .visible
          .dedup
          .case_
          .visible
          .dedup
          .limit(caseLimit)
          .merge(caseFilter)(_.filter(_))
          .limit(limit + 1)
          .getCount
      // For example, with limit 5, a count of 6 returns -5 and a count of 4 returns 4.
      val hasMore = count > limit
      if (hasMore) -limit else count
    }

    /**
     * Alert counterpart of similarCaseCount. It keeps similar observables of unlinked alerts other
     * than the source ones, then counts the distinct visible alerts with the same caps and the
     * same negative result when there are more.
     */
    def similarAlertCount(
        limit: Long,
        observableLimit: Long,
        alertLimit: Long,
        maybeAlertFilter: Option[Traversal.V[Alert] => Traversal.V[Alert]]
    )(implicit authContext: AuthContext): Long = {

      // Filter that keeps only alerts that have not been converted into case
      val unlinkedAlerts: Traversal.V[Alert] => Traversal.V[Alert] = t => t.hasEq(_.caseId, EntityId.empty)

      val ids = traversal._id.fold.head
      // The observable limit is applied before the similarity step, so only the first
      // observableLimit source observables are used.
      val count = traversal
        .graph
        .V[Observable]()
        .has(_.relatedId, P.within(ids: _*))
        .limit(observableLimit)
        .filteredSimilar
        .filter(obs => unlinkedAlerts(obs.alert))
        .has(_.relatedId, P.without(ids: _*))
        .alert
        .visible
        .dedup
        .limit(alertLimit)
        .merge(maybeAlertFilter)(_.filter(_))
        .limit(limit + 1)
        .getCount
      val hasMore = count > limit
      if (hasMore) -limit else count
    }
  }
}
