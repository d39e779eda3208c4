/*
 * Lets Elasticsearch searches and aggregations reach custom field values, which are indexed as
 * nested objects under "customFields", and keeps the custom field values stored on graph vertices.
 * The aggregation classes and the search builder read the field name from a two-element property
 * path ("customFields", name). They look up the field's type in a read-only transaction to pick
 * the value field, and wrap the query in a nested query or aggregation that first matches
 * customFields.name. HasCustomFieldSrv reads, merges, deduplicates and writes back the vertex list
 * property "customFields", checking each value through the field definition's type. CustomFieldSrv
 * stores those definitions as vertices; it refuses duplicate names on create and refuses deletion
 * while a field is in use, auditing both.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.process.traversal.util.{AndP, OrP}
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.apache.tinkerpop.shaded.jackson.databind.node.ObjectNode
import org.cyvetra.elasticsearch.client.ESQuery
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.models.{Database, ListMapping}
import org.cyvetra.scalligraph.query._
import org.apache.pekko.actor.typed.ActorRef
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.{DedupCheck, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, CreateError, EntityIdOrName, RichSeq}
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.cache.SyncCacheApi
import org.cyvetra.thehive.models._
import play.api.libs.json._

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Requires mixing into an ElasticsearchAggregation with DirectAggregationOnProperty, which
 * supplies propertyPath. Response keys are built from customFieldName, so each wrap method and its
 * matching unwrap method must see the same name.
 */
trait CustomFieldAggregation {
  _: ElasticsearchAggregation with DirectAggregationOnProperty =>
  val db: Database
  val customFieldSrv: CustomFieldSrv

  /**
   * Evaluated on first use and throws unless the path is exactly ("customFields", name); for
   * example ("customFields", "score") gives "score".
   */
  lazy val customFieldName: String = propertyPath.elems match {
    case Seq("customFields", name) => name
    case _                         => throw new IllegalStateException(s"The customField property path is invalid: $propertyPath")
  }
  /**
   * Looked up once in its own read-only transaction and kept, including a Failure for an unknown
   * field, so later changes to the definition are not seen by this instance.
   */
  lazy val customFieldType: Try[CustomFieldType] = db.roTransaction(implicit graph => customFieldSrv.getType(customFieldName))
  lazy val valueFieldName: Try[String]           = customFieldType.map(_.valueFieldName)

  /**
   * For field "score", the aggregations q become cf_score_nested (nested on customFields)
   * containing cf_score_filter, which keeps only entries whose name matches "score", containing q.
   */
  override def wrapRequest(query: ESQuery): ESQuery =
    query.mapAggs(
      q =>
        Json.obj(
          s"cf_${customFieldName}_nested" -> Json.obj(
            "nested" -> Json.obj("path" -> "customFields"),
            "aggs" -> Json.obj(
              s"cf_${customFieldName}_filter" -> Json.obj(
                "filter" -> Json.obj("match" -> Json.obj("customFields.name" -> Json.obj("query" -> customFieldName, "operator" -> "and"))),
                "aggs"   -> q
              )
            )
          )
        )
    )

  /**
   * Descends the two wrapper keys added by wrapRequest; `as` throws if either is missing from the
   * response.
   */
  override def unwrapResponse(response: JsValue): JsValue = (response \ s"cf_${customFieldName}_nested" \ s"cf_${customFieldName}_filter").as[JsValue]

  /**
   * reverse_nested moves sub-aggregations from the nested custom field entry back to the parent
   * document, so they see the document's own fields.
   */
  override def wrapSubAggQuery(subQuery: ESQuery): ESQuery =
    subQuery.mapAggs(
      q =>
        Json.obj(
          s"cf_${customFieldName}_rnested" -> Json.obj(
            "reverse_nested" -> JsObject.empty,
            "aggs"           -> q
          )
        )
    )

  override def unwrapSubAggQuery(subData: JsValue): JsValue = (subData \ s"cf_${customFieldName}_rnested").get
}

