/*
 * Serves one read-only endpoint: the steps under "query" are parsed by the executor's parser, run
 * in a read-only transaction, and the QueryAggregator's count is returned as a bare JSON number.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers.Entrypoint
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.Query
import play.api.libs.json.JsNumber
import play.api.mvc.{Action, AnyContent, Results}

/** The number of entities that a query of the query API gives (`{"query": [steps]}`) */
class SearchCtrl(entrypoint: Entrypoint, db: Database, queryExecutor: TheHiveQueryExecutor) {
  private val aggregator = new QueryAggregator(queryExecutor)

  def count: Action[AnyContent] =
    entrypoint("search count")
      .extract("query", queryExecutor.parser.on("query"))
      .authRoTransaction(db) { implicit request => implicit graph =>
        val query: Query = request.body("query")
        // count fails when the query's result is not a list of entities, and that Failure is
        // returned unchanged.
        aggregator.count(query).map(n => Results.Ok(JsNumber(n)))
      }
}
