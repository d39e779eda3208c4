package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers.{Entrypoint, FieldsParser}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.Query
import play.api.libs.json.JsValue
import play.api.mvc.{Action, AnyContent, Results}

/**
 * Statistics on the entities of a query: `{"query": [steps], "stats": [aggregations]}` gives the
 * result of each aggregation (see QueryAggregator) by name.
 */
class StatsCtrl(entrypoint: Entrypoint, db: Database, queryExecutor: TheHiveQueryExecutor) {
  private val aggregator = new QueryAggregator(queryExecutor)

  def stats: Action[AnyContent] =
    entrypoint("stats")
      .extract("query", queryExecutor.parser.on("query"))
      .extract("stats", FieldsParser.json.sequence.on("stats"))
      .authRoTransaction(db) { implicit request => implicit graph =>
        val query: Query        = request.body("query")
        val stats: Seq[JsValue] = request.body("stats")
        aggregator.aggregate(query, stats).map(Results.Ok(_))
      }
}
