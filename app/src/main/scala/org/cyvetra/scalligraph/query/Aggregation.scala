package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.NotSupportedError
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import play.api.libs.json.{JsObject, JsValue}

import scala.reflect.runtime.{universe => ru}
import scala.util.{Failure, Try}

/** An aggregation that an index backend computes on the entities of a query. */
sealed trait Aggregation {
  def name: Option[String]
  def filter: Option[InputFilter]
}

/** The number of entities */
final case class AggCount(name: Option[String], filter: Option[InputFilter]) extends Aggregation

/**
 * The entities grouped by the values of a field (the `size` most frequent, in `order`), with the
 * sub-aggregations of each group; `includeMissing` adds the group of the entities without value.
 */
final case class FieldAggregation(
    name: Option[String],
    fieldName: String,
    order: Seq[String],
    size: Option[Int],
    includeMissing: Boolean,
    subAggs: Seq[Aggregation],
    filter: Option[InputFilter]
) extends Aggregation

/** The entities grouped by intervals of a date field */
final case class TimeAggregation(
    name: Option[String],
    fieldName: String,
    interval: Long,
    unit: java.time.temporal.ChronoUnit,
    subAggs: Seq[Aggregation],
    filter: Option[InputFilter]
) extends Aggregation

/**
 * A query that an index backend runs on the vertices with these labels: the filter (made from the
 * traversal of the vertices), the sort, the range `[from, to[`, then `transform` on the vertices found
 * (whose result is of type `outputType`).
 */
final case class IndexQuery(
    labels: Seq[String],
    traversalType: ru.Type,
    filter: Traversal.Unk => InputFilter,
    sort: InputSort,
    from: Option[Long],
    to: Option[Long],
    withTotal: Boolean,
    transform: Traversal.Identity[Vertex] => Traversal.Unk,
    outputType: ru.Type,
    authContext: AuthContext
)

/** A backend that runs queries out of the graph; Q is the query of the backend. */
trait QueryContext[Q] {

  /** The traversal of the entities found, and their total when asked */
  def executeQuery(query: IndexQuery, publicProperties: PublicProperties, graph: Graph, authContext: AuthContext): Try[(Traversal.Unk, Option[Long])]

  /** The result of each aggregation, by name */
  def executeQuery(query: IndexQuery, aggregations: Seq[Aggregation], publicProperties: PublicProperties, graph: Graph): Try[Seq[(String, JsValue)]]

  def executeQuery(query: IndexQuery, aggregations: Seq[Aggregation], publicProperties: PublicProperties)(implicit
      graph: Graph,
      d: DummyImplicit
  ): Try[Seq[(String, JsValue)]] =
    executeQuery(query, aggregations, publicProperties, graph)
}

/** The query context of an Elasticsearch index backend, whose queries are JSON bodies */
trait ElasticsearchQueryContext extends QueryContext[JsObject]

object ElasticsearchQueryContext {

  /** The database of this build indexes with Lucene, so index queries fail and callers query the graph */
  def apply(graph: Graph): Try[ElasticsearchQueryContext] =
    Failure(NotSupportedError("Index queries need an Elasticsearch index backend, which the database doesn't use"))
}

/** An aggregation as a backend computes it: Q is its request, R its response */
trait DirectAggregation[Q, R] {
  def wrapRequest(query: Q): Q         = query
  def unwrapResponse(response: R): R   = response
  def wrapSubAggQuery(subQuery: Q): Q  = subQuery
  def unwrapSubAggQuery(subData: R): R = subData
  def isSupported(property: PublicProperty): Try[Unit]
  def getPropertyKey(property: PublicProperty): Try[String]
}

trait DirectAggregationOnProperty {
  val propertyPath: PropertyPath
}

/** Changes the aggregations on a property (a public property names it) */
trait AggregationTransformer {
  def apply[A <: DirectAggregation[_, _]](aggregation: A): A
}

/** Builds the backend query Q of the filters on a property */
trait DirectSearchBuilder[Q] {
  def buildSubQuery(isDefinedFilter: IsDefinedFilter): Try[Q]
  def buildSubQuery(filter: PredicateFilter): Try[Q]
}

/** Changes the search builder of the filters on a property (a public property names it) */
trait SearchTransformer {
  def apply[A <: DirectSearchBuilder[_]](search: A): A
}
