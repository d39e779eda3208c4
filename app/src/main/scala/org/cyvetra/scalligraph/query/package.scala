/*
 * Shared helpers for the query code: a cast that gives an unknown traversal fully Any-typed
 * parameters, two runtime-reflection checks that tell whether a type is a traversal and what it
 * yields, and a conversion of plain query results into Play JSON. The reflection helpers compare
 * against the Traversal.Unk type symbol, which is computed lazily once and shared. toJson recurses
 * through options, maps and collections, so nested results convert in one call.
 */
package org.cyvetra.scalligraph

import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal}
import play.api.libs.json._

import java.util.Date
import scala.reflect.runtime.{universe => ru}

package object query {
  private[query] type AnyTraversal = Traversal[Any, Any, Converter[Any, Any]]

  private[query] implicit class UnknownTraversalOps(traversal: Traversal.Unk) {
    /**
     * The cast only changes the static type; nothing is converted or checked.
     */
    def any: AnyTraversal = traversal.asInstanceOf[AnyTraversal]
  }

  private[query] lazy val graphType: ru.Type            = ru.typeOf[Graph]
  private lazy val traversalSymbol: ru.Symbol           = ru.typeOf[Traversal.Unk].typeSymbol
  private[query] def isTraversal(tpe: ru.Type): Boolean = tpe <:< ru.typeOf[Traversal.Unk]

  /** The type of the values of a traversal type (Case with Entity for a Traversal.V[Case]) */
  private[query] def elementType(tpe: ru.Type): ru.Type =
    // A type that does not extend Traversal has no such base type, gets NoType and is returned as
    // it is.
    tpe.dealias.baseType(traversalSymbol) match {
      case ru.NoType => tpe
      case t         => t.typeArgs.head
    }

  /** The JSON of a plain value that a query gives (a count, a string, a list of them…) */
  private[query] def toJson(value: Any): JsValue =
    // Order matters: Option is unwrapped recursively, boxed numbers hit the Int, Long and Double
    // cases before the generic java.lang.Number, and Map is tested before Iterable because a Map
    // is also an Iterable and would otherwise become an array of pairs.
    value match {
      case js: JsValue         => js
      case null | None         => JsNull
      case Some(v)             => toJson(v)
      case s: String           => JsString(s)
      case b: Boolean          => JsBoolean(b)
      case n: Int              => JsNumber(n)
      case n: Long             => JsNumber(n)
      case n: Double           => JsNumber(n)
      case n: Float            => JsNumber(BigDecimal(n.toDouble))
      // Other numbers, such as BigInteger or Short, go through their decimal string, so no
      // precision is lost.
      case n: java.lang.Number => JsNumber(BigDecimal(n.toString))
      // A Date becomes its epoch milliseconds.
      case d: Date             => JsNumber(d.getTime)
      case id: EntityIdOrName  => JsString(id.toString)
      // Keys are turned into strings with toString; two keys with the same string collapse into
      // one entry.
      case m: Map[_, _]        => JsObject(m.map { case (k, v) => k.toString -> toJson(v) })
      case i: Iterable[_]      => JsArray(i.map(toJson).toSeq)
      case other               => throw BadRequestError(s"The query gives ${other.getClass.getSimpleName}, which has no JSON output")
    }
}
