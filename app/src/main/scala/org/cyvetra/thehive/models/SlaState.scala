/*
 * Models SLA tracking state and makes it storable, indexable and searchable in the graph. SlaState
 * is stored as a Jackson ObjectNode through toObjectNode and fromObjectNode. SlaStateCustomType
 * declares the Elasticsearch nested mapping for that node and turns predicates into nested
 * filters. SlaStateP wraps plain predicates in SlaStatePredicate, which getFilter unwraps and
 * which test evaluates in memory. Both the index filter and test ignore a condition field left at
 * zero, empty, null or None.
 */
package org.cyvetra.thehive.models

import com.google.common.collect.ImmutableMap
import enumeratum._
import org.apache.tinkerpop.gremlin.process.traversal.util.ConnectiveP
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper
import org.apache.tinkerpop.shaded.jackson.databind.node.ObjectNode
import org.janusgraph.diskstorage.es.CustomType
import org.janusgraph.diskstorage.es.compat.AbstractESCompat
import org.janusgraph.diskstorage.indexing.KeyInformation
import org.janusgraph.graphdb.query.{JanusGraphPredicate, JanusGraphPredicateUtils}
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models._
import play.api.libs.json.{JsValue, Json, OFormat, OWrites, Reads}

import java.util.Date
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * label is display text; storage and filters use entryName, which by enumeratum default is the
 * object name, such as "OnTrack".
 */
sealed abstract class SlaStatus(val label: String) extends EnumEntry

object SlaStatus extends Enum[SlaStatus] with PlayInsensitiveJsonEnum[SlaStatus] {
  /**
   * findValues collects the case objects below in declaration order.
   */
  val values = findValues

  case object OnTrack   extends SlaStatus("On track")
  case object AtRisk    extends SlaStatus("At risk")
  case object Overdue   extends SlaStatus("Overdue")
  case object Breached  extends SlaStatus("Breached")
  case object Respected extends SlaStatus("Respected")

  implicit val mapping: SingleMapping[SlaStatus, String] =
    UMapping.enumeratum(SlaStatus)(SlaStatus.OnTrack)

  /**
   * null means no status: toObjectNode then writes no "status" key, and both filters skip a null
   * status in a condition.
   */
  val empty: SlaStatus = null
}

/**
 * The first six fields and totalPause are always written to the node; status and the three options
 * only when present.
 */
case class SlaState(
    ruleId: EntityId,
    metricType: String,
    anchorDate: Date,
    warningDate: Date,
    breachDate: Date,
    status: SlaStatus,
    totalPause: Long = 0L,
    pausedAt: Option[Date] = None,
    resolvedAt: Option[Date] = None,
    nextNotificationAt: Option[Date] = None
)

object SlaState {
  implicit val slaStateFormat: OFormat[SlaState]           = Json.format[SlaState]
  implicit val renderer: Renderer.Aux[SlaState, JsValue]   = Renderer.toJson[SlaState, JsValue](Json.toJson(_))
  private val objectMapper                                 = new ObjectMapper
  implicit val noValue: NoValue[ObjectNode]                = NoValue(objectMapper.createObjectNode())
  /**
   * Reading goes through fromObjectNode(...).get, so a node without a required key, such as
   * "anchorDate", throws here instead of giving a partial state.
   */
  implicit val mapping: SingleMapping[SlaState, ObjectNode] = SingleMapping[SlaState, ObjectNode](toObjectNode, x => fromObjectNode(x).get)
  implicit val setMapping: SetMapping[SlaState, ObjectNode] = mapping.set

  /**
   * Dates are written as epoch milliseconds. For example, status Overdue with pausedAt at 1000 ms
   * adds "status":"Overdue" and "pausedAt":1000, and no "resolvedAt" key.
   */
  def toObjectNode(s: SlaState): ObjectNode = {
    val node = objectMapper
      .createObjectNode()
      .put("ruleId", s.ruleId.value)
      .put("metricType", s.metricType)
      .put("anchorDate", s.anchorDate.getTime)
      .put("warningDate", s.warningDate.getTime)
      .put("breachDate", s.breachDate.getTime)
      .put("totalPause", s.totalPause)

    // put returns the same node, so each fold extends one node; Option guards the null empty
    // status.
    val nodeWithStatus = Option(s.status).fold(node)(status => node.put("status", status.entryName))

    val nodeWithPausedAt = s.pausedAt.fold(nodeWithStatus)(d => nodeWithStatus.put("pausedAt", d.getTime))

    val nodeWithResolvedAt = s.resolvedAt.fold(nodeWithPausedAt)(d => nodeWithPausedAt.put("resolvedAt", d.getTime))

    s.nextNotificationAt.fold(nodeWithResolvedAt)(d => nodeWithResolvedAt.put("nextNotificationAt", d.getTime))
  }

