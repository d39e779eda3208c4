/*
 * Builds Elasticsearch search bodies as JSON and translates graph-traversal predicates into them.
 * An ESQuery is immutable: every builder returns a modified copy, and the companion's `and`/`or`
 * wrap the parts' query clauses in a `bool` query while merging their sort, size, offset and
 * aggregations. `predicateQuery` dispatches on the predicate's bi-predicate and recurses through
 * and/or connectives. It turns the operand into JSON with the private `toJson` and returns a
 * NotSupportedError failure for any predicate it cannot map.
 */
package org.cyvetra.elasticsearch.client

import org.apache.tinkerpop.gremlin.process.traversal.util.{AndP, OrP}
import org.apache.tinkerpop.gremlin.process.traversal.{Compare, Contains, P, Text => GremlinText}
import org.cyvetra.scalligraph.{NotSupportedError, RichSeq}
import org.janusgraph.core.attribute.{Text => JanusText}
import play.api.libs.json._

import java.util.Date
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The body of a search request: the query, its sort, size and offset and its aggregations. Queries
 * combined with `and` and `or` keep the sort, size, offset and aggregations of their parts.
 */
case class ESQuery(query: JsObject, sort: Seq[JsObject] = Nil, size: Option[Int] = None, from: Option[Int] = None, aggs: JsObject = JsObject.empty) {

  /**
   * The `query` key is always written; sort, size, from and aggs only when set. For example,
   * `matchAll.withSize(10).toJson` is `{"query":{"match_all":{}},"size":10}`.
   */
  def toJson: JsObject =
    Json.obj("query" -> query) ++
      JsObject(
        Seq(
          Option.when(sort.nonEmpty)("sort" -> JsArray(sort)),
          size.map(s => "size" -> JsNumber(s)),
          from.map(f => "from" -> JsNumber(f)),
          Option.when(aggs.fields.nonEmpty)("aggs" -> aggs)
        ).flatten
      )

  /**
   * A true flag wraps the query in `bool.must_not`, and false returns this same instance. Sort,
   * size, offset and aggregations stay as they were.
   */
  def negate(isNegate: Boolean): ESQuery = if (isNegate) copy(query = Json.obj("bool" -> Json.obj("must_not" -> Json.arr(query)))) else this

  /** The query on the nested documents at path */
  def nest(path: String): ESQuery = copy(query = Json.obj("nested" -> Json.obj("path" -> path, "query" -> query)))

  /** Sorts (after the sorts already set) on each field, in the order "asc" or "desc" */
  def addSort(fieldOrder: (String, String)*): ESQuery = copy(sort = sort ++ fieldOrder.map { case (field, order) => Json.obj(field -> Json.obj("order" -> order)) })

  def withSize(size: Int): ESQuery = copy(size = Some(size))

  def withFrom(from: Int): ESQuery = copy(from = Some(from))

  /** The aggregations become f(aggregations), for instance wrapped in a nested aggregation */
  def mapAggs(f: JsObject => JsObject): ESQuery = copy(aggs = f(aggs))
}

object ESQuery {
  val matchAll: ESQuery  = ESQuery(Json.obj("match_all" -> JsObject.empty))
  val matchNone: ESQuery = ESQuery(Json.obj("match_none" -> JsObject.empty))

  def and(queries: ESQuery*): ESQuery = combine("must", queries)

  /** No query: matches nothing */
  def or(queries: ESQuery*): ESQuery = if (queries.isEmpty) matchNone else combine("should", queries)

  /**
   * Sorts are concatenated in the order of the parts. Size and from come from the last part that
   * sets one: sizes None, 5, 20 give 20. Aggregations are merged left to right with `++`, so a
   * later part's aggregation of the same name replaces an earlier one.
   */
  private def combine(occur: String, queries: Seq[ESQuery]): ESQuery =
    ESQuery(
      Json.obj("bool" -> Json.obj(occur -> JsArray(queries.map(_.query)))),
      queries.flatMap(_.sort),
      queries.flatMap(_.size).lastOption,
      queries.flatMap(_.from).lastOption,
      queries.foldLeft(JsObject.empty)(_ ++ _.aggs)
    )

  def idsQuery(ids: String*): ESQuery = ESQuery(Json.obj("ids" -> Json.obj("values" -> ids)))

  def termQuery[V: Writes](field: String, value: V): ESQuery = ESQuery(Json.obj("term" -> Json.obj(field -> value)))

  def termsQuery[V: Writes](field: String, values: Seq[V]): ESQuery = ESQuery(Json.obj("terms" -> Json.obj(field -> values)))

  /** The values from `from` (included) to `to` (excluded) */
  def range[V: Writes](field: String, from: Option[V], to: Option[V]): ESQuery = rangeQuery(field, from.map("gte" -> Json.toJson(_)).toSeq ++ to.map("lt" -> Json.toJson(_)): _*)

  private def rangeQuery(field: String, bounds: (String, JsValue)*): ESQuery = ESQuery(Json.obj("range" -> Json.obj(field -> JsObject(bounds))))

  /** All the words of value, in any order, in the analysed field */
  def `match`(field: String, value: String): ESQuery = ESQuery(Json.obj("match" -> Json.obj(field -> Json.obj("query" -> value, "operator" -> "and"))))

  private def prefix(field: String, text: String): ESQuery = ESQuery(Json.obj("prefix" -> Json.obj(field -> text)))

  private def wildcard(field: String, pattern: String): ESQuery = ESQuery(Json.obj("wildcard" -> Json.obj(field -> Json.obj("value" -> pattern))))

