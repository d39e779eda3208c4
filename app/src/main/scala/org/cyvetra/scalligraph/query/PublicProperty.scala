/*
 * Describes the entity properties that queries can filter, sort and update, and builds them
 * through a chain of immutable builders. `PublicPropertyListBuilder.property` hands a
 * `PropertyBuilder` to a definition. The definition picks how values are found (`field`, `rename`,
 * `select`) or makes a filter-only `keyword` property. It can then adjust the resulting
 * `PropertyDefinition` and must finish with `readonly`, `noUpdate` or `updatable`, which build the
 * `PublicProperty`. `PublicProperties` collects the results and resolves a property path for a
 * given traversal type. `graphValueParser` picks the parser of filter values from how the graph
 * stores the mapping.
 */
package org.cyvetra.scalligraph.query

import enumeratum.EnumEntry
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.{GraphTraversal, __}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{Field, FieldsParser, PropertyPath}
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{BadRequestError, EntityId}
import org.scalactic.{Bad, Good}
import play.api.libs.json.{JsError, JsResult, JsString, JsSuccess, JsValue, Json}

import java.util.Date
import scala.reflect.runtime.{universe => ru}
import scala.util.Try

/**
 * A property of the entities of type `ownerType` that queries can filter and sort on. Filter values
 * are read by `valueParser`; the filter gets `Right(predicate)` for a predicate and `Left(defined)`
 * to test whether the property has a value.
 */
class PublicProperty(
    val propertyName: String,
    val mapping: Mapping[_, _, _],
    val ownerType: ru.Type,
    val indexType: IndexType,
    val availableValues: Option[Seq[JsValue]],
    valueParser: FieldsParser[_],
    filterFunction: (PropertyPath, Traversal.Unk, AuthContext, Either[Boolean, P[_]]) => Traversal.Unk,
    sortFunction: Option[(PropertyPath, Traversal.Unk, AuthContext) => GraphTraversal[_, _]],
    val updateFieldsParser: Option[FieldsParser[PropertyUpdater]],
    val aggregationTransformer: Option[AggregationTransformer],
    val searchTransformer: Option[SearchTransformer]
) {
  def propertyOwner: ru.Symbol = ownerType.typeSymbol

  /** The script that an index backend would compute the property with; none here, every property is stored */
  def indexScript: Option[String] = None

  /** Whether the elements of traversals of that type have the property */
  def isApplicable(traversalType: ru.Type): Boolean = elementType(traversalType) <:< ownerType

  /**
   * The raw JSON is wrapped in a `Field` for the parser; every parse error message is joined with
   * ", " into one `JsError`.
   */
  def filterValue(value: JsValue): JsResult[Any] =
    valueParser(Field(value)) match {
      case Good(v)     => JsSuccess(v)
      case Bad(errors) => JsError(s"Invalid value for $propertyName: ${errors.map(_.getMessage).mkString(", ")}")
    }

  /**
   * Builder-made filters read `Left(true)` as "has the property" and `Left(false)` as "lacks it",
   * except keyword filters, which ignore both.
   */
  def filter(path: PropertyPath, traversal: Traversal.Unk, authContext: AuthContext, predicate: Either[Boolean, P[_]]): Traversal.Unk =
    filterFunction(path, traversal, authContext, predicate)

  /** The anonymous traversal that gives the value to sort the elements of the traversal on */
  def sortKey(path: PropertyPath, traversal: Traversal.Unk, authContext: AuthContext): GraphTraversal[_, _] =
    // Throws rather than returning an error; keyword properties have no sort function, so sorting
    // on one always ends here.
    sortFunction.fold(throw BadRequestError(s"The property $propertyName can't be sorted on"))(_(path, traversal, authContext))
}

/**
 * Immutable; `++` and `:+` return new instances, and list order decides which property `get` finds
 * first when names repeat.
 */
class PublicProperties(properties: Seq[PublicProperty]) {
  def list: Seq[PublicProperty] = properties