  /**
   * Missing optional keys become None. A missing required key gives a NullPointerException,
   * because Jackson's get returns null. An unknown status name makes withName throw. Either way
   * the result is a Failure.
   */
  def fromObjectNode(objectNode: ObjectNode): Try[SlaState] = Try(
    SlaState(
      ruleId = EntityId.read(objectNode.get("ruleId").asText()),
      metricType = objectNode.get("metricType").asText(),
      anchorDate = new Date(objectNode.get("anchorDate").asLong()),
      warningDate = new Date(objectNode.get("warningDate").asLong()),
      breachDate = new Date(objectNode.get("breachDate").asLong()),
      status = Option(objectNode.get("status")).map(v => SlaStatus.withName(v.asText())).orNull, // null when the node has no status
      totalPause = objectNode.get("totalPause").asLong(),
      pausedAt = Option(objectNode.get("pausedAt")).map(v => new Date(v.asLong())),
      resolvedAt = Option(objectNode.get("resolvedAt")).map(v => new Date(v.asLong())),
      nextNotificationAt = Option(objectNode.get("nextNotificationAt")).map(v => new Date(v.asLong()))
    )
  )
}

final case class SlaTransitionAuditDetails(
    ruleId: EntityId,
    ruleName: String,
    entityType: SlaEntityType,
    metricType: String,
    status: SlaStatus,
    warningDate: Long,
    breachDate: Long
)
/**
 * Reads and OWrites are derived from the case class fields, so field names are the JSON keys.
 */
object SlaTransitionAuditDetails {
  implicit val reads: Reads[SlaTransitionAuditDetails]   = Json.reads[SlaTransitionAuditDetails]
  implicit val writes: OWrites[SlaTransitionAuditDetails] = Json.writes[SlaTransitionAuditDetails]
}

class SlaStateCustomType extends CustomType[ObjectNode] with FilterableCustomType[ObjectNode] {

  /**
   * The keys mirror toObjectNode; ids, metric and status are keywords so they match exactly, and
   * the timestamps are date or long.
   */
  override def getMapping(information: KeyInformation, compat: AbstractESCompat): java.util.Map[String, AnyRef] = {
    val properties = ImmutableMap
      .builder[String, AnyRef]()
      .put("ruleId", compat.createKeywordMapping())
      .put("metricType", compat.createKeywordMapping())
      .put("status", compat.createKeywordMapping())
      .put("anchorDate", ImmutableMap.of("type", "date"))
      .put("warningDate", ImmutableMap.of("type", "date"))
      .put("breachDate", ImmutableMap.of("type", "date"))
      .put("totalPause", ImmutableMap.of("type", "long"))
      .put("pausedAt", ImmutableMap.of("type", "date"))
      .put("resolvedAt", ImmutableMap.of("type", "date"))
      .put("nextNotificationAt", ImmutableMap.of("type", "date"))
      .build()
    // Nested with dynamic false, so keys not listed above get no mapping.
    ImmutableMap.of("type", "nested", "dynamic", "false", "properties", properties)
  }

  /**
   * Only nodes from the mapping are accepted; anything else fails at indexing time.
   */
  override def convertToEsType(value: Any, keyInformation: KeyInformation): ObjectNode =
    value match {
      case o: ObjectNode => o
      case other         => throw new IllegalArgumentException(s"Unsupported type: ${other.getClass} (value: $other)")
    }

  override def getFilter(
      predicate: JanusGraphPredicate,
      key: String,
      value: Any,
      keyInformation: KeyInformation,
      compat: AbstractESCompat
  ): java.util.Map[String, AnyRef] = {
    // The wrapper is removed so the inner comparison applies to each nested field; other
    // predicates are used as given.
    val p = predicate match {
      case sp: SlaStatePredicate => sp.subPredicate
      case p                     => p
    }

    (value match {
      // A condition that cannot be parsed makes the final get throw.
      case objectNode: ObjectNode => SlaState.fromObjectNode(objectNode).map(s => buildFilter(p, key, Some(s), compat))
      // A null condition matches nothing.
      case null                   => Success(buildFilter(p, key, None, compat))
      case _                      => Failure(new IllegalArgumentException(s"Invalid SlaState predicate value: $value"))
    }).get
  }

