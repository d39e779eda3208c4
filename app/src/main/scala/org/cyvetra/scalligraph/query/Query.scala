package org.cyvetra.scalligraph.query

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{FieldsParser, Renderer}
import org.cyvetra.scalligraph.services.{VertexSrv, VisibilityFilter}
import org.cyvetra.scalligraph.traversal.{Graph, IteratorOutput, Traversal}

import scala.reflect.runtime.{universe => ru}

/**
 * A step of a query, named `name` in the JSON of the query: it applies to what the previous step
 * gives (of a type for which `checkFrom` holds) and gives a value of type `toType`. Its parameter P is
 * read from the JSON object of the step.
 */
abstract class ParamQuery[P] { self =>
  def name: String
  def paramParser(tpe: ru.Type): FieldsParser[P]
  def checkFrom(t: ru.Type): Boolean
  def toType(t: ru.Type): ru.Type
  def apply(param: P, fromType: ru.Type, from: Any, authContext: AuthContext): Any

  /** This step under another name */
  def rename(newName: String): ParamQuery[P] =
    new ParamQuery[P] {
      override val name: String                               = newName
      override def paramParser(tpe: ru.Type): FieldsParser[P] = self.paramParser(tpe)
      override def checkFrom(t: ru.Type): Boolean             = self.checkFrom(t)
      override def toType(t: ru.Type): ru.Type                = self.toType(t)
      override def apply(param: P, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
        self(param, fromType, from, authContext)
    }

  /** This step with its parameter */
  def toQuery(param: P): Query =
    new Query {
      override val name: String                   = self.name
      override def checkFrom(t: ru.Type): Boolean = self.checkFrom(t)
      override def toType(t: ru.Type): ru.Type    = self.toType(t)
      override def apply(unit: Unit, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
        self(param, fromType, from, authContext)
    }
}

/** A step without parameter, or a whole query: a chain of steps that starts from the graph. */
abstract class Query extends ParamQuery[Unit] { self =>
  override def paramParser(tpe: ru.Type): FieldsParser[Unit] = FieldsParser.good(())

  /** This query, then `next` on what it gives */
  def andThen(next: Query): Query =
    new Query {
      override val name: String                   = s"${self.name}/${next.name}"
      override def checkFrom(t: ru.Type): Boolean = self.checkFrom(t)
      override def toType(t: ru.Type): ru.Type    = next.toType(self.toType(t))
      override def apply(unit: Unit, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
        next((), self.toType(fromType), self((), fromType, from, authContext), authContext)
    }
}

object Query {

  /** A first step, which starts from the graph */
  def init[T: ru.TypeTag](queryName: String, f: (Graph, AuthContext) => T): Query =
    new Query {
      override val name: String                   = queryName
      override def checkFrom(t: ru.Type): Boolean = t <:< graphType
      override def toType(t: ru.Type): ru.Type    = ru.typeOf[T]
      override def apply(unit: Unit, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
        f(from.asInstanceOf[Graph], authContext)
    }

  /** `list<Label>`: the entities of the service, those visible to the user if the service restricts them */
  def init[E <: Product: ru.TypeTag](srv: VertexSrv[E]): Query =
    init[Traversal.V[E]](
      s"list${srv.model.label}",
      (graph, authContext) =>
        srv match {
          case v: VisibilityFilter =>
            v.visibleFilter(graph, authContext)(PublicProperties.empty, ru.typeOf[Traversal.V[E]], srv.startTraversal(graph), authContext)
              .asInstanceOf[Traversal.V[E]]
          case _ => srv.startTraversal(graph)
        }
    )

  /** A first step with a parameter */
  def initWithParam[P: FieldsParser, T: ru.TypeTag](queryName: String, f: (P, Graph, AuthContext) => T): ParamQuery[P] =
    withParam[P, Graph, T](queryName, f)

  def withParam[P: FieldsParser, F: ru.TypeTag, T: ru.TypeTag](queryName: String, f: (P, F, AuthContext) => T): ParamQuery[P] =
    new ParamQuery[P] {
      override val name: String                               = queryName
      override def paramParser(tpe: ru.Type): FieldsParser[P] = FieldsParser[P]
      override def checkFrom(t: ru.Type): Boolean             = t <:< ru.typeOf[F]
      override def toType(t: ru.Type): ru.Type                = ru.typeOf[T]
      override def apply(param: P, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
        f(param, from.asInstanceOf[F], authContext)
    }

  def apply[F: ru.TypeTag, T: ru.TypeTag](queryName: String, f: (F, AuthContext) => T): Query =
    new Query {
      override val name: String                   = queryName
      override def checkFrom(t: ru.Type): Boolean = t <:< ru.typeOf[F]
      override def toType(t: ru.Type): ru.Type    = ru.typeOf[T]
      override def apply(unit: Unit, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
        f(from.asInstanceOf[F], authContext)
    }

  /** The `page` step of the traversals of type F: the range that f makes from the parameter */
  def page[P: FieldsParser, F: ru.TypeTag](f: P => RangeQuery.Typed[F]): ParamQuery[P] =
    new ParamQuery[P] {
      override val name: String                               = "page"
      override def paramParser(tpe: ru.Type): FieldsParser[P] = FieldsParser[P]
      override def checkFrom(t: ru.Type): Boolean             = t <:< ru.typeOf[F]
      override def toType(t: ru.Type): ru.Type                = ru.typeOf[IteratorOutput]
      override def apply(param: P, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
        f(param).page(from.asInstanceOf[F], authContext)
    }

  /** The `output` step of the traversals of E: every E, rendered */
  def output[E: Renderer: ru.TypeTag]: Query =
    outputQuery[E](t => isTraversal(t) && elementType(t) <:< ru.typeOf[E], (from, _) => from.asInstanceOf[Traversal[E, _, _]])

  /** The `output` step of the values of type F: what f makes of them, rendered */
  def output[O, F: ru.TypeTag](f: F => Traversal[O, _, _])(implicit renderer: Renderer[O]): Query =
    outputQuery[O](_ <:< ru.typeOf[F], (from, _) => f(from.asInstanceOf[F]))

  def outputWithContext[O, F: ru.TypeTag](f: (F, AuthContext) => Traversal[O, _, _])(implicit renderer: Renderer[O]): Query =
    outputQuery[O](_ <:< ru.typeOf[F], (from, authContext) => f(from.asInstanceOf[F], authContext))

  private def outputQuery[O](check: ru.Type => Boolean, f: (Any, AuthContext) => Traversal[O, _, _])(implicit renderer: Renderer[O]): Query =
    new Query {
      override val name: String                   = "output"
      override def checkFrom(t: ru.Type): Boolean = check(t)
      override def toType(t: ru.Type): ru.Type    = ru.typeOf[IteratorOutput]
      override def apply(unit: Unit, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
        IteratorOutput(f(from, authContext).toIterator.map(renderer.toOutput(_).content), None)
    }
}

/**
 * The page `[from, to[` of a traversal, with the number of all its results if `withSize`; `transform`
 * is applied to the page (to add what the output shows).
 */
class RangeQuery(val from: Long, val to: Long, val withSize: Boolean)(val transform: (Traversal.Unk, AuthContext) => Traversal.Unk)

object RangeQuery {

  /** A range of the values of type F (traversals), whose page is rendered by the renderer of what f gives */
  class Typed[F](from: Long, to: Long, withSize: Boolean, f: (F, AuthContext) => Traversal.Unk, renderer: Renderer[Any])
      extends RangeQuery(from, to, withSize)((t, authContext) => f(t.asInstanceOf[F], authContext)) {

    def page(value: F, authContext: AuthContext): IteratorOutput = {
      val traversal = value.asInstanceOf[Traversal.Unk]
      val total     = if (withSize) Some(() => traversal.clone().getCount()) else None
      val page      = f(traversal.clone().range(from, to).asInstanceOf[F], authContext)
      IteratorOutput(page.any.toIterator.map(renderer.toOutput(_).content), total)
    }
  }

  class Builder(from: Long, to: Long, withSize: Boolean) {
    def apply[F, V](f: (F, AuthContext) => Traversal[V, _, _])(implicit renderer: Renderer[V]): Typed[F] =
      new Typed[F](from, to, withSize, f, renderer.asInstanceOf[Renderer[Any]])

    def apply[F, V](f: (F, AuthContext) => Traversal[V, _, _], renderer: Renderer[V])(implicit d: DummyImplicit): Typed[F] =
      new Typed[F](from, to, withSize, f, renderer.asInstanceOf[Renderer[Any]])
  }

  /** The type argument only documents the type of the traversals that the range applies to */
  def apply[X](from: Long, to: Long, withSize: Boolean): Builder = new Builder(from, to, withSize)
}
