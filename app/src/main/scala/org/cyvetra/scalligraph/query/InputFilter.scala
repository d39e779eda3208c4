/*
 * Builds and applies filters on traversals. Each InputFilter narrows a traversal, either through
 * the public properties of its type (IsDefinedFilter, PredicateFilter) or directly on graph keys
 * and ids, and AndFilter, OrFilter and NotFilter combine them. Most filters negate by flipping an
 * isNegate flag, which the shared negated helper turns into filterNot. FilterQuery reads a JSON
 * filter, compiles its tree against the public properties of the traversal type and applies the
 * result as the filter step, while InputSort orders a traversal by public properties.
 */
package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.{Order, P, TextP}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{FieldsParser, PropertyPath}
import org.cyvetra.scalligraph.filter.{Filter, FilterOp, FilterParser}
import org.cyvetra.scalligraph.models.{Mapping, UMapping}
import org.cyvetra.scalligraph.services.PredicateOps
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.utils.{FieldSelector, FieldSelectorBuilder}
import org.cyvetra.scalligraph.{BadRequestError, DeprecatedInvalidFormatAttributeError, EntityId, filter}
import org.janusgraph.core.attribute.Text
import org.scalactic.{Bad, Good, One}
import play.api.libs.json._

import scala.reflect.runtime.{universe => ru}

/** Keeps the elements of a traversal (whose type is `traversalType`) that match. */
trait InputFilter {
  def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk

  /** The filter that keeps the other elements */
  def negate: InputFilter = NotFilter(this)
}

object InputFilter {
  implicit class RichFilter(inputFilter: InputFilter) {
    def apply(publicProperties: PublicProperties)(traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
      inputFilter(publicProperties, traversalType, traversal, authContext)
  }

  /** The traversal through f, or without what f keeps */
  private[query] def negated(traversal: Traversal.Unk, isNegate: Boolean)(f: AnyTraversal => Traversal.Unk): Traversal.Unk =
    // filterNot keeps each element for which f yields nothing; for example, IdFilter(x, isNegate =
    // true) keeps every element except x.
    if (isNegate) traversal.any.filterNot(f) else f(traversal.any)
}

import org.cyvetra.scalligraph.query.InputFilter.negated

final case class AndFilter(inputFilters: Seq[InputFilter], isNegate: Boolean = false) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    // Each sub-filter narrows the output of the previous one; an empty list leaves the traversal
    // unchanged, so it matches everything.
    negated(traversal, isNegate)(t => inputFilters.foldLeft[Traversal.Unk](t)((acc, f) => f(publicProperties, traversalType, acc, authContext)))
  /**
   * Negating flips the flag rather than wrapping the filter in NotFilter.
   */
  override def negate: InputFilter = copy(isNegate = !isNegate)
}

object AndFilter {
  /**
   * Takes at least two filters; the generated apply still accepts any Seq.
   */
  def apply(first: InputFilter, second: InputFilter, others: InputFilter*): AndFilter = new AndFilter(first +: second +: others)
}

final case class OrFilter(inputFilters: Seq[InputFilter], isNegate: Boolean = false) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    // Each sub-filter becomes a traversal function given to or, so an element passes if any
    // sub-filter keeps it.
    negated(traversal, isNegate)(_.or(inputFilters.map(f => (t: AnyTraversal) => f(publicProperties, traversalType, t, authContext)): _*))
  override def negate: InputFilter = copy(isNegate = !isNegate)
}

final case class NotFilter(inputFilter: InputFilter) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    negated(traversal, isNegate = true)(inputFilter(publicProperties, traversalType, _, authContext))
  /**
   * Negating a NotFilter unwraps it, so a double negation gives back the inner filter.
   */
  override def negate: InputFilter = inputFilter
}

/** Matches everything, or nothing when negated */
final case class YesNoFilter(isNegate: Boolean = false) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    if (isNegate) traversal.any.empty else traversal
  override def negate: InputFilter = copy(isNegate = !isNegate)
}

final case class IdFilter(id: EntityId, isNegate: Boolean = false) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    negated(traversal, isNegate)(_.hasId(id))
  override def negate: InputFilter = copy(isNegate = !isNegate)
}

/**
 * A predicate on a field of the graph, whatever the public properties; its values are graph values.
 * `assertScalar` says that the field holds one value (index backends treat lists apart).
 */
final case class BasicFilter(fieldName: String, predicate: P[Any], assertScalar: Boolean, isNegate: Boolean) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    // unsafeHas tests the raw graph key, bypassing public properties, so the predicate's values
    // must already be graph values.
    negated(traversal, isNegate)(_.unsafeHas(fieldName, predicate))
  override def negate: InputFilter = copy(isNegate = !isNegate)
}

object BasicFilter {
  def apply(fieldName: String, predicate: P[_], assertScalar: Boolean): BasicFilter =
    new BasicFilter(fieldName, predicate.asInstanceOf[P[Any]], assertScalar, isNegate = false)

  /** The field equals the value (or, for a field of several values, holds it) */
  def unsafe(fieldName: String, value: Any, mapping: Mapping[_, _, _]): BasicFilter =
    // The value is converted with graphValue first; for example, Some(3) with Mapping.int becomes
    // a java Integer 3.
    BasicFilter(fieldName, P.eq(graphValue(mapping, value)): P[_], assertScalar = false)

