/*
 * Stores a link to a case (type, case id, creation time) as a JSON object node and lets graph
 * queries filter on it. The companion object converts between CaseLink, Play JSON and ObjectNode,
 * and builds the single and set mappings. CaseLinkCustomType indexes the node as a nested
 * Elasticsearch field and turns a predicate plus an ObjectNode condition into nested filters.
 * CaseLinkP wraps a TinkerPop predicate in CaseLinkPredicate, which CaseLinkCustomType unwraps
 * when it builds filters and which also evaluates the condition in memory. Fields left at their
 * defaults are ignored both when filters are built and when the predicate is tested.
 */
package org.cyvetra.thehive.models

import java.util.Date

import com.google.common.collect.ImmutableMap
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper
import org.apache.tinkerpop.shaded.jackson.databind.node.ObjectNode
import org.janusgraph.diskstorage.es.CustomType
import org.janusgraph.diskstorage.es.compat.AbstractESCompat
import org.janusgraph.diskstorage.indexing.KeyInformation
import org.janusgraph.graphdb.query.{JanusGraphPredicate, JanusGraphPredicateUtils}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.{NoValue, SingleMapping, UMapping}
import play.api.libs.json.{JsValue, Json, OFormat}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * An empty type, EntityId.empty or Date(0) marks that field as unset, so a condition built from
 * this class only constrains the fields that were given.
 */
case class CaseLink(`type`: String = "", caseId: EntityId = EntityId.empty, _createdAt: Date = new Date(0))

object CaseLink {
  implicit val caseLinkFormat: OFormat[CaseLink]         = Json.format[CaseLink]
  implicit val renderer: Renderer.Aux[CaseLink, JsValue] = Renderer.toJson[CaseLink, JsValue](caseLink => Json.toJson(caseLink))
  private val objectMapper                               = new ObjectMapper

  /**
   * Uses the same keys that getMapping declares and fromObjectNode reads; the date is stored as
   * epoch milliseconds.
   */
  def toObjectNode(caseLink: CaseLink): ObjectNode =
    objectMapper
      .createObjectNode
      .put("type", caseLink.`type`)
      .put("caseId", caseLink.caseId.value)
      .put("_createdAt", caseLink._createdAt.getTime)

  /**
   * A missing key makes get return null, and the resulting exception is caught by Try and returned
   * as a Failure.
   */
  def fromObjectNode(objectNode: ObjectNode): Try[CaseLink] =
    Try {
      CaseLink(
        objectNode.get("type").asText(),
        EntityId.read(objectNode.get("caseId").asText()),
        new Date(objectNode.get("_createdAt").asLong())
      )
    }

  implicit val noValue: NoValue[ObjectNode] = NoValue[ObjectNode](objectMapper.createObjectNode)
  implicit val mapping: SingleMapping[CaseLink, ObjectNode] =
    // Reading calls get on the Try, so a malformed node throws instead of yielding a value.
    SingleMapping[CaseLink, ObjectNode](toObjectNode, fromObjectNode(_).get)
  implicit val setMapping = mapping.set
}

class CaseLinkCustomType extends CustomType[ObjectNode] with FilterableCustomType[ObjectNode] {

  /**
   * A nested type with dynamic false indexes only the three declared keys; type and caseId use
   * keyword mappings so they compare as whole strings.
   */
  override def getMapping(information: KeyInformation, compat: AbstractESCompat): java.util.Map[String, AnyRef] =
    ImmutableMap.of(
      "type",
      "nested",
      "dynamic",
      "false",
      "properties",
      ImmutableMap.of[String, Any](
        "type",
        compat.createKeywordMapping(),
        "caseId",
        compat.createKeywordMapping(),
        "_createdAt",
        ImmutableMap.of("type", "date")
      )
    )

  override def convertToEsType(value: Any, keyInformation: KeyInformation): ObjectNode =
    value match {
      case v: ObjectNode => v
      case _             => throw new IllegalArgumentException(s"Unsupported type: ${value.getClass} (value: $value)")
    }

