package org.cyvetra.thehive.controllers.v1

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal
import org.apache.tinkerpop.gremlin.structure.T
import org.cyvetra.scalligraph.BadRequestError
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal}
import play.api.libs.json._

import java.time.{Instant, YearMonth, ZoneOffset}
import java.time.temporal.ChronoUnit
import java.util.Date
import scala.jdk.CollectionConverters._
import scala.reflect.runtime.{universe => ru}
import scala.util.{Failure, Success, Try}

/**
 * Runs a query of the query API, then counts or aggregates the entities it gives. The aggregations
 * are computed in the graph (the Lucene index of the database computes none). Their JSON form:
 *  - `{"_agg": "count"}`: the number of entities;
 *  - `{"_agg": "field", "_field": "status", "_order": ["-count"], "_size": 10, "_missing": true}`:
 *    the entities grouped by value (order on `count` or `_key`, `-` for descending);
 *  - `{"_agg": "time", "_field": "_createdAt", "_interval": "1w"}`: grouped by periods (m, h, d, w,
 *    M, y) of a date, each period named by its first millisecond;
 * each with an optional `_name`, `_query` (a filter of the query API applied first) and, for the
 * groups, `_select` (the aggregations of each group, a count by default).
 */
class QueryAggregator(queryExecutor: QueryExecutor) {
  private lazy val graphType: ru.Type = ru.typeOf[Graph]
  private val intervalRegex           = "(\\d+)\\s*([a-zA-Z]+)".r

  /** The entities that the query gives, with the type of their traversal */
  def traversal(query: Query)(implicit graph: Graph, authContext: AuthContext): Try[(ru.Type, Traversal.Unk)] =
    Try(query((), graphType, graph, authContext)).flatMap {
      case t: Traversal[_, _, _] => Success(query.toType(graphType) -> t)
      case _                     => Failure(BadRequestError(s"The query ${query.name} doesn't give a list of entities"))
    }

  def count(query: Query)(implicit graph: Graph, authContext: AuthContext): Try[Long] = traversal(query).map(_._2.getCount())

  /** The result of each aggregation (read from its JSON once the type of the entities is known), by name */
  def aggregate(query: Query, aggregations: Seq[JsValue])(implicit graph: Graph, authContext: AuthContext): Try[JsObject] =
    traversal(query).flatMap {
      case (tpe, t) =>
        Try(JsObject(aggregations.map(readAggregation(tpe)).map(a => name(a) -> run(a, tpe, t))))
    }

  private def name(aggregation: Aggregation): String =
    aggregation match {
      case a: AggCount         => a.name.getOrElse("count")
      case a: FieldAggregation => a.name.getOrElse(a.fieldName)
      case a: TimeAggregation  => a.name.getOrElse(a.fieldName)
    }

  def readAggregation(tpe: ru.Type)(json: JsValue): Aggregation = {
    def string(key: String)   = (json \ key).asOpt[String]
    def field                 = string("_field").getOrElse(throw BadRequestError(s"The aggregation $json has no _field"))
    lazy val subAggregations  = (json \ "_select").asOpt[Seq[JsValue]].getOrElse(Nil).map(readAggregation(tpe))
    val filter = (json \ "_query").toOption.map { q =>
      queryExecutor.filterQuery.paramReader(tpe).reads(q).fold(e => throw BadRequestError(s"Invalid _query: ${JsError.toJson(e)}"), identity)
    }
    string("_agg") match {
      case Some("count") => AggCount(string("_name"), filter)
      case Some("field") =>
        val order = (json \ "_order").asOpt[Seq[String]].getOrElse(Seq("-count"))
        FieldAggregation(string("_name"), field, order, (json \ "_size").asOpt[Int], (json \ "_missing").asOpt[Boolean].contains(true), subAggregations, filter)
      case Some("time") =>
        val (interval, unit) = string("_interval").getOrElse("1d") match {
          case intervalRegex(n, u) => n.toLong -> units.getOrElse(u, throw BadRequestError(s"Unknown interval unit $u"))
          case other               => throw BadRequestError(s"Invalid interval $other")
        }
        TimeAggregation(string("_name"), field, interval, unit, subAggregations, filter)
      case other => throw BadRequestError(s"Unknown aggregation ${other.getOrElse("")} (count, field or time expected)")
    }
  }

  private lazy val units: Map[String, ChronoUnit] = Map(
    "m" -> ChronoUnit.MINUTES,
    "h" -> ChronoUnit.HOURS,
    "d" -> ChronoUnit.DAYS,
    "w" -> ChronoUnit.WEEKS,
    "M" -> ChronoUnit.MONTHS,
    "y" -> ChronoUnit.YEARS
  )

