package org.cyvetra.scalligraph.query

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.{Graph, IteratorOutput, Traversal}
import org.cyvetra.scalligraph.{BadConfigurationError, DeprecatedAttributeError, DeprecatedInvalidFormatAttributeError}
import org.scalactic.{Bad, Every, Good, One, Or}
import play.api.libs.json._
import play.api.mvc.Result

import scala.concurrent.ExecutionContext
import scala.reflect.runtime.{universe => ru}
import scala.util.Try

/** The JSON of a query result; `total` is the number of results of all pages when the page step asked for it. */
class QueryOutput(json: JsValue, val total: Option[Long]) extends Output[JsValue](json, json)

/**
 * Runs the queries of an API version: a JSON list of steps
 * (`[{"_name": "listCase"}, {"_name": "filter", …}, {"_name": "sort", …}, {"_name": "page", …}]`),
 * each one of `queries` or a generic step (filter, sort, count, limit) that applies to what the
 * previous one gives. A result that is not rendered yet is rendered by the `output` step of its type.
 */
trait QueryExecutor {
  val db: Database
  val ec: ExecutionContext
  def publicProperties: PublicProperties
  def queries: Seq[ParamQuery[_]]

  /** The first and the last API versions that the executor serves */
  val version: (Int, Int)

  /** The index backend that may run filters, sorts and pages instead of the graph */
  def getQueryContext(graph: Graph): Try[QueryContext[_]]

  /** Whether an index backend may run the queries (a feature flag); without one that can, the graph runs them */
  def useDirectQuery: Boolean = false

  lazy val filterQuery: FilterQuery = FilterQuery(publicProperties)

  private lazy val allQueries: Seq[ParamQuery[_]] =
    queries ++ Seq(filterQuery, new SortQuery(publicProperties), QueryExecutor.countQuery, QueryExecutor.limitQuery)

  lazy val parser: FieldsParser[Query] = FieldsParser[Query]("query") {
    case (path, FSeq(steps)) if steps.nonEmpty =>
      steps
        .zipWithIndex
        .foldLeft[(ru.Type, Option[Query]) Or Every[DeprecatedAttributeError]](Good(graphType -> None)) {
          case (previous, (step, index)) =>
            previous.flatMap {
              case (tpe, query) =>
                parseStep(path / s"[$index]", tpe, step).map(q => q.toType(tpe) -> Some(query.fold(q)(_.andThen(q))))
            }
        }
        .map(_._2.get)
  }

  lazy val reader: Reads[Query] = Reads { json =>
    parser(Field(json)) match {
      case Good(query) => JsSuccess(query)
      case Bad(errors) => JsError(errors.toSeq.map(e => JsPath \ e.name -> Seq(JsonValidationError(e.getMessage))))
    }
  }

  private def parseStep(path: FPath, tpe: ru.Type, step: Field): Query Or Every[DeprecatedAttributeError] =
    step.get("_name") match {
      case FString(name) =>
        allQueries.find(q => q.name == name && q.checkFrom(tpe)) match {
          case Some(q) => q.paramParser(tpe)(path, step).map(q.asInstanceOf[ParamQuery[Any]].toQuery)
          case None =>
            Bad(One(DeprecatedInvalidFormatAttributeError((path / "_name").toString, s"a step that applies to ${typeName(tpe)}", Set.empty, step)))
        }
      case _ => Bad(One(DeprecatedInvalidFormatAttributeError(path.toString, "a query step with a _name", Set.empty, step)))
    }

  private def typeName(tpe: ru.Type): String = if (isTraversal(tpe)) s"a list of ${elementType(tpe)}" else tpe.toString

  /** Runs the query from the graph and renders its result, with the total when the page step asked for it */
  def execute(q: Query, graph: Graph, authContext: AuthContext): Try[Output[_]] =
    Try {
      run(q, graph, authContext) match {
        case IteratorOutput(result, totalSize) => new QueryOutput(JsArray(result.toVector), totalSize.map(_()))
        case output: Output[_]                 => new QueryOutput(output.content, None)
        case other                             => new QueryOutput(plainJson(other), None)
      }
    }

  /** Runs the query in a read-only transaction; each result keeps only the fields included, or loses those excluded */
  def execute(q: Query, includeFields: Set[String], excludeFields: Set[String])(implicit request: AuthenticatedRequest[_]): Try[Output[_]] =
    db.roTransaction(graph => execute(q, graph, request)).map {
      case output: QueryOutput => new QueryOutput(selectFields(output.content, includeFields, excludeFields), output.total)
      case output              => output
    }

  /** Streams the results, each selected like those of `execute`, to toResult; the transaction ends with the stream */
  def execute(q: Query, includeFields: Set[String], excludeFields: Set[String], toResult: Source[JsValue, NotUsed] => Result)(implicit
      request: AuthenticatedRequest[_]
  ): Try[Result] =
    Try {
      toResult(db.source { graph =>
        val results = run(q, graph, request) match {
          case IteratorOutput(result, _) => result
          case output: Output[_]         => elements(output.content)
          case other                     => elements(plainJson(other))
        }
        results.map(selectFields(_, includeFields, excludeFields))
      })
    }

