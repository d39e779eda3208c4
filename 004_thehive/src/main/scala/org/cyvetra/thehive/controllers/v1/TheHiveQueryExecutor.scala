package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.ElasticsearchQueryContext._
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, QueryContext, QueryExecutor}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}

import scala.concurrent.ExecutionContext
import scala.util.Try

/** The query API of version 1: the queries and the properties of the queryable controllers */
class TheHiveQueryExecutor(
    override val db: Database,
    override val ec: ExecutionContext,
    controllers: => Seq[WithExtraQueries],
    properties: Properties,
    featureManager: FeatureManager
) extends QueryExecutor {
  override def useDirectQuery: Boolean = featureManager.isActive(Feature.DirectQuery)

  /** The controllers of the entities of the query API */
  def entityControllers: Seq[WithEntityProperties] = controllers.collect { case c: WithEntityProperties => c }

  private lazy val queryables: Seq[QueryableCtrl] = controllers.collect { case c: QueryableCtrl => c }

  override lazy val publicProperties: PublicProperties = entityControllers.foldLeft(properties.metaProperties)(_ ++ _.publicProperties)

  override lazy val queries: Seq[ParamQuery[_]] =
    queryables.map(_.initialQuery) ++
      queryables.map(_.getQuery) ++
      queryables.map(_.pageQuery) ++
      queryables.map(_.outputQuery) ++
      controllers.flatMap(_.extraQueries)

  override val version: (Int, Int) = 1 -> 1

  override def getQueryContext(graph: Graph): Try[QueryContext[_]] = graph.getQueryContext
}
