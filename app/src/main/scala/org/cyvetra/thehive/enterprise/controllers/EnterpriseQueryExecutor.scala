/*
 * Runs queries for the enterprise API, with the function controller as its only controller. Public
 * properties and queries are built lazily from that controller list. The queries are grouped by
 * kind: initial, get, page and output, then any extra ones. Direct query mode follows the
 * DirectQuery feature and is checked on every call.
 */
package org.cyvetra.thehive.enterprise.controllers

import org.cyvetra.scalligraph.query.ElasticsearchQueryContext._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, QueryContext, QueryExecutor}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.controllers.v1.QueryableCtrl
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}

import scala.concurrent.ExecutionContext
import scala.util.Try

class EnterpriseQueryExecutor(override val db: Database, override val ec: ExecutionContext, functionCtrl: FunctionCtrl, featureManager: FeatureManager)
    extends QueryExecutor {
  lazy val controllers: List[QueryableCtrl] = List(functionCtrl)

  override def useDirectQuery: Boolean = featureManager.isActive(Feature.DirectQuery)

  /**
   * reduce needs a non-empty controller list, so removing every controller would throw here.
   */
  override lazy val publicProperties: PublicProperties = controllers.map(_.publicProperties).reduce(_ ++ _)
  override lazy val queries: Seq[ParamQuery[_]] =
    controllers.map(_.initialQuery) ++
      controllers.map(_.getQuery) ++
      controllers.map(_.pageQuery) ++
      controllers.map(_.outputQuery) ++
      controllers.flatMap(_.extraQueries)

  override val version: (Int, Int) = 1 -> 1

  override def getQueryContext(graph: Graph): Try[QueryContext[_]] = graph.getQueryContext()
}