  /**
   * Puts a backslash before `*`, `?` and `\` so that user text matches literally inside a wildcard
   * pattern; "a*b" becomes "a\*b".
   */
  private def escapeWildcard(s: String): String = s.flatMap(c => if (c == '*' || c == '?' || c == '\\') s"\\$c" else c.toString)

  /** The query of a predicate of the query API (comparisons, within/without, text predicates, and/or) on the field */
  def predicateQuery(field: String, predicate: P[Any]): Try[ESQuery] =
    predicate match {
      // Each sub-predicate is translated on the same field, and the results are combined into a
      // `must` bool (AndP) or a `should` bool (OrP).
      case p: AndP[_] => p.getPredicates.asScala.toTry(s => predicateQuery(field, s.asInstanceOf[P[Any]])).map(and(_: _*))
      case p: OrP[_]  => p.getPredicates.asScala.toTry(s => predicateQuery(field, s.asInstanceOf[P[Any]])).map(or(_: _*))
      case p =>
        // `value` and `text` are lazy, so only the branches that use them convert the operand.
        // `text` is the string itself when the operand is a JSON string, otherwise its JSON
        // rendering, so 42 becomes "42".
        lazy val value = toJson(p.getValue)
        lazy val text  = value.asOpt[String].getOrElse(value.toString)
        (p.getBiPredicate: AnyRef) match {
          case Compare.eq                                   => Success(termQuery(field, value))
          // `neq` and every "not" variant below are the positive query wrapped in `must_not` by
          // `negate(true)`.
          case Compare.neq                                  => Success(termQuery(field, value).negate(true))
          case Compare.lt                                   => Success(rangeQuery(field, "lt" -> value))
          case Compare.lte                                  => Success(rangeQuery(field, "lte" -> value))
          case Compare.gt                                   => Success(rangeQuery(field, "gt" -> value))
          case Compare.gte                                  => Success(rangeQuery(field, "gte" -> value))
          // A collection operand becomes the list of terms, and a single value is wrapped in a
          // one-element list.
          case Contains.within                              => Success(termsQuery(field, value.asOpt[Seq[JsValue]].getOrElse(Seq(value))))
          case Contains.without                             => Success(termsQuery(field, value.asOpt[Seq[JsValue]].getOrElse(Seq(value))).negate(true))
          case GremlinText.startingWith                     => Success(prefix(field, text))
          case GremlinText.notStartingWith                  => Success(prefix(field, text).negate(true))
          case GremlinText.endingWith                       => Success(wildcard(field, s"*${escapeWildcard(text)}"))
          case GremlinText.notEndingWith                    => Success(wildcard(field, s"*${escapeWildcard(text)}").negate(true))
          case GremlinText.containing                       => Success(wildcard(field, s"*${escapeWildcard(text)}*"))
          case GremlinText.notContaining                    => Success(wildcard(field, s"*${escapeWildcard(text)}*").negate(true))
          // A JanusGraph predicate whose name starts with NOT_ is negated back to its positive
          // form, translated, and then wrapped in `must_not`.
          case t: JanusText if t.name.startsWith("NOT_")    => janusTextQuery(field, t.negate().asInstanceOf[JanusText], text).map(_.negate(true))
          case t: JanusText                                 => janusTextQuery(field, t, text)
          case other                                        => Failure(NotSupportedError(s"The predicate $other is not supported by Elasticsearch queries"))
        }
    }

  private def janusTextQuery(field: String, predicate: JanusText, text: String): Try[ESQuery] =
    predicate match {
      case JanusText.CONTAINS                           => Success(`match`(field, text))
      case JanusText.CONTAINS_PHRASE                    => Success(ESQuery(Json.obj("match_phrase" -> Json.obj(field -> text))))
      // A plain prefix predicate and a contains-prefix predicate both produce the same `prefix`
      // query on the field.
      case JanusText.PREFIX | JanusText.CONTAINS_PREFIX => Success(prefix(field, text))
      case JanusText.REGEX | JanusText.CONTAINS_REGEX   => Success(ESQuery(Json.obj("regexp" -> Json.obj(field -> text))))
      case JanusText.FUZZY | JanusText.CONTAINS_FUZZY   => Success(ESQuery(Json.obj("fuzzy" -> Json.obj(field -> text))))
      case other                                        => Failure(NotSupportedError(s"The predicate $other is not supported by Elasticsearch queries"))
    }

  /** The JSON of a predicate value: dates as milliseconds, collections as arrays */
  private def toJson(value: Any): JsValue =
    // The order of cases matters: JSON values pass through unchanged, Option is unwrapped
    // recursively, and null or None become JsNull.
    value match {
      case js: JsValue                => js
      case null | None                => JsNull
      case Some(v)                    => toJson(v)
      case s: String                  => JsString(s)
      case b: Boolean                 => JsBoolean(b)
      case n: Int                     => JsNumber(n)
      case n: Long                    => JsNumber(n)
      case n: Double                  => JsNumber(n)
      // Numbers other than Int, Long and Double go through their string form, so a BigInteger or
      // BigDecimal keeps every digit.
      case n: java.lang.Number        => JsNumber(BigDecimal(n.toString))
      // A Date is written as epoch milliseconds, the numeric form that range and term queries
      // receive here.
      case d: Date                    => JsNumber(d.getTime)
      // Java and Scala collections are converted element by element, which is how `within` gets
      // its list of terms.
      case c: java.util.Collection[_] => JsArray(c.asScala.map(toJson).toSeq)
      case i: Iterable[_]             => JsArray(i.map(toJson).toSeq)
      // Any other value is sent as its toString text.
      case other                      => JsString(other.toString)
    }
}
