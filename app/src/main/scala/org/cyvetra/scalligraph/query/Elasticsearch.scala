package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.elasticsearch.client.{ESClient, ESQuery}
import org.cyvetra.scalligraph.NotSupportedError
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.traversal.Graph
import org.janusgraph.core.attribute.Text
import play.api.libs.json.JsValue

import scala.reflect.runtime.{universe => ru}
import scala.util.{Failure, Try}

/** An aggregation that Elasticsearch computes; a transformer of a public property may wrap its request and response. */
trait ElasticsearchAggregation extends DirectAggregation[ESQuery, JsValue]

/** The aggregation on the field of the origin aggregation, on the entities of ownerType */
abstract class ElasticsearchFieldAggregation(
    val originAggregation: FieldAggregation,
    val subAggregations: Seq[ElasticsearchAggregation],
    val publicProperties: PublicProperties,
    val ownerType: ru.Type
) extends ElasticsearchAggregation
    with DirectAggregationOnProperty {
  override val propertyPath: PropertyPath = PropertyPath(originAggregation.fieldName)
}

abstract class ElasticsearchTimeAggregation(
    val originAggregation: TimeAggregation,
    val subAggregations: Seq[ElasticsearchAggregation],
    val publicProperties: PublicProperties,
    val ownerType: ru.Type
) extends ElasticsearchAggregation
    with DirectAggregationOnProperty {
  override val propertyPath: PropertyPath = PropertyPath(originAggregation.fieldName)
}

/** A metric (`metricName`: sum, avg…) of the property at propertyPath */
abstract class ElasticsearchMetricAggregation(
    val originAggregation: Aggregation,
    val metricName: String,
    val propertyPath: PropertyPath,
    val filter: Option[InputFilter],
    val publicProperties: PublicProperties,
    val ownerType: ru.Type
) extends ElasticsearchAggregation
    with DirectAggregationOnProperty

/**
 * Builds the Elasticsearch queries of filters. `tx` and `elasticSearchIndex` are the index transaction
 * and index of JanusGraph's Elasticsearch backend, which only a database indexed by Elasticsearch has.
 */
class ElasticsearchSearchBuilder(val restClient: ESClient, val indexName: String, val tx: AnyRef, val elasticSearchIndex: AnyRef, val graph: Graph)
    extends DirectSearchBuilder[ESQuery] {

  /** The field of the index that holds the property */
  def getFieldName(property: PublicProperty, path: PropertyPath, predicate: P[_]): Try[String] = Try(path.mkString)

  def getFieldValue(property: PublicProperty, path: PropertyPath, predicate: P[_]): JsValue = toJson(predicate.getValue)

  def isFullTextPredicate(predicate: P[_]): Boolean = predicate.getBiPredicate.isInstanceOf[Text]

  def negate(isNegate: Boolean, query: Try[ESQuery]): Try[ESQuery] = query.map(_.negate(isNegate))

  override def buildSubQuery(isDefinedFilter: IsDefinedFilter): Try[ESQuery] =
    Failure(NotSupportedError(s"Elasticsearch can't test the property ${isDefinedFilter.propertyPath}"))

  override def buildSubQuery(filter: PredicateFilter): Try[ESQuery] =
    negate(
      filter.isNegate,
      getFieldName(filter.property, filter.propertyPath, filter.predicate).flatMap(ESQuery.predicateQuery(_, filter.predicate.asInstanceOf[P[Any]]))
    )
}