  // Only the fields set in the condition take part in the filter
  private def buildFilter(
      predicate: JanusGraphPredicate,
      key: String,
      value: Option[SlaState],
      compat: AbstractESCompat
  ): java.util.Map[String, AnyRef] =
    // A condition field only filters when set: ruleId defined, metricType non-empty, status
    // non-null, a date other than epoch 0, totalPause other than 0, or an option present.
    value match {
      case None => ImmutableMap.of("match_none", ImmutableMap.of())
      case Some(s) =>
        // For example, a condition with only metricType "x" and status AtRisk yields two nested
        // filters, while a zero anchorDate contributes none.
        val filters = Seq(
          if (s.ruleId.isDefined) Some(nestedFilter(key, entityFilter(predicate, s"$key.ruleId", s.ruleId, compat))) else None,
          if (s.metricType.nonEmpty) Some(nestedFilter(key, stringFilter(predicate, s"$key.metricType", s.metricType, compat))) else None,
          if (s.status != null) Some(nestedFilter(key, stringFilter(predicate, s"$key.status", s.status.entryName, compat))) else None,
          if (s.anchorDate.getTime != 0) Some(nestedFilter(key, dateFilter(predicate, s"$key.anchorDate", s.anchorDate, compat))) else None,
          if (s.warningDate.getTime != 0) Some(nestedFilter(key, dateFilter(predicate, s"$key.warningDate", s.warningDate, compat))) else None,
          if (s.breachDate.getTime != 0) Some(nestedFilter(key, dateFilter(predicate, s"$key.breachDate", s.breachDate, compat))) else None,
          if (s.totalPause != 0) Some(nestedFilter(key, longFilter(predicate, s"$key.totalPause", s.totalPause, compat))) else None,
          s.pausedAt.map(d => nestedFilter(key, dateFilter(predicate, s"$key.pausedAt", d, compat))),
          s.resolvedAt.map(d => nestedFilter(key, dateFilter(predicate, s"$key.resolvedAt", d, compat))),
          s.nextNotificationAt.map(d => nestedFilter(key, dateFilter(predicate, s"$key.nextNotificationAt", d, compat)))
        ).flatten
        // No set fields gives match_none, not match-all; one filter is used alone; several are
        // joined with boolMust.
        filters match {
          case Seq()  => ImmutableMap.of("match_none", ImmutableMap.of())
          case Seq(f) => f
          case fs     => compat.boolMust(fs.asJava)
        }
    }
}

object SlaStateP {
  // Connective predicates are kept, the others are wrapped in a SlaStatePredicate
  def apply[A](p: P[A], fn: A => SlaState): P[SlaState] =
    UMapping.int.PredicateOpsDefs(p).mapPred(fn, {
      case cp: ConnectiveP[_] => cp
      // The bi-predicate is converted to a JanusGraph predicate so getFilter and test can apply it
      // field by field.
      case pred               => new P(new SlaStatePredicate(JanusGraphPredicateUtils.convert(pred.getBiPredicate)), pred.getValue)
    })
}

/**
 * Holds the comparison applied to each SlaState field that the condition sets.
 */
class SlaStatePredicate(val subPredicate: JanusGraphPredicate) extends JanusGraphPredicate {
  override def isValidCondition(condition: Any): Boolean = condition.isInstanceOf[ObjectNode]
  override def isValidValueType(clazz: Class[_]): Boolean = classOf[ObjectNode].isAssignableFrom(clazz)
  override def hasNegation(): Boolean                     = subPredicate.hasNegation
  override def isQNF(): Boolean                           = subPredicate.isQNF
  /**
   * The negated inner predicate is rewrapped, so negation is still applied per field and the
   * fields are still joined by AND.
   */
  override def negate(): JanusGraphPredicate              = new SlaStatePredicate(JanusGraphPredicateUtils.convert(subPredicate.negate()))
  /**
   * Both sides are parsed as SlaState; if either is not a parsable ObjectNode, the result is
   * false.
   */
  override def test(value: Any, condition: Any): Boolean = {
    val v = value match {
      case node: ObjectNode => SlaState.fromObjectNode(node).toOption
      case _                => None
    }
    val c = condition match {
      case node: ObjectNode => SlaState.fromObjectNode(node).toOption
      case _                => None
    }
    (v, c) match {
      // Mirrors buildFilter's field choice. When the condition sets status, pausedAt, resolvedAt
      // or nextNotificationAt, a value lacking it fails. For example, condition status Breached
      // against a value with null status is false.
      case (Some(sv), Some(sc)) =>
        (!sc.ruleId.isDefined || subPredicate.test(sv.ruleId, sc.ruleId)) &&
          (sc.metricType.isEmpty || subPredicate.test(sv.metricType, sc.metricType)) &&
          (sc.status == null || (sv.status != null && subPredicate.test(sv.status.entryName, sc.status.entryName))) &&
          (sc.anchorDate.getTime == 0 || subPredicate.test(sv.anchorDate, sc.anchorDate)) &&
          (sc.warningDate.getTime == 0 || subPredicate.test(sv.warningDate, sc.warningDate)) &&
          (sc.breachDate.getTime == 0 || subPredicate.test(sv.breachDate, sc.breachDate)) &&
          (sc.totalPause == 0 || subPredicate.test(sv.totalPause, sc.totalPause)) &&
          sc.pausedAt.forall(d => sv.pausedAt.exists(subPredicate.test(_, d))) &&
          sc.resolvedAt.forall(d => sv.resolvedAt.exists(subPredicate.test(_, d))) &&
          sc.nextNotificationAt.forall(d => sv.nextNotificationAt.exists(subPredicate.test(_, d)))
      case _ => false
    }
  }
  /**
   * Prints as the wrapped predicate.
   */
  override def toString(): String = subPredicate.toString
}

/**
 * Lets an entity that also carries organisation ids expose its SLA states as a set.
 */
trait HasSla extends Product with HasOrganisationIds {
  val slaStates: Set[SlaState]
}