  override def getFilter(predicate: JanusGraphPredicate, key: String, value: Any, keyInformation: KeyInformation, compat: AbstractESCompat)
      : java.util.Map[String, AnyRef] = {
    // Unwraps the CaseLinkPredicate so the per-field filters receive the underlying comparison.
    val p: JanusGraphPredicate = predicate match {
      case c: CaseLinkPredicate => c.subPredicate
      case p                    => p
    }
    (value match {
      case v: ObjectNode => CaseLink.fromObjectNode(v).map(caseLink => getFilter(p, key, Some(caseLink), compat))
      // A null condition ends up as match_none, while any value other than an ObjectNode or null
      // throws when get is called below.
      case null          => Success(getFilter(p, key, None, compat))
      case _             => Failure(new IllegalArgumentException(s"Invalid format for CaseLink predicate: $value (${value.getClass})"))
    }).get
  }

  private def getFilter(predicate: JanusGraphPredicate, key: String, value: Option[CaseLink], compat: AbstractESCompat): java.util.Map[String, AnyRef] =
    value match {
      case Some(CaseLink(tpe, caseId, _createdAt)) =>
        // Each set field gets its own nested filter. For example, type "merged" with an empty id
        // and a zero date gives one filter, which is returned as is; setting caseId as well gives
        // two filters, combined with boolMust.
        val filters =
          (if (tpe.nonEmpty) Seq(nestedFilter(key, stringFilter(predicate, s"$key.type", tpe, compat))) else Seq.empty) ++
            (if (caseId.isDefined) Seq(nestedFilter(key, entityFilter(predicate, s"$key.caseId", caseId, compat))) else Seq.empty) ++
            (if (_createdAt.getTime != 0) Seq(nestedFilter(key, dateFilter(predicate, s"$key._createdAt", _createdAt, compat))) else Seq.empty)
        filters match {
          // A condition with no set field matches nothing rather than everything.
          case Seq()  => ImmutableMap.of("match_none", ImmutableMap.of[String, AnyRef]())
          case Seq(l) => l
          case l      => compat.boolMust(l.asJava)
        }
      case None => ImmutableMap.of("match_none", ImmutableMap.of[String, AnyRef]())
    }
}

object CaseLinkP {
  /**
   * Converts p's BiPredicate, wraps it and keeps p's value, then maps that value to a CaseLink
   * through fn.
   */
  def apply[A](p: P[A], fn: A => CaseLink): P[CaseLink] =
    UMapping
      .int
      .PredicateOpsDefs(new P(new CaseLinkPredicate(JanusGraphPredicateUtils.convert(p.getBiPredicate)), p.getValue).asInstanceOf[P[A]])
      .mapValue(fn)
}

class CaseLinkPredicate(val subPredicate: JanusGraphPredicate) extends JanusGraphPredicate {

  override def isValidCondition(condition: scala.Any): Boolean = condition.isInstanceOf[ObjectNode]

  /**
    * Whether the given class is a valid parameter type for this predicate.
    *
    * @param clazz Class
    */
  override def isValidValueType(clazz: Class[_]): Boolean = classOf[ObjectNode].isAssignableFrom(clazz)

  override def hasNegation(): Boolean = subPredicate.hasNegation

  override def isQNF(): Boolean = subPredicate.isQNF

  /**
   * The negation is wrapped again so it still reaches the custom type as a CaseLinkPredicate.
   */
  override def negate(): JanusGraphPredicate = new CaseLinkPredicate(JanusGraphPredicateUtils.convert(subPredicate.negate()))

  /**
   * Returns false if either side is not an ObjectNode or fails to parse. If only caseId is set in
   * the condition, only the case ids are compared.
   */
  override def test(value: scala.Any, condition: scala.Any): Boolean = {
    val caseLinkValue = value match {
      case c: ObjectNode => CaseLink.fromObjectNode(c).toOption
      case _             => None
    }
    val caseLinkCond = condition match {
      case c: ObjectNode => CaseLink.fromObjectNode(c).toOption
      case _             => None
    }
    (caseLinkValue, caseLinkCond) match {
      case (Some(v), Some(c)) =>
        (c.caseId == EntityId.empty || subPredicate.test(v.caseId, c.caseId)) &&
          (c.`type`.isEmpty || subPredicate.test(v.`type`, c.`type`)) &&
          (c._createdAt.getTime == 0 || subPredicate.test(v._createdAt, c._createdAt))
      case _ => false
    }
  }

  override def toString(): String = subPredicate.toString
}