  def of[T]: Builder[T] = new Builder[T]

  /** Filters on the fields of T, named by `_.field`, with domain values */
  class Builder[T] {
    def forField[A](selector: FieldSelectorBuilder[T] => FieldSelector[A], value: Any)(implicit mapping: UMapping[A]): BasicFilter =
      // The field name comes from the selector, and the mapping is resolved implicitly from the
      // field's type A.
      unsafe(selector(FieldSelectorBuilder[T]).name, value, mapping)

    def forFieldWithPredicate[A](selector: FieldSelectorBuilder[T] => FieldSelector[A], predicate: P[_])(implicit mapping: UMapping[A]): BasicFilter =
      BasicFilter(
        selector(FieldSelectorBuilder[T]).name,
        PredicateOps.PredicateOpsDefs(predicate.asInstanceOf[P[Any]]).mapValue[Any](graphValue(mapping, _)): P[_],
        assertScalar = false
      )
  }

  private[query] def graphValue(mapping: Mapping[_, _, _], value: Any): Any =
    value match {
      // An Option is unwrapped recursively; a value that fails the mapping's conversion with
      // ClassCastException (a String given to Mapping.int, say) is used unchanged.
      case Some(v) => graphValue(mapping, v)
      case v =>
        try mapping.asInstanceOf[Mapping[Any, Any, Any]].toGraph(v)
        catch { case _: ClassCastException => v }
    }
}

/** The field exists, or not when negated */
final case class BasicExistenceFilter(fieldName: String, isNegate: Boolean = false) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    // Uses unsafeHasNot rather than negated, so a negated filter keeps elements that lack the key.
    if (isNegate) traversal.any.unsafeHasNot(fieldName) else traversal.any.unsafeHas(fieldName)
  override def negate: InputFilter = copy(isNegate = !isNegate)
}

object BasicExistenceFilter {
  def of[T]: Builder[T] = new Builder[T]

  class Builder[T] {
    def exists[A](selector: FieldSelectorBuilder[T] => FieldSelector[A]): BasicExistenceFilter =
      BasicExistenceFilter(selector(FieldSelectorBuilder[T]).name)
    def notExists[A](selector: FieldSelectorBuilder[T] => FieldSelector[A]): BasicExistenceFilter =
      BasicExistenceFilter(selector(FieldSelectorBuilder[T]).name, isNegate = true)
  }
}

/** The public property at that path has a value (has none when negated) */
final case class IsDefinedFilter(propertyPath: PropertyPath, isNegate: Boolean, property: PublicProperty) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    // Negation is passed to the property as Left(!isNegate) instead of going through negated, so
    // the property decides how to test for a value.
    property.filter(propertyPath, traversal, authContext, Left(!isNegate))
  override def negate: InputFilter = copy(isNegate = !isNegate)
}

/** The public property at that path matches the predicate, whose values are those of the filter of the property */
final case class PredicateFilter(propertyPath: PropertyPath, predicate: P[_], isNegate: Boolean, property: PublicProperty) extends InputFilter {
  override def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    // The property builds the predicate step for this path; negation is then applied around it
    // with filterNot.
    negated(traversal, isNegate)(property.filter(propertyPath, _, authContext, Right(predicate)))
  override def negate: InputFilter = copy(isNegate = !isNegate)
}

/** The sort of a traversal on public properties, in the order of the fields */
final case class InputSort(fieldOrder: (String, Order)*) {
  def apply(publicProperties: PublicProperties, traversalType: ru.Type, traversal: Traversal.Unk, authContext: AuthContext): Traversal.Unk =
    // With no fields the traversal is returned as is, without an order step.
    if (fieldOrder.isEmpty) traversal
    else {
      val keys = fieldOrder.map {
        case (field, order) =>
          val path     = PropertyPath(field)
          // An unknown field throws BadRequestError directly; the error isn't returned as a value.
          val property = publicProperties.get(path, traversalType).getOrElse(throw BadRequestError(s"There is no property $field to sort on"))
          property.sortKey(path, traversal, authContext) -> order
      }
      traversal.any.onRaw { raw =>
        // One order step gets a by clause for each key in field order, so the first field is the
        // primary sort.
        keys.foldLeft(raw.asInstanceOf[org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal[Any, Any]].order()) {
          case (t, (key, order)) => t.by(key, order)
        }
      }
    }
}

