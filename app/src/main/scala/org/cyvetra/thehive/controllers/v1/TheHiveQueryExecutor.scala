/*
 * Assembles the v1 query API from the queryable controllers. It merges their public properties
 * into one set and lists each QueryableCtrl's initial, get, page and output queries, followed by
 * every controller's extra queries. A feature flag decides whether queries run directly. The
 * companion object builds listAny and getAny over alerts, cases, observables, tasks and logs;
 * these filter each vertex by its own type's visibility and render it to JSON through an
 * EntityRenderer.
 */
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
  /**
   * The flag is read on each access rather than fixed at construction.
   */
  override def useDirectQuery: Boolean = featureManager.isActive(Feature.DirectQuery)

  /** The controllers of the entities of the query API */
  def entityControllers: Seq[WithEntityProperties] = controllers.collect { case c: WithEntityProperties => c }

  /**
   * Being lazy, this reads the by-name controllers only once, after the module has built them.
   */
  private lazy val queryables: Seq[QueryableCtrl] = controllers.collect { case c: QueryableCtrl => c }

  /**
   * Starts from the meta properties and appends each entity controller's properties, in list
   * order.
   */
  override lazy val publicProperties: PublicProperties = entityControllers.foldLeft(properties.metaProperties)(_ ++ _.publicProperties)

  /**
   * For n queryable controllers this gives 4n standard queries, followed by the extra queries of
   * every listed controller, anyEntityQueries included.
   */
  override lazy val queries: Seq[ParamQuery[_]] =
    queryables.map(_.initialQuery) ++
      queryables.map(_.getQuery) ++
      queryables.map(_.pageQuery) ++
      queryables.map(_.outputQuery) ++
      controllers.flatMap(_.extraQueries)

  override val version: (Int, Int) = 1 -> 1

  override def getQueryContext(graph: Graph): Try[QueryContext[_]] = graph.getQueryContext
}

object TheHiveQueryExecutor {
  import org.apache.tinkerpop.gremlin.process.traversal.P
  import org.apache.tinkerpop.gremlin.structure.Vertex
  import org.cyvetra.scalligraph.auth.AuthContext
  import org.cyvetra.scalligraph.controllers.Renderer
  import org.cyvetra.scalligraph.query.{Query, RangeQuery}
  import org.cyvetra.scalligraph.traversal.Traversal
  import org.cyvetra.scalligraph.{EntityId, EntityIdOrNameQueryParam}
  import org.cyvetra.thehive.models.{Alert, Case, Log, Observable, Task}
  import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
  import play.api.libs.json.JsObject

  /**
   * `listAny` (the alerts, cases, observables, tasks and logs that the user sees, in one result set)
   * and `getAny` (one of them by its id), rendered by the entity renderer with what they hang on.
   */
  def anyEntityQueries(entityRenderer: => EntityRenderer): Seq[ParamQuery[_]] = {
    // First keeps only vertices whose label is one of the five types, so any other label is
    // dropped. Then keeps each vertex that passes the visibility rule of its own type.
    def visible(vertices: Traversal.Identity[Vertex], authContext: AuthContext): Traversal.Identity[Vertex] = {
      implicit val ac: AuthContext = authContext
      vertices
        .unsafeHas("_label", P.within("Alert", "Case", "Observable", "Task", "Log"))
        .or(
          _.unsafeHas("_label", "Alert").v[Alert].visible,
          _.unsafeHas("_label", "Case").v[Case].visible,
          _.unsafeHas("_label", "Observable").v[Observable].visible,
          _.unsafeHas("_label", "Task").v[Task].visible,
          _.unsafeHas("_label", "Log").v[Log].visible
        )
    }
    implicit val jsonRenderer: Renderer[JsObject] = Renderer.json[JsObject]
    Seq(
      Query.init[Traversal.Identity[Vertex]]("listAny", (graph, authContext) => visible(graph.VV(), authContext)),
      Query.initWithParam[EntityIdOrNameQueryParam, Traversal.Identity[Vertex]](
        "getAny",
        (param, graph, authContext) =>
          param.idOrName match {
            // Only an id can match; when a name is given, the result is an empty traversal.
            case id: EntityId => visible(graph.VV(id), authContext)
            case _            => graph.VV().empty
          }
      ),
      Query.page[OutputParam, Traversal.Identity[Vertex]] {
        case OutputParam(from, to, extraData) =>
          // The total is counted only when extraData contains "total", and each vertex of the page
          // is rendered to JSON by the entity renderer.
          RangeQuery[Traversal.Identity[Vertex]](from, to, extraData.contains("total"))((t: Traversal.Identity[Vertex], _: AuthContext) =>
            entityRenderer.vertexToJson(t)
          )
      },
      Query.output[JsObject, Traversal.Identity[Vertex]](entityRenderer.vertexToJson(_))
    )
  }
}