class CustomFieldElasticsearchFieldAggregation(
    override val db: Database,
    override val customFieldSrv: CustomFieldSrv,
    agg: ElasticsearchFieldAggregation
) extends ElasticsearchFieldAggregation(agg.originAggregation, agg.subAggregations, agg.publicProperties, agg.ownerType)
    with CustomFieldAggregation {

  /**
   * A failed type lookup is not equal to Success(CustomFieldString), so it falls to the else
   * branch and comes back as the Failure from valueFieldName. String fields use the "__STRING"
   * variant, as the search builder does for non-full-text predicates.
   */
  override def getPropertyKey(property: PublicProperty): Try[String] =
    if (customFieldType == Success(CustomFieldString))
      Success("customFields.stringValue__STRING")
    else
      valueFieldName.map(vfn => s"customFields.$vfn")

  override def isSupported(property: PublicProperty): Try[Unit] = Success(()) // no verification
}

class CustomFieldElasticsearchTimeAggregation(
    override val db: Database,
    override val customFieldSrv: CustomFieldSrv,
    agg: ElasticsearchTimeAggregation
) extends ElasticsearchTimeAggregation(agg.originAggregation, agg.subAggregations, agg.publicProperties, agg.ownerType)
    with CustomFieldAggregation {

  override def getPropertyKey(property: PublicProperty): Try[String] = valueFieldName.map(vfn => s"customFields.$vfn")
  /**
   * Accepts only date fields; a failed type lookup is returned as is.
   */
  override def isSupported(property: PublicProperty): Try[Unit] =
    customFieldType.flatMap {
      case CustomFieldDate => Success(())
      case unsupportedType => Failure(new IllegalArgumentException(s"Time aggregations only support date property (found $unsupportedType)"))
    }
}

class CustomFieldElasticsearchMetricAggregation(
    override val db: Database,
    override val customFieldSrv: CustomFieldSrv,
    agg: ElasticsearchMetricAggregation
) extends ElasticsearchMetricAggregation(
      agg.originAggregation,
      agg.metricName,
      agg.propertyPath,
      agg.filter,
      agg.publicProperties,
      agg.ownerType
    )
    with CustomFieldAggregation {
  override def getPropertyKey(property: PublicProperty): Try[String] = valueFieldName.map(vfn => s"customFields.$vfn")
  /**
   * Accepts only integer and float fields; any other type, or a failed lookup, gives a Failure.
   */
  override def isSupported(property: PublicProperty): Try[Unit] =
    customFieldType.flatMap {
      case CustomFieldInteger => Success(())
      case CustomFieldFloat   => Success(())
      case unsupportedType =>
        Failure(new IllegalArgumentException(s"Metric aggregations only support integer and float property (found $unsupportedType)"))
    }
}

/**
 * Reuses the client, index name and transaction of the builder it wraps, adding custom field
 * handling.
 */
class CustomFieldSearchBuilder(db: Database, customFieldSrv: CustomFieldSrv, search: ElasticsearchSearchBuilder, graph: Graph)
    extends ElasticsearchSearchBuilder(search.restClient, search.indexName, search.tx, search.elasticSearchIndex, graph) {

  /**
   * Example: a string field filtered with a non-full-text predicate such as equality maps to
   * customFields.<valueFieldName>__STRING; with a full-text predicate, or for any other type, it
   * maps to customFields.<valueFieldName>.
   */
  override def getFieldName(property: PublicProperty, path: PropertyPath, predicate: P[_]): Try[String] =
    path.elems match {
      case Seq("customFields", customFieldName) =>
        db.roTransaction { implicit graph =>
            customFieldSrv
              .getType(customFieldName)
          }
          .map[String] {
            case CustomFieldString if !isFullTextPredicate(predicate) => s"customFields.${CustomFieldString.valueFieldName}__STRING"
            case cf                                                   => s"customFields.${cf.valueFieldName}"
          }
      case _ => Failure(new IllegalStateException(s"The customField property path is invalid: $path"))
    }

  /**
   * Puts the name match and the condition in one nested query, so both must hold on the same
   * custom field entry and not on two different entries of the document.
   */
  private def wrapQuery(propertyPath: PropertyPath, query: ESQuery): ESQuery =
    propertyPath.elems match {
      case Seq("customFields", customFieldName) =>
        ESQuery.and(ESQuery.`match`("customFields.name", customFieldName), query).nest("customFields")
      case _ => throw new IllegalStateException(s"Unable to wrap query for property $propertyPath")
    }

  override def getFieldValue(property: PublicProperty, path: PropertyPath, predicate: P[_]): JsValue =
    super.getFieldValue(property, path, predicate)

  /**
   * matchAll inside the nested wrapper matches documents that have an entry with this name.
   * Negation is applied outside the nested query, so "not defined" means no such entry exists.
   */
  override def buildSubQuery(isDefinedFilter: IsDefinedFilter): Try[ESQuery] = {
    val queryDocsWithCfDefined = Success(wrapQuery(isDefinedFilter.propertyPath, ESQuery.matchAll))
    negate(isDefinedFilter.isNegate, queryDocsWithCfDefined)
  }

  /**
   * Negation is cleared before the parts are built and applied only after nesting. For example,
   * AndP(gt 3, lt 10) becomes nested(and(name match, and(>3, <10))), so both bounds test the same
   * entry; an OrP is combined the same way with or.
   */
  override def buildSubQuery(filter: PredicateFilter): Try[ESQuery] = {
    val trueFilter = filter.copy(isNegate = false)
    val result = filter.predicate match {
      case p: AndP[_] =>
        p.getPredicates.asScala.toTry(pr => super.buildSubQuery(trueFilter.copy(predicate = pr))).map(ESQuery.and)
      case p: OrP[_] => p.getPredicates.asScala.toTry(pr => super.buildSubQuery(trueFilter.copy(predicate = pr))).map(ESQuery.or)
      case _         => super.buildSubQuery(trueFilter)
    }
    negate(filter.isNegate, result.map(q => wrapQuery(filter.propertyPath, q)))
  }
}