  /** The traversal is cloned before each use: the gremlin steps are added to it */
  def run(aggregation: Aggregation, tpe: ru.Type, traversal: Traversal.Unk)(implicit authContext: AuthContext): JsValue = {
    def filtered = aggregation.filter.fold[Traversal.Unk](traversal.clone())(_(publicProperties, tpe, traversal.clone(), authContext))
    aggregation match {
      case _: AggCount => JsNumber(filtered.getCount())
      case a: FieldAggregation =>
        val groups  = group(filtered, tpe, a.fieldName)(_.toString).toSeq
        val sorted  = a.order.foldRight(groups.sortBy(-_._2.size))((o, g) => sortGroups(g, o))
        val missing = if (a.includeMissing) Seq("_missing" -> missingIds(filtered, tpe, a.fieldName)) else Nil
        groupResults(sorted.take(a.size.getOrElse(sorted.size)) ++ missing, a.subAggs, tpe, traversal)
      case a: TimeAggregation =>
        val period = a.unit.getDuration.toMillis * a.interval
        val groups = group(filtered, tpe, a.fieldName) {
          case d: Date if a.unit == ChronoUnit.MONTHS => monthPeriodStart(d.getTime, a.interval).toString
          case d: Date if a.unit == ChronoUnit.YEARS  => monthPeriodStart(d.getTime, 12 * a.interval).toString
          case d: Date => (Math.floorDiv(d.getTime, period) * period).toString
          case other   => throw BadRequestError(s"${a.fieldName} is not a date ($other)")
        }
        groupResults(groups.toSeq.sortBy(_._1.toLong), a.subAggs, tpe, traversal)
    }
  }

  private def publicProperties: PublicProperties = queryExecutor.publicProperties

  /** The first millisecond (UTC) of the calendar period of `months` months that contains `time` */
  private def monthPeriodStart(time: Long, months: Long): Long = {
    val origin  = YearMonth.of(1970, 1)
    val elapsed = ChronoUnit.MONTHS.between(origin, YearMonth.from(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC)))
    origin.plusMonths(Math.floorDiv(elapsed, months) * months).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant.toEpochMilli
  }

  private def sortGroups(groups: Seq[(String, Seq[AnyRef])], order: String): Seq[(String, Seq[AnyRef])] =
    order.stripPrefix("+") match {
      case "count"  => groups.sortBy(_._2.size)
      case "-count" => groups.sortBy(-_._2.size)
      case "_key"   => groups.sortBy(_._1)
      case "-_key"  => groups.sortBy(_._1)(Ordering[String].reverse)
      case other    => throw BadRequestError(s"Unknown order $other (count or _key expected)")
    }

  private def groupResults(groups: Seq[(String, Seq[AnyRef])], subAggs: Seq[Aggregation], tpe: ru.Type, traversal: Traversal.Unk)(implicit
      authContext: AuthContext
  ): JsObject =
    JsObject(groups.map {
      case (key, ids) =>
        val members = withRaw(traversal.clone())(_.hasId(P.within(ids.asJava)))
        val aggs    = if (subAggs.isEmpty) Seq(AggCount(None, None)) else subAggs
        key -> JsObject(aggs.map(a => name(a) -> run(a, tpe, members)))
    })

  private def property(tpe: ru.Type, fieldName: String): (PropertyPath, PublicProperty) = {
    val path = PropertyPath(fieldName)
    path -> publicProperties.get(path, tpe).getOrElse(throw BadRequestError(s"There is no property $fieldName to aggregate on"))
  }

  /** The ids of the entities grouped by the keys of their values (an entity with several values is in several groups) */
  private def group(traversal: Traversal.Unk, tpe: ru.Type, fieldName: String)(key: Any => String)(implicit authContext: AuthContext): Map[String, Seq[AnyRef]] = {
    val (path, p) = property(tpe, fieldName)
    val values    = p.sortKey(path, traversal, authContext).asInstanceOf[GraphTraversal[Any, Any]]
    p.filter(path, traversal, authContext, Left(true))
      .raw
      .asInstanceOf[GraphTraversal[Any, Any]]
      .project[Any]("id", "values")
      .by(T.id)
      .by(values.fold())
      .toList
      .asScala
      .toSeq
      .flatMap(m => m.get("values").asInstanceOf[java.util.List[Any]].asScala.map(v => key(v) -> m.get("id").asInstanceOf[AnyRef]))
      .groupMap(_._1)(_._2)
  }

  private def missingIds(traversal: Traversal.Unk, tpe: ru.Type, fieldName: String)(implicit authContext: AuthContext): Seq[AnyRef] = {
    val (path, p) = property(tpe, fieldName)
    p.filter(path, traversal, authContext, Left(false)).raw.asInstanceOf[GraphTraversal[Any, AnyRef]].id().toList.asScala.toSeq
  }

  private def withRaw(traversal: Traversal.Unk)(f: GraphTraversal[Any, Any] => GraphTraversal[_, _]): Traversal.Unk =
    traversal.asInstanceOf[Traversal[Any, Any, Converter[Any, Any]]].onRaw(r => f(r.asInstanceOf[GraphTraversal[Any, Any]]).asInstanceOf[GraphTraversal[_, Any]])
}
