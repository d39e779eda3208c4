package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers.{Entrypoint, FieldsParser}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.Query
import play.api.libs.json.{JsObject, JsValue, Json}
import play.api.mvc.{Action, AnyContent, Results}

/**
 * The charts of the dashboards: the entities of `query` (steps of the query API) aggregated in
 * one way each (see QueryAggregator), the sub-aggregations of each group in `aggs` (a count by
 * default). The dates are grouped by `interval` (`1d` by default) of `dateField` (`_createdAt`).
 */
class ChartCtrl(entrypoint: Entrypoint, db: Database, queryExecutor: TheHiveQueryExecutor) {
  private val aggregator = new QueryAggregator(queryExecutor)

  /** Entities by periods of a date */
  def timeChart: Action[AnyContent] = chart("time chart")(body => Seq(timeAggregation(body, aggs(body))))

  /** Entities by values of `field`, the `size` most frequent (in `order`) */
  def categoryChart: Action[AnyContent] = chart("category chart")(body => Seq(fieldAggregation(body)))

  /** Entities by periods of a date, then by values of `field` */
  def timeCategoryChart: Action[AnyContent] = chart("time category chart")(body => Seq(timeAggregation(body, Seq(fieldAggregation(body)))))

  /** The number of entities of each serie: `series: [{"name": "open", "filter": {...}}]` */
  def queryChart: Action[AnyContent] =
    chart("query chart") { body =>
      (body \ "series").as[Seq[JsObject]].map { serie =>
        Json.obj("_agg" -> "count", "_name" -> (serie \ "name").as[String]) ++ (serie \ "filter").asOpt[JsObject].fold(Json.obj())(f => Json.obj("_query" -> f))
      }
    }

  private def aggs(body: JsValue): Seq[JsValue] = (body \ "aggs").asOpt[Seq[JsValue]].getOrElse(Nil)

  private def timeAggregation(body: JsValue, subAggs: Seq[JsValue]): JsObject =
    Json.obj(
      "_agg"      -> "time",
      "_name"     -> "chart",
      "_field"    -> (body \ "dateField").asOpt[String].getOrElse[String]("_createdAt"),
      "_interval" -> (body \ "interval").asOpt[String].getOrElse[String]("1d"),
      "_select"   -> subAggs
    )

  private def fieldAggregation(body: JsValue): JsObject =
    Json.obj("_agg" -> "field", "_name" -> "chart", "_field" -> (body \ "field").as[String], "_select" -> aggs(body)) ++
      JsObject(Seq("size" -> "_size", "order" -> "_order").flatMap { case (k, a) => (body \ k).toOption.map(a -> _) })

  /** A single aggregation gives its groups, several give their results by name */
  private def chart(name: String)(aggregations: JsValue => Seq[JsValue]): Action[AnyContent] =
    entrypoint(name)
      .extract("query", queryExecutor.parser.on("query"))
      .extract("body", FieldsParser.json)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val query: Query = request.body("query")
        for {
          aggs   <- scala.util.Try(aggregations(request.body("body")))
          result <- aggregator.aggregate(query, aggs)
        } yield Results.Ok(if (aggs.size == 1) result.values.head else result)
      }
}