trait HasCustomFields extends Product {
  val customFields: Seq[CustomFieldValue]

  /**
   * A name is reported only when every value with that name is empty; two "tag" entries, one empty
   * and one set, leave "tag" out.
   */
  final def namesOfEmptyCustomFields: Set[String] =
    customFields.groupBy(_.name).collect { case (name, values) if values.forall(_.isEmpty) => name }.toSet
}

trait HasCustomFieldSrv[HCF <: HasCustomFields] {
  _: VertexSrv[HCF] =>

  protected val customFieldSrv: CustomFieldSrv

  final val customFieldsMapping: ListMapping[CustomFieldValue, ObjectNode] = CustomFieldValue.mapping.sequence

  /**
   * Fails if the field definition is unknown or the value does not validate. The whole list is
   * written back only after the merge succeeds, and the updated entry is returned.
   */
  final def updateCustomField(vertex: Vertex, nameValue: String, value: JsValue, order: Option[Int])(implicit
      graph: Graph
  ): Try[CustomFieldValue] = {
    val (customFieldName, oldValue) = parseNameValue(nameValue)
    for {
      customField    <- customFieldSrv.getOrFail(EntityIdOrName(customFieldName))
      _              <- customField.validateValue(value)
      existingValues = customFieldsMapping.getProperty(vertex, "customFields")
      (updatedValue, updatedCustomFieldValues) <-
        mergeNewCustomFieldValueToCurrent(existingValues, customField.name, customField.`type`, oldValue, value, order)
    } yield {
      setCustomFields(vertex, updatedCustomFieldValues)
      updatedValue
    }
  }

  // "name:oldValue" is split into the field name and the value to replace
  private def parseNameValue(nameValue: String): (String, Option[String]) =
    // Splits at the first colon: "impact:high" gives ("impact", Some("high")), "impact:" gives
    // Some(""), "a:b:c" gives ("a", Some("b:c")), and "impact" gives None.
    nameValue.span(_ != ':') match {
      case (name, "")                => name -> None
      case (name, colonThenOldValue) => name -> Some(colonThenOldValue.drop(1))
    }

  private def mergeNewCustomFieldValueToCurrent(
      existingValues: Seq[CustomFieldValue],
      fieldName: String,
      fieldType: CustomFieldType,
      oldValue: Option[String],
      newValue: JsValue,
      order: Option[Int]
  ): Try[(CustomFieldValue, Seq[CustomFieldValue])] = {
    val deduplicatedValues                              = CustomFieldValue.deduplicateCustomFieldValues(existingValues)
    // The first entry for which isDifferentFieldOrValue is false is the one replaced, and it keeps
    // its place in the list.
    val (valuesBeforeOneToUpdate, valueToUpdateAndNext) = deduplicatedValues.span(_.isDifferentFieldOrValue(fieldName, oldValue))
    // With no match, a fresh value of this name and type is created and lands at the end, since
    // valuesBeforeOneToUpdate then holds the whole list.
    val valueToUpdate: CustomFieldValue                 = valueToUpdateAndNext.headOption.getOrElse(CustomFieldValue(fieldName, fieldType))
    val otherValues                                     = valueToUpdateAndNext.drop(1)
    // An existing order is kept unless a new one is given.
    val preparedValueToUpdate: CustomFieldValue         = order.fold(valueToUpdate)(o => valueToUpdate.copy(order = Some(o)))
    val updatedValue                                    = fieldType.setValue(preparedValueToUpdate, newValue)
    // A Failure from setValue comes back as is, and the caller then writes nothing.
    updatedValue.map(updated => updated -> ((valuesBeforeOneToUpdate :+ updated) ++ otherValues))
  }

