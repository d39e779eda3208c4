/*
 * Makes Elasticsearch searches and aggregations on link sub-properties target nested documents.
 * The two transformers swap Elasticsearch builders for link-aware subclasses and pass every other
 * builder through unchanged. A search filter is built by the parent builder, split across And/Or
 * predicates and wrapped in a nested query on the path's first element, with any negation applied
 * outside it. Aggregations go inside a nested aggregation on the base path, their sub-aggregations
 * inside a reverse_nested one, and responses are unwrapped by the same generated key names.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.process.traversal.util.{AndP, OrP}
import org.cyvetra.elasticsearch.client.ESQuery
import org.cyvetra.scalligraph.RichSeq
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.query._
import play.api.libs.json.{JsObject, JsValue, Json}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object LinkSearchTransformer extends SearchTransformer {
  override def apply[A <: DirectSearchBuilder[_]](search: A): A =
    (search match {
      case s: ElasticsearchSearchBuilder => new LinkSearchBuilder(s)
      case s                             => s
    }).asInstanceOf[A]
}

class LinkSearchBuilder(search: ElasticsearchSearchBuilder)
    extends ElasticsearchSearchBuilder(search.restClient, search.indexName, search.tx, search.elasticSearchIndex, search.graph) {
  private val mandatoryProperties: Seq[Seq[String]] = Seq(
    Seq("caseLinks", "type"),
    Seq("caseLinks", "caseId"),
    Seq("caseLinks", "_createdAt"),
    Seq("externalLinks", "type"),
    Seq("externalLinks", "url"),
    Seq("externalLinks", "_createdAt")
  )

  override def buildSubQuery(isDefinedFilter: IsDefinedFilter): Try[ESQuery] =
    // An existence filter on a listed path matches everything, since those fields are taken as
    // always present; a negated or unlisted one (for example caseLinks.url) matches nothing.
    if (mandatoryProperties.contains(isDefinedFilter.propertyPath.elems) && !isDefinedFilter.isNegate)
      Success(ESQuery.matchAll)
    else
      Success(ESQuery.matchNone)

  override def buildSubQuery(filter: PredicateFilter): Try[ESQuery] = {
    // Negation is removed here and applied once around the nested query, so NOT covers the whole
    // nested match rather than the query inside it.
    val trueFilter = filter.copy(isNegate = false)
    negate(
      filter.isNegate,
      (filter.predicate match {
        case andP: AndP[_] =>
          // Each part of an And predicate is built separately by the parent builder on the same
          // path, and the results are combined with ESQuery.and.
          RichSeq(andP.getPredicates.asScala).toTry(pr => super.buildSubQuery(trueFilter.copy(predicate = pr))).map(ESQuery.and)
        case orP: OrP[_] =>
          RichSeq(orP.getPredicates.asScala).toTry(pr => super.buildSubQuery(trueFilter.copy(predicate = pr))).map(ESQuery.or)
        case _ => super.buildSubQuery(trueFilter)
      }).map(q => wrapQuery(filter.propertyPath, q))
    )
  }

  private def wrapQuery(propertyPath: PropertyPath, query: ESQuery): ESQuery =
    if (mandatoryProperties.contains(propertyPath.elems))
      // For example Seq("caseLinks", "type") is nested under "caseLinks". The exception below is
      // thrown inside Try.map, so the caller receives a Failure.
      query.nest(propertyPath.elems.head)
    else
      throw new IllegalStateException(s"Unable to wrap query for property $propertyPath")

  override def getFieldName(property: PublicProperty, path: PropertyPath, predicate: P[_]): Try[String] =
    path.elems match {
      // Any second element under either root is accepted here, but wrapQuery later rejects paths
      // that are not listed.
      case Seq("caseLinks", _) | Seq("externalLinks", _) => Success(path.mkString)
      case _                                             => Failure(new IllegalStateException(s"The customField property path is invalid: $path"))
    }
}

object LinkAggregationTransformer extends AggregationTransformer {

  override def apply[A <: DirectAggregation[_, _]](agg: A): A =
    (agg match {
      case a: ElasticsearchFieldAggregation => new LinkElasticsearchFieldAggregation(a)
      case a: ElasticsearchTimeAggregation  => new LinkElasticsearchTimeAggregation(a)
      case x                                => x
    }).asInstanceOf[A]
}

trait LinkAggregation { this: ElasticsearchAggregation =>
  /**
   * Each non-alphanumeric character becomes an underscore, so "caseLinks.type" gives
   * "caseLinks_type".
   */
  private lazy val normalisedFieldName: String = fieldName.replaceAll("[^\\p{Alnum}]", "_")
  def fieldName: String
  val propertyPath: PropertyPath
  /**
   * Computed at construction, so a path that does not have exactly two elements fails when the
   * aggregation is created.
   */
  private val basePath: String = propertyPath.elems match {
    case Seq(bp, _) => bp
    case _          => throw new IllegalArgumentException(s"Unsupported property $propertyPath")
  }

  override def wrapRequest(query: ESQuery): ESQuery =
    // unwrapResponse reads back the same "_nested" key.
    query.mapAggs(q => Json.obj(s"${normalisedFieldName}_nested" -> Json.obj("nested" -> Json.obj("path" -> basePath), "aggs" -> q)))
  override def unwrapResponse(response: JsValue): JsValue = (response \ s"${normalisedFieldName}_nested").as[JsValue]

  override def wrapSubAggQuery(subQuery: ESQuery): ESQuery =
    // reverse_nested returns to the parent document, so sub-aggregations see the parent's fields
    // rather than the link's.
    subQuery.mapAggs(q => Json.obj(s"${normalisedFieldName}_rnested" -> Json.obj("reverse_nested" -> JsObject.empty, "aggs" -> q)))

  /**
   * .get throws if the response has no "_rnested" key.
   */
  override def unwrapSubAggQuery(subData: JsValue): JsValue = (subData \ s"${normalisedFieldName}_rnested").get
}

class LinkElasticsearchFieldAggregation(agg: ElasticsearchFieldAggregation)
    extends ElasticsearchFieldAggregation(agg.originAggregation, agg.subAggregations, agg.publicProperties, agg.ownerType)
    with LinkAggregation {
  override val fieldName: String                                = originAggregation.fieldName
  override def isSupported(property: PublicProperty): Try[Unit] = Success(())
  override def getPropertyKey(property: PublicProperty): Try[String] =
    Success(propertyPath.mkString)
}

class LinkElasticsearchTimeAggregation(agg: ElasticsearchTimeAggregation)
    extends ElasticsearchTimeAggregation(agg.originAggregation, agg.subAggregations, agg.publicProperties, agg.ownerType)
    with LinkAggregation {
  override val fieldName: String = originAggregation.fieldName
  private val timeProperties: Seq[Seq[String]] = Seq(
    Seq("caseLinks", "_createdAt"),
    Seq("externalLinks", "_createdAt"),
    Seq("slaStates", "warningDate"),
    Seq("slaStates", "breachDate")
  )

  override def isSupported(property: PublicProperty): Try[Unit] =
    // The check uses this aggregation's own propertyPath; the property argument is ignored.
    if (timeProperties.contains(propertyPath.elems))
      Success(())
    else
      Failure(new IllegalArgumentException(s"Time aggregations only support date property. It cannot be applied on ${propertyPath.mkString}"))

  override def getPropertyKey(property: PublicProperty): Try[String] = Success(propertyPath.mkString)
}