  /** The properties of the elements of traversals of that type */
  def list(traversalType: ru.Type): Seq[PublicProperty] = properties.filter(_.isApplicable(traversalType))

  /** The property of that name, or else the one whose name begins the path (`customFields` for `customFields.severity`) */
  def get(path: PropertyPath, traversalType: ru.Type): Option[PublicProperty] = {
    val candidates = list(traversalType)
    // An exact name wins; otherwise the longest property name that prefixes the name and is
    // followed by "." wins. With properties "a" and "a.b", the name "a.b.c" gives "a.b" (length 3
    // over 1). The "." check keeps "status" from matching "statusDetail".
    val name       = path.mkString
    candidates
      .find(_.propertyName == name)
      .orElse(candidates.filter(p => name.startsWith(p.propertyName + ".")).maxByOption(_.propertyName.length))
  }

  /**
   * This instance's properties come first, so on duplicate names `get` prefers them.
   */
  def ++(other: PublicProperties): PublicProperties = new PublicProperties(properties ++ other.list)
  def :+(property: PublicProperty): PublicProperties = new PublicProperties(properties :+ property)
}

object PublicProperties {
  val empty: PublicProperties = new PublicProperties(Nil)
}

/** The public properties of the entities of type E: `.property(name, mapping)(_.field.readonly)`… then `.build` */
class PublicPropertyListBuilder[E: ru.TypeTag](properties: Vector[PublicProperty]) {
  /**
   * Appends what the definition returns; the receiver is untouched, so the call order is the list
   * order.
   */
  def property[M, D, G](name: String, mapping: Mapping[M, D, G])(definition: PropertyBuilder[E, M, D, G] => PublicProperty): PublicPropertyListBuilder[E] =
    new PublicPropertyListBuilder[E](properties :+ definition(new PropertyBuilder[E, M, D, G](name, mapping)))

  def build: PublicProperties = new PublicProperties(properties)
}

object PublicPropertyListBuilder {
  def apply[E: ru.TypeTag]: PublicPropertyListBuilder[E] = new PublicPropertyListBuilder[E](Vector.empty)
}

/**
 * The first builder step; the TypeTag of E becomes the `ownerType` that `isApplicable` checks
 * traversals against.
 */
class PropertyBuilder[E: ru.TypeTag, M, D, G](name: String, mapping: Mapping[M, D, G]) {
  private type Filter = (PropertyPath, Traversal.Unk, AuthContext, Either[Boolean, P[_]]) => Traversal.Unk

  /** The property is the field of the same name */
  def field: PropertyDefinition[E, M] = rename(name)

  /** The property is the field of that name */
  def rename(fieldName: String): PropertyDefinition[E, M] = {
    // A predicate is tested on the stored key; the two `Left` cases test whether the key is
    // present or absent.
    val filter: Filter = {
      case (_, t, _, Right(p))    => t.any.unsafeHas(fieldName, p)
      case (_, t, _, Left(true))  => t.any.unsafeHas(fieldName)
      case (_, t, _, Left(false)) => t.any.unsafeHasNot(fieldName)
    }
    // The public name stays `name` while the stored key is `fieldName`, so `rename` can expose a
    // field under another name.
    definition(fieldName, PropertyBuilder.graphValueParser(mapping), filter, __.values[org.apache.tinkerpop.gremlin.structure.Element, Any](fieldName))
  }