  /**
   * Each key of content must name an existing field. If any lookup or setValue fails, the result
   * is a Failure and the vertex is not written; on success the input object is returned unchanged.
   */
  final def setCustomFields(vertex: Vertex, content: JsObject)(implicit graph: Graph): Try[JsObject] =
    content
      .fields
      .toTry {
        case (n, v) =>
          customFieldSrv
            .getOrFail(EntityIdOrName(n))
            .flatMap(cf => cf.`type`.setValue(CustomFieldValue(cf.name, cf.`type`), v))
      }
      .map(customFieldValues => setCustomFields(vertex, customFieldValues))
      .map(_ => content)

  /**
   * Deduplicates before writing, so every write path stores a deduplicated list.
   */
  private def setCustomFields(vertex: Vertex, customFieldValues: Seq[CustomFieldValue]): Unit =
    customFieldsMapping.setProperty(
      vertex,
      "customFields",
      CustomFieldValue.deduplicateCustomFieldValues(customFieldValues)
    )

  /**
   * Entries with an order sort first by that order (false sorts before true), then the others by
   * _id, and the result is renumbered from 0. For example, orders (5, none, 2) become 2→0, 5→1,
   * none→2.
   */
  final protected def mergeCustomFields(customFields: Seq[CustomFieldValue]): Seq[CustomFieldValue] =
    CustomFieldValue
      .deduplicateCustomFieldValues(customFields)
      .sortBy(cf => (cf.order.isEmpty, cf.order, cf._id))
      .zipWithIndex
      .map {
        case (cf, i) => cf.copy(order = Some(i))
      }
}

/** The definitions of the custom fields, known by their name */
class CustomFieldSrv(auditSrv: AuditSrv, integrityCheckActor: => ActorRef[IntegrityCheck.Request]) extends VertexSrv[CustomField] with TheHiveOpsNoDeps {
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[CustomField] = startTraversal.getByName(name)

  /**
   * Fails with a not-found error for "CustomField" when no definition has this name.
   */
  def getType(name: String)(implicit graph: Graph): Try[CustomFieldType] = getByName(name).value(_.`type`).getOrFail("CustomField")

  /** Whether a case, an alert or a case template has a value of the field */
  def isUsed(customField: CustomField with Entity)(implicit graph: Graph): Boolean =
    // Scans the custom field lists of all cases, then alerts, then case templates, stopping at the
    // first match.
    graph.V[Case]().value(_.customFields).toIterator.exists(_.name == customField.name) ||
      graph.V[Alert]().value(_.customFields).toIterator.exists(_.name == customField.name) ||
      graph.V[CaseTemplate]().value(_.customFields).toIterator.exists(_.name == customField.name)

  /**
   * The name check runs before creation. The integrity check actor is told only after both the
   * entity and its audit entry are created.
   */
  def create(customField: CustomField)(implicit graph: Graph, authContext: AuthContext): Try[CustomField with Entity] =
    if (getByName(customField.name).exists()) Failure(CreateError(s"Custom field ${customField.name} already exists"))
    else
      for {
        created <- createEntity(customField)
        _       <- auditSrv.customField.create(created, Json.obj("name" -> created.name, "type" -> created.`type`.name))
      } yield {
        integrityCheckActor ! IntegrityCheck.EntityAdded("CustomField")
        created
      }

  override def delete(customField: CustomField with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    // The audit entry is written before the vertex is removed; if auditing fails, nothing is
    // deleted.
    if (isUsed(customField)) Failure(BadRequestError(s"Custom field ${customField.name} is used"))
    else auditSrv.customField.delete(customField, customField).flatMap(_ => super.delete(customField))
}

/**
 * Runs the generic duplicate check for custom field definitions, using the given cache.
 */
class CustomFieldIntegrityCheck(override val db: Database, override val service: CustomFieldSrv, override val cache: SyncCacheApi)
    extends DedupCheck[CustomField]
