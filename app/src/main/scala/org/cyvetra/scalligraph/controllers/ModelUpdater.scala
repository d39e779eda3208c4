package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.InternalError
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.{FieldSelector, FieldSelectorBuilder}
import play.api.libs.json.{JsArray, JsNull, JsObject, JsValue, Json}

import scala.util.Try

/**
 * How the value P of a patch changes a field of type F: `newValue` gives the value to set, or None
 * to leave the field as it is. The field is stored with `mapping`, or with the mapping of the model
 * when there is none.
 */
trait FieldUpdater[-P, F] {
  def newValue(patch: P): Option[F]
  def mapping: Option[Mapping[F, _, _]] = None

  /** The new value, knowing the mapping of the field (for a value that depends on it) */
  def newValue(patch: P, fieldMapping: Mapping[F, _, _]): Option[F] = newValue(patch)
}

object FieldUpdater {
  private def apply[P, F](f: P => Option[F], m: Option[Mapping[F, _, _]] = None): FieldUpdater[P, F] =
    new FieldUpdater[P, F] {
      override def newValue(patch: P): Option[F]      = f(patch)
      override def mapping: Option[Mapping[F, _, _]] = m
    }

  /** A present value sets the field */
  implicit def set[F]: FieldUpdater[Option[F], F] = apply(identity)

  /** A present value, transformed into the type of the field, sets it */
  implicit def transformed[P, F](implicit transformer: io.scalaland.chimney.Transformer[P, F]): FieldUpdater[Option[P], F] =
    apply(_.map(transformer.transform))

  /** A present set of values, each transformed into the type of the field's values, sets it */
  implicit def transformedSet[P, F](implicit transformer: io.scalaland.chimney.Transformer[P, F]): FieldUpdater[Option[Set[P]], Set[F]] =
    apply(_.map(_.map(transformer.transform)))

  /** A present value sets the optional field */
  implicit def setOption[F]: FieldUpdater[Option[F], Option[F]] = apply(_.map(Some(_)))

  /** An update sets the optional field, a delete empties it */
  implicit def updateOrDelete[F]: FieldUpdater[Option[UpdateOrDelete[F]], Option[F]] =
    apply(_.map {
      case UpdateOrDelete.Update(value) => Some(value)
      case UpdateOrDelete.Delete        => None
    })

  /** An update sets the mandatory field, a delete gives it the empty value of its mapping (0, "", false) */
  implicit def updateOrReset[F]: FieldUpdater[Option[UpdateOrDelete[F]], F] =
    new FieldUpdater[Option[UpdateOrDelete[F]], F] {
      override def newValue(patch: Option[UpdateOrDelete[F]]): Option[F] = patch.collect { case UpdateOrDelete.Update(value) => value }
      override def newValue(patch: Option[UpdateOrDelete[F]], fieldMapping: Mapping[F, _, _]): Option[F] =
        patch.map {
          case UpdateOrDelete.Update(value) => value
          case UpdateOrDelete.Delete =>
            val m = fieldMapping.asInstanceOf[Mapping[F, F, Any]]
            m.toDomain(m.noValue.value)
        }
    }

  /** The patch is always the new value */
  def single[T](mapping: SingleMapping[T, _]): FieldUpdater[T, T] = apply(Some(_), Some(mapping))

  /** A present value sets the optional field */
  def optionPatchOption[T](mapping: SingleMapping[T, _]): FieldUpdater[Option[T], Option[T]] = apply(_.map(Some(_)), Some(mapping.optional))

  /** A present set replaces the field */
  def optionSet[T](mapping: SetMapping[T, _]): FieldUpdater[Option[Set[T]], Set[T]] = apply(identity, Some(mapping))
}

/** Turns a patch I into the changes of an entity E. */
class ModelUpdater[E, I](updaters: Seq[I => Option[PropertyUpdater]]) {
  def fromPatch(patch: I): Seq[PropertyUpdater] = updaters.flatMap(_(patch))
}