  private def elements(json: JsValue): Iterator[JsValue] =
    json match {
      case JsArray(values) => values.iterator
      case other           => Iterator.single(other)
    }

  /** What the query gives, rendered by the `output` step of its type when there is one */
  private def run(q: Query, graph: Graph, authContext: AuthContext): Any = {
    val tpe   = q.toType(graphType)
    val value = q((), graphType, graph, authContext)
    allQueries.collectFirst { case o: Query if o.name == "output" && o.checkFrom(tpe) => o }.fold(value)(_((), tpe, value, authContext))
  }

  private def plainJson(value: Any): JsValue =
    value match {
      case t: Traversal[_, _, _] => toJson(t.toSeq)
      case other                 => toJson(other)
    }

  private def selectFields(json: JsValue, includeFields: Set[String], excludeFields: Set[String]): JsValue =
    json match {
      case JsArray(values)                         => JsArray(values.map(selectFields(_, includeFields, excludeFields)))
      case obj: JsObject if includeFields.nonEmpty => JsObject(obj.fields.filter(f => includeFields.contains(f._1)))
      case obj: JsObject                           => JsObject(obj.fields.filterNot(f => excludeFields.contains(f._1)))
      case other                                   => other
    }
}

object QueryExecutor {

  /** `{"_name": "count"}`: the number of elements */
  val countQuery: Query = Query[Traversal.Unk, Long]("count", (traversal, _) => traversal.getCount())

  /** `{"_name": "limit", "count": 10}`: the first elements */
  val limitQuery: ParamQuery[Long] = {
    implicit val countParser: FieldsParser[Long] = FieldsParser.long.on("count")
    new ParamQuery[Long] {
      override val name: String                                  = "limit"
      override def paramParser(tpe: ru.Type): FieldsParser[Long] = countParser
      override def checkFrom(t: ru.Type): Boolean                = isTraversal(t)
      override def toType(t: ru.Type): ru.Type                   = t
      override def apply(max: Long, fromType: ru.Type, from: Any, authContext: AuthContext): Any = from.asInstanceOf[Traversal.Unk].any.limit(max)
    }
  }

  /**
   * The executor of an API version: the queries and properties of every executor that serves it,
   * read at its first use, so that the modules built later have registered theirs.
   */
  def merged(apiVersion: Int, executors: => Seq[QueryExecutor]): QueryExecutor =
    new QueryExecutor {
      private lazy val selected = {
        val serving = executors.filter(e => e.version._1 <= apiVersion && apiVersion <= e.version._2)
        if (serving.isEmpty) throw BadConfigurationError(s"No query executor serves version $apiVersion")
        serving
      }
      override lazy val db: Database                                   = selected.head.db
      override lazy val ec: ExecutionContext                           = selected.head.ec
      override lazy val publicProperties: PublicProperties             = selected.map(_.publicProperties).reduce(_ ++ _)
      override lazy val queries: Seq[ParamQuery[_]]                    = selected.flatMap(_.queries)
      override val version: (Int, Int)                                 = (apiVersion, apiVersion)
      override def getQueryContext(graph: Graph): Try[QueryContext[_]] = selected.head.getQueryContext(graph)
      override def useDirectQuery: Boolean                             = selected.head.useDirectQuery
    }
}

/** The `sort` step: `{"_name": "sort", "_fields": [{"_createdAt": "desc"}, "+title", "-status"]}` */
class SortQuery(publicProperties: PublicProperties) extends ParamQuery[InputSort] {
  override val name: String                   = "sort"
  override def checkFrom(t: ru.Type): Boolean = isTraversal(t)
  override def toType(t: ru.Type): ru.Type    = t
  override def apply(sort: InputSort, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
    sort(publicProperties, fromType, from.asInstanceOf[Traversal.Unk], authContext)

  private val fieldOrder: FieldsParser[(String, Order)] = FieldsParser[(String, Order)]("sort field")(FieldsParser.unlift {
    case (_, FObject(fields)) =>
      fields.toSeq match {
        case Seq((field, FString(order))) => orders.get(order.toLowerCase).map(o => Good(field -> o))
        case _                            => None
      }
    case (_, FString(field)) if field.startsWith("-") => Some(Good(field.drop(1) -> Order.desc))
    case (_, FString(field)) if field.startsWith("+") => Some(Good(field.drop(1) -> Order.asc))
    case (_, FString(field))                          => Some(Good(field -> Order.asc))
    case _                                            => None
  })

  private lazy val orders: Map[String, Order] = Map("asc" -> Order.asc, "desc" -> Order.desc)

  override def paramParser(tpe: ru.Type): FieldsParser[InputSort] = fieldOrder.sequence.on("_fields").map("sort")(InputSort(_: _*))
}