/** The `filter` step: `{"_name": "filter", "_and": […]}` on the public properties of the traversal */
final case class FilterQuery(publicProperties: PublicProperties) extends ParamQuery[InputFilter] {
  override val name: String                   = "filter"
  override def checkFrom(t: ru.Type): Boolean = isTraversal(t)
  override def toType(t: ru.Type): ru.Type    = t
  override def apply(inputFilter: InputFilter, fromType: ru.Type, from: Any, authContext: AuthContext): Any =
    inputFilter(publicProperties, fromType, from.asInstanceOf[Traversal.Unk], authContext)

  def paramReader(tpe: ru.Type): Reads[InputFilter] =
    Reads(json =>
      FilterQuery.filterReader.reads(json).flatMap {
        case Right(f)    => FilterQuery.compile(f, publicProperties, tpe)
        case Left(other) => JsSuccess(other)
      }
    )

  override def paramParser(tpe: ru.Type): FieldsParser[InputFilter] =
    FieldsParser[InputFilter]("filter") {
      case (path, field) =>
        paramReader(tpe).reads(field.toJson) match {
          case JsSuccess(inputFilter, _) => Good(inputFilter)
          case JsError(errors) =>
            // All JSON errors are joined into one message of path-and-reason pairs and reported as
            // a single invalid-format error for the field.
            val reasons = errors.flatMap { case (p, e) => e.map(m => s"$p ${m.message}") }.mkString(", ")
            Bad(One(DeprecatedInvalidFormatAttributeError(path.toString, s"filter ($reasons)", Set.empty, field)))
        }
    }
}

object FilterQuery {
  /**
   * Passes itself to FilterParser.reads, so nested filters are read with the same reader.
   */
  lazy val filterReader: Reads[Either[InputFilter with Product, Filter]] = FilterParser.reads[InputFilter](filterReader)

  /** The InputFilter of a JSON filter, on the properties of the traversal type */
  def compile(inputFilter: Filter, publicProperties: PublicProperties, traversalType: ru.Type): JsResult[InputFilter] = {
    def sub(s: Either[Product, Filter]): JsResult[InputFilter] =
      s match {
        case Right(f)             => compile(f, publicProperties, traversalType)
        // A nested input filter is taken as is; any other product read at that place is rejected.
        case Left(i: InputFilter) => JsSuccess(i)
        case Left(other)          => JsError(s"$other is not a filter")
      }
    def property(field: String): JsResult[(PropertyPath, PublicProperty)] = {
      val path = PropertyPath(field)
      publicProperties
        .get(path, traversalType)
        .fold[JsResult[(PropertyPath, PublicProperty)]](JsError(s"There is no property $field to filter on"))(p => JsSuccess(path -> p))
    }
    def predicate(field: String, isNegate: Boolean = false)(values: PublicProperty => JsResult[P[_]]): JsResult[InputFilter] =
      for {
        found <- property(field)
        pred  <- values(found._2)
      } yield PredicateFilter(found._1, pred, isNegate, found._2)

    inputFilter match {
      // sequence gathers the errors of every sub-filter, so one response reports all bad fields.
      case filter.AndFilter(subFilters) => sequence(subFilters.map(sub)).map(AndFilter(_))
      case filter.OrFilter(subFilters)  => sequence(subFilters.map(sub)).map(OrFilter(_))
      // negate flips the flag of the compiled filter, so NOT over an AND becomes an AndFilter with
      // isNegate set.
      case filter.NotFilter(subFilter)  => sub(subFilter).map(_.negate)
      case filter.YesFilter             => JsSuccess(YesNoFilter())
      case filter.IdFilter(id)          => JsSuccess(IdFilter(id))
      case filter.HasFilter(field)      => property(field).map { case (path, p) => IsDefinedFilter(path, isNegate = false, p) }
      case filter.InFilter(field, values) =>
        // Each value is converted by the property's filterValue before P.within, and the first
        // conversion error stops nothing: all errors are collected.
        predicate(field)(p => sequence(values.map(p.filterValue)).map(v => P.within(v: _*)))
      case filter.BetweenFilter(field, from, to) =>
        // Gremlin's P.between includes the lower bound and excludes the upper one.
        predicate(field)(p => for { f <- p.filterValue(from); t <- p.filterValue(to) } yield P.between(f, t))
      case filter.FieldFilter(op, field, value) =>
        // ne compiles to an equality predicate on a negated filter.
        predicate(field, isNegate = op == FilterOp.ne) { p =>
          p.filterValue(value).map { v =>
            op match {
              case FilterOp.eq | FilterOp.ne => P.eq(v)
              case FilterOp.lt               => P.lt(v)
              case FilterOp.lte              => P.lte(v)
              case FilterOp.gt               => P.gt(v)
              case FilterOp.gte              => P.gte(v)
              case FilterOp.startsWith       => TextP.startingWith(v.toString)
              case FilterOp.endsWith         => TextP.endingWith(v.toString)
              case FilterOp.like             => TextP.containing(v.toString)
              // Any other operator becomes JanusGraph's full-text textContains.
              case _                         => Text.textContains(v)
            }
          }
        }
    }
  }

  private[scalligraph] def sequence[A](results: Seq[JsResult[A]]): JsResult[Seq[A]] =
    // Successes after an error are dropped and errors are merged; for example, ok a, error x, ok
    // b, error y gives x ++ y.
    results.foldLeft[JsResult[Vector[A]]](JsSuccess(Vector.empty)) {
      case (JsSuccess(acc, _), JsSuccess(a, _)) => JsSuccess(acc :+ a)
      case (JsSuccess(_, _), e: JsError)        => e
      case (e1: JsError, e2: JsError)           => e1 ++ e2
      case (e: JsError, _)                      => e
    }
}