/** Builds a [[ModelUpdater]] field by field. */
class ModelUpdaterBuilder[E, I](model: Model, updaters: Seq[I => Option[PropertyUpdater]]) {
  private def fieldSelector[F](field: FieldSelectorBuilder[E] => FieldSelector[F]): String = field(FieldSelectorBuilder[E]).name

  private def json(mapping: Mapping[_, _, _], value: Any): JsValue = {
    val values = mapping.asInstanceOf[Mapping[Any, Any, Any]].values(value).map(v => mapping.renderer.asInstanceOf[Renderer[Any]].toOutput(v).content)
    mapping.cardinality match {
      case MappingCardinality.single | MappingCardinality.option => values.headOption.getOrElse(JsNull)
      case _                                                     => JsArray(values)
    }
  }

  private def add(updater: I => Option[PropertyUpdater]): ModelUpdaterBuilder[E, I] = new ModelUpdaterBuilder(model, updaters :+ updater)

  /** Sets the field from the patch, as the updater says (by default, a present value sets it) */
  def withUpdateField[P, F](get: I => P, field: FieldSelectorBuilder[E] => FieldSelector[F])(implicit updater: FieldUpdater[P, F], d: DummyImplicit): ModelUpdaterBuilder[E, I] =
    withUpdateField(get, field, updater)

  def withUpdateField[P, F](get: I => P, field: FieldSelectorBuilder[E] => FieldSelector[F], updater: FieldUpdater[P, F]): ModelUpdaterBuilder[E, I] = {
    val name = fieldSelector(field)
    lazy val mapping: Mapping[_, _, _] =
      updater.mapping.orElse(model.fields.get(name)).getOrElse(throw InternalError(s"${model.label} has no field $name"))
    add { patch =>
      updater.newValue(get(patch), mapping.asInstanceOf[Mapping[F, _, _]]).map { value =>
        PropertyUpdater(Seq(name), value) { (vertex, _, _) =>
          Try {
            mapping.asInstanceOf[Mapping[Any, Any, Any]].setProperty(vertex, name, value)
            Json.obj(name -> json(mapping, value))
          }
        }
      }
    }
  }

  /** Runs f on a present value; f changes the entity and gives the JSON of the change */
  def withUpdateCustomFromOption[F](get: I => Option[F], name: String, f: (F, E with Entity, Graph, AuthContext) => Try[JsObject]): ModelUpdaterBuilder[E, I] =
    add(patch => get(patch).map(value => custom(name, value)((vertex, graph, authContext) => f(value, entity(vertex), graph, authContext))))

  /** Runs f on an update (with the value) or a delete (with None) */
  def withUpdateCustomFromUpdateOrDelete[F](
      get: I => Option[UpdateOrDelete[F]],
      name: String,
      f: (Option[F], E with Entity, Graph, AuthContext) => Try[JsObject]
  ): ModelUpdaterBuilder[E, I] =
    add { patch =>
      get(patch).map {
        case UpdateOrDelete.Update(value) => custom(name, Some(value))((vertex, graph, authContext) => f(Some(value), entity(vertex), graph, authContext))
        case UpdateOrDelete.Delete        => custom(name, None)((vertex, graph, authContext) => f(None, entity(vertex), graph, authContext))
      }
    }

  private def custom(name: String, value: Any)(f: (org.apache.tinkerpop.gremlin.structure.Vertex, Graph, AuthContext) => Try[JsObject]): PropertyUpdater =
    PropertyUpdater(Seq(name), value)(f)

  private def entity(vertex: org.apache.tinkerpop.gremlin.structure.Vertex): E with Entity =
    model.converter.asInstanceOf[org.cyvetra.scalligraph.traversal.Converter[E with Entity, org.apache.tinkerpop.gremlin.structure.Element]](vertex)

  def build: ModelUpdater[E, I] = new ModelUpdater(updaters)
}

object ModelUpdaterBuilder {
  def apply[E <: Product, I]()(implicit model: Model.Vertex[E]): ModelUpdaterBuilder[E, I] = new ModelUpdaterBuilder(model, Nil)
  def apply[E, I](model: Model): ModelUpdaterBuilder[E, I]                                 = new ModelUpdaterBuilder(model, Nil)
}
