package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.DeprecatedAttributeCheckingError
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, Field, FieldsParser}
import org.cyvetra.scalligraph.query.{Query, QueryExecutor, QueryOutput}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.endpoints.v1.QueryEndpoints
import org.scalactic.{Bad, Good}
import play.api.libs.json.JsValue
import sttp.tapir.json.play._
import sttp.tapir.{Endpoint, EndpointIO, EndpointInput}

import scala.util.{Failure, Success, Try}

/**
 * The query API (POST /api/v1/query): `{"query": [steps…], "excludeFields": […]}` run by the query
 * executor of version 1 (that of every module, read at the first query); the total of a page asked
 * with `extraData: ["total"]` goes in X-Total.
 */
class QueryCtrl(withEndpoint: CapabilityEndpoint, queryExecutor: => QueryExecutor) extends BaseCtrl {
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(query)

  private lazy val executor: QueryExecutor            = queryExecutor
  private lazy val queryParser: FieldsParser[Query]   = executor.parser.on("query")
  private val fieldsParser: FieldsParser[Set[String]] = FieldsParser.string.set

  val query: AuthCallableAction[JsValue, (JsValue, Option[Long])] =
    withEndpoint(QueryCtrl.rawQuery).auth { implicit request =>
      val field         = Field(request.body)
      val includeFields = fieldsParser.on("includeFields")(field).getOrElse(Set.empty[String])
      val excludeFields = fieldsParser.on("excludeFields")(field).getOrElse(Set.empty[String])
      for {
        q <- queryParser(field) match {
          case Good(q)     => Success(q)
          case Bad(errors) => Failure(DeprecatedAttributeCheckingError(errors.toSeq))
        }
        output <- executor.execute(q, includeFields, excludeFields)
      } yield output match {
        case o: QueryOutput => o.content -> o.total
        case o              => o.content -> None
      }
    }
}

object QueryCtrl {

  /**
   * QueryEndpoints.query with its body read as plain JSON: the steps are parsed by the query
   * executor, whose queries are only known when the modules are built.
   */
  lazy val rawQuery: Endpoint[_, JsValue, _, (JsValue, Option[Long]), _] = {
    val endpoint = QueryEndpoints.query
    Endpoint(endpoint.securityInput, withJsonBody(endpoint.input).asInstanceOf[EndpointInput[JsValue]], endpoint.errorOutput, endpoint.output, endpoint.info)
  }

  private def withJsonBody(input: EndpointInput[_]): EndpointInput[_] =
    input match {
      case p: EndpointInput.Pair[_, _, _] =>
        p.copy(left = withJsonBody(p.left), right = withJsonBody(p.right))
      case p: EndpointIO.Pair[_, _, _] =>
        p.copy(left = withJsonBody(p.left).asInstanceOf[EndpointIO[Any]], right = withJsonBody(p.right).asInstanceOf[EndpointIO[Any]])
      case _: EndpointIO.Body[_, _] => jsonBody[JsValue]
      case other                    => other
    }
}
