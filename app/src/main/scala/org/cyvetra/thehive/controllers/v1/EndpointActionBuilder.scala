/*
 * Builds the list action of an entity endpoint. The request's filter tree is compiled into
 * traversal steps, its sort fields become keys of one order step, and the result is counted if
 * asked, then paged and rendered. Field names are resolved through publicProperties, so an unknown
 * name in the filter or the sort fails the request with BadRequestError before the graph is
 * queried.
 */
package org.cyvetra.thehive.controllers.v1

import cats.implicits._
import org.apache.pekko.stream.scaladsl.Source
import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal
import org.cyvetra.scalligraph.BadRequestError
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.endpoint.{EndpointBuilder, InputList, ListFilter}
import org.cyvetra.scalligraph.controllers.{AuthCallableAction, OutputList, PropertyPath}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{PublicProperties, PublicProperty}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.CapabilityEndpoint
import play.api.libs.json.JsValue

import scala.reflect.runtime.{universe => ru}
import scala.util.{Failure, Success, Try}

/**
 * The action of the list endpoint of an entity (EndpointBuilder.list): the entities that `initial`
 * gives, filtered and sorted on the public properties named in the request, in the range asked, as
 * `render` shows them.
 */
class EndpointActionBuilder[E <: Product: ru.TypeTag, O](
    withEndpoint: CapabilityEndpoint,
    endpointBuilder: EndpointBuilder[O],
    db: Database,
    publicProperties: PublicProperties,
    initial: (Graph, AuthContext) => Traversal.V[E],
    render: (Traversal.V[E], AuthContext) => Traversal[O, _, _]
) {
  /**
   * A compiled filter: nested filters compose as functions before any is applied to the traversal.
   */
  private type Step = Traversal.V[E] => Traversal.V[E]

  def list(description: Option[String] = None): AuthCallableAction[InputList, OutputList[O]] =
    withEndpoint(endpointBuilder.list(description)).authRoTransaction(db) { implicit request => implicit graph =>
      val input = request.body
      for {
        filter <- input.filter.fold[Try[Step]](Success(identity))(filterStep(_, request))
        // Any order other than "desc", including a misspelt one, sorts ascending.
        sorts  <- input.sort.toList.traverse(s => property(s.field).map(p => (s.field, p, if (s.order == "desc") Order.desc else Order.asc)))
        filtered = filter(initial(graph, request))
        // one order step, with a key per field: the first field is the primary key
        traversal = sorts.foldLeft(if (sorts.isEmpty) filtered else filtered.onRaw(_.order())) {
          case (t, (name, prop, order)) =>
            // Example: sorting on title desc then _createdAt asc gives order().by(titleKey,
            // desc).by(createdKey, asc).
            val key = prop.sortKey(PropertyPath(name), t, request)
            t.onRaw(_.asInstanceOf[GraphTraversal[Any, Vertex]].by(key, order))
        }
        // Counted on a clone before range, so the total covers every filtered entity, not just the
        // page.
        total  = if (input.withTotal) Some(traversal.clone().getCount()) else None
        // from defaults to 0 and to to -1, which TinkerPop's range reads as no upper bound.
        values = render(traversal.range(input.from.getOrElse(0L), input.to.getOrElse(-1L)), request).toSeq
      } yield OutputList(Source(values), total)
    }

  private def property(name: String): Try[PublicProperty] =
    publicProperties
      .get(PropertyPath(name), ru.typeOf[Traversal.V[E]])
      .fold[Try[PublicProperty]](Failure(BadRequestError(s"Unknown property $name")))(Success(_))

  private def predicate(property: PublicProperty, operator: String, values: Seq[JsValue]): Try[P[_]] =
    // Every value is parsed with the property's filterValue first, so one bad value fails the
    // filter; "ne" and the default eq use only the first value, "in" uses all of them, and any
    // other operator name falls back to eq.
    values.toList.traverse(v => property.filterValue(v).asEither.left.map(e => BadRequestError(e.toString)).toTry).map { parsed =>
      operator match {
        case "ne" => P.neq(parsed.head)
        case "in" => P.within(parsed: _*)
        case _    => P.eq(parsed.head)
      }
    }

  private def filterStep(filter: ListFilter, authContext: AuthContext): Try[Step] =
    filter match {
      // And applies its steps one after another, Or and Not pass the compiled steps to the
      // traversal's or and not, and a failure in any nested filter fails the whole tree.
      case ListFilter.And(filters) => filters.toList.traverse(filterStep(_, authContext)).map(steps => (t: Traversal.V[E]) => steps.foldLeft(t)((s, f) => f(s)))
      case ListFilter.Or(filters)  => filters.toList.traverse(filterStep(_, authContext)).map(steps => (t: Traversal.V[E]) => t.or(steps: _*))
      case ListFilter.Not(f)       => filterStep(f, authContext).map(step => (t: Traversal.V[E]) => t.not(step))
      case ListFilter.Field(name, p) =>
        for {
          prop <- property(name)
          pred <- predicate(prop, p.operator, p.values)
        } yield (t: Traversal.V[E]) => prop.filter(PropertyPath(name), t, authContext, Right(pred)).asInstanceOf[Traversal.V[E]]
    }
}