  /** The property is what f gives from the entities */
  def select(f: Traversal.V[E] => Traversal.Unk): PropertyDefinition[E, M] = {
    // The untyped traversal is cast so that f, written for `Traversal.V[E]`, can run on it.
    val values = (t: Traversal.Unk) => f(t.asInstanceOf[Traversal.V[E]])
    val filter: Filter = {
      case (_, t, _, Right(p)) =>
        // The selected values are tested with `is(p)`; both the traversal and the predicate are
        // cast to Any so that the Gremlin step type-checks.
        t.any.filter(s => values(s).any.onRaw(_.asInstanceOf[GraphTraversal[Any, Any]].is(p.asInstanceOf[P[Any]])))
      case (_, t, _, Left(true))  => t.any.filter(values)
      case (_, t, _, Left(false)) => t.any.filterNot(values)
    }
    // The field name is the property name itself; the sort values start a fresh anonymous
    // traversal from the element.
    new PropertyDefinition[E, M](name, mapping, name, PropertyBuilder.graphValueParser(mapping), filter, Some(t => values(t.any.start).raw), IndexType.standard)
  }

  /** A property to filter on only, with a text (`_like`, `_match`…) that f searches */
  def keyword(f: (PropertyPath, Traversal.V[E], AuthContext, P[String]) => Traversal.V[E]): PublicProperty = {
    // Only predicates filter; an existence test (`Left`) returns the traversal unchanged. With no
    // sort function and no updater, sorting fails and updating is impossible.
    val filter: Filter = {
      case (path, t, authContext, Right(p)) => f(path, t.asInstanceOf[Traversal.V[E]], authContext, p.asInstanceOf[P[String]])
      case (_, t, _, Left(_))               => t
    }
    new PublicProperty(name, mapping, ru.typeOf[E], IndexType.fullTextOnly, None, FieldsParser.string, filter, None, None, None, None)
  }

  /**
   * `values` is by-name, so each call of the sort function builds a new anonymous traversal
   * instead of sharing one.
   */
  private def definition(fieldName: String, parser: FieldsParser[_], filter: Filter, values: => GraphTraversal[_, _]) =
    new PropertyDefinition[E, M](name, mapping, fieldName, parser, filter, Some(_ => values), IndexType.standard)
}

object PropertyBuilder {

  /** Reads a filter value as the graph stores the values of the mapping */
  private[query] def graphValueParser(mapping: Mapping[_, _, _]): FieldsParser[_] = {
    // Option, list and set mappings are unwrapped to their single-value mapping for the entity id
    // check.
    val single = mapping match {
      case m: OptionMapping[_, _] => m.single
      case m: ListMapping[_, _]   => m.single
      case m: SetMapping[_, _]    => m.single
      case m                      => m
    }
    // Reference equality with `UMapping.entityId`; the string is read as an `EntityId` and its
    // value is used.
    if (single eq UMapping.entityId) FieldsParser.string.map("entityId")(EntityId.read(_).value)
    else
      // Otherwise the graph type class of the whole mapping picks a parser that boxes to that Java
      // type; Float is read as a double and narrowed, and any other class falls back to strings.
      mapping.graphTypeClass match {
        case c if c == classOf[java.lang.Integer] => FieldsParser.int.map("int")(Integer.valueOf)
        case c if c == classOf[java.lang.Long]    => FieldsParser.long.map("long")(java.lang.Long.valueOf)
        case c if c == classOf[java.lang.Double]  => FieldsParser.double.map("double")(java.lang.Double.valueOf)
        case c if c == classOf[java.lang.Float]   => FieldsParser.double.map("float")(d => java.lang.Float.valueOf(d.toFloat))
        case c if c == classOf[java.lang.Boolean] => FieldsParser.boolean.map("boolean")(java.lang.Boolean.valueOf)
        case c if c == classOf[Date]              => FieldsParser.date
        case _                                    => FieldsParser.string
      }
  }
}

/**
 * The second builder step; each modifier returns a copy, and `readonly`, `noUpdate` or `updatable`
 * turn it into a `PublicProperty`.
 */
class PropertyDefinition[E: ru.TypeTag, M](
    name: String,
    mapping: Mapping[M, _, _],
    fieldName: String,
    valueParser: FieldsParser[_],
    filterFunction: (PropertyPath, Traversal.Unk, AuthContext, Either[Boolean, P[_]]) => Traversal.Unk,
    values: Option[Traversal.Unk => GraphTraversal[_, _]],
    indexType: IndexType,
    availableValues: Option[Seq[JsValue]] = None,
    aggregationTransformer: Option[AggregationTransformer] = None,
    searchTransformer: Option[SearchTransformer] = None
) {
  /**
   * Name, mapping, field name and sort values are always carried over unchanged.
   */
  private def copy(
      valueParser: FieldsParser[_] = valueParser,
      filterFunction: (PropertyPath, Traversal.Unk, AuthContext, Either[Boolean, P[_]]) => Traversal.Unk = filterFunction,
      indexType: IndexType = indexType,
      availableValues: Option[Seq[JsValue]] = availableValues,
      aggregationTransformer: Option[AggregationTransformer] = aggregationTransformer,
      searchTransformer: Option[SearchTransformer] = searchTransformer
  ): PropertyDefinition[E, M] =
    new PropertyDefinition[E, M](
      name,
      mapping,
      fieldName,
      valueParser,
      filterFunction,
      values,
      indexType,
      availableValues,
      aggregationTransformer,
      searchTransformer
    )

  /** Filters with f, on values of type T */
  def filter[T](indexType: IndexType)(f: (PropertyPath, Traversal.V[E], AuthContext, Either[Boolean, P[T]]) => Traversal.V[E])(implicit
      parser: FieldsParser[T]
  ): PropertyDefinition[E, M] =
    // Replaces the parser, filter and index type together, so filter values are read as T and
    // reach f as `P[T]` through unchecked casts.
    copy(
      valueParser = parser,
      filterFunction = (path, t, authContext, p) => f(path, t.asInstanceOf[Traversal.V[E]], authContext, p.asInstanceOf[Either[Boolean, P[T]]]),
      indexType = indexType
    )

  def withAvailableValues(values: Seq[Any]): PropertyDefinition[E, M] =
    // Enum entries are given by their entry name; other values go through `toJson`.
    copy(availableValues = Some(values.map {
      case e: EnumEntry => JsString(e.entryName)
      case v            => toJson(v)
    }))

  def withAggregationTransformer(transformer: AggregationTransformer): PropertyDefinition[E, M] = copy(aggregationTransformer = Some(transformer))
  def withSearchTransformer(transformer: SearchTransformer): PropertyDefinition[E, M]           = copy(searchTransformer = Some(transformer))

  def readonly: PublicProperty = build(None)
  /**
   * Same as `readonly`: the property gets no update parser.
   */
  def noUpdate: PublicProperty = build(None)

  /** The property can be updated with a value that parser reads */
  def updatable(parser: FieldsParser[M]): PublicProperty =
    // The parser reads the update value. The updater's path is the property name. The update
    // stores the value under `fieldName` through the mapping, and a failure there is captured by
    // the `Try`.
    build(Some(FieldsParser[PropertyUpdater](s"update of $name") {
      case (path, field) =>
        parser(path, field).map { value =>
          PropertyUpdater(PropertyPath(name).elems, value) { (vertex, _, _) =>
            Try {
              mapping.setProperty(vertex, fieldName, value)
              // The JSON returned is the field as received, keyed by the public name, not the
              // parsed value.
              Json.obj(name -> field.toJson)
            }
          }
        }
    }))

  private def build(updater: Option[FieldsParser[PropertyUpdater]]): PublicProperty = {
    // Read once at build; `coalesce` falls back to it so that elements without the property still
    // get a sort key, the mapping's no-value.
    val noValue = mapping.noValue.value
    val sort = values.map { v => (_: PropertyPath, t: Traversal.Unk, _: AuthContext) =>
      __.coalesce[Any, Any](v(t).asInstanceOf[GraphTraversal[Any, Any]], __.constant[Any](noValue))
    }
    new PublicProperty(
      name,
      mapping,
      ru.typeOf[E],
      indexType,
      availableValues,
      valueParser,
      filterFunction,
      sort,
      updater,
      aggregationTransformer,
      searchTransformer
    )
  }
}
