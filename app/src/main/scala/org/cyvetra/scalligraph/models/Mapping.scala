package org.cyvetra.scalligraph.models

import enumeratum.{Enum, EnumEntry}
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.{GraphTraversal, __}
import org.apache.tinkerpop.gremlin.structure.{Element, Vertex, VertexProperty}
import org.cyvetra.scalligraph.auth.Permission
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.services.PredicateOps
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.scalligraph.{EntityId, InternalError}
import play.api.libs.json.{JsObject, JsString, JsValue, Json, Writes}

import java.util.Date
import scala.jdk.CollectionConverters._

/** How many values a property holds in the graph. */
sealed abstract class MappingCardinality(val janusCardinality: org.janusgraph.core.Cardinality)

/**
 * Option uses JanusGraph's SINGLE cardinality, like single: in the graph both keep at most one
 * value, and they differ only in how wrap treats a missing one.
 */
object MappingCardinality {
  case object single extends MappingCardinality(org.janusgraph.core.Cardinality.SINGLE)
  case object option extends MappingCardinality(org.janusgraph.core.Cardinality.SINGLE)
  case object list   extends MappingCardinality(org.janusgraph.core.Cardinality.LIST)
  case object set    extends MappingCardinality(org.janusgraph.core.Cardinality.SET)
}

/** The value that stands for a missing property of type G. */
final case class NoValue[G](value: G)

/**
 * A required field reads as one of these when its property is missing (see SingleMapping.wrap).
 * Their classes also give graphTypeClass, so a mapping to Integer reports the Integer class
 * although G is erased at run time.
 */
object NoValue {
  implicit val string: NoValue[String]             = NoValue("")
  implicit val int: NoValue[Integer]               = NoValue(Integer.valueOf(0))
  implicit val long: NoValue[java.lang.Long]       = NoValue(java.lang.Long.valueOf(0L))
  implicit val boolean: NoValue[java.lang.Boolean] = NoValue(java.lang.Boolean.FALSE)
  implicit val double: NoValue[java.lang.Double]   = NoValue(java.lang.Double.valueOf(0d))
  implicit val float: NoValue[java.lang.Float]     = NoValue(java.lang.Float.valueOf(0f))
  implicit val date: NoValue[Date]                 = NoValue(new Date(0))
}

/**
 * How a field of a model is stored: M is the type of the field, D the type of each of its values
 * and G the type of a value in the graph.
 */
abstract class Mapping[M, D, G](val toGraph: D => G, val toDomain: G => D)(implicit val noValue: NoValue[G], val renderer: Renderer[D])
    extends PredicateOps {
  val cardinality: MappingCardinality
  def graphTypeClass: Class[_] = noValue.value.getClass

  /** The field from the values stored in the graph */
  def wrap(values: Seq[D]): M

  /** The values to store in the graph for a field */
  def values(value: M): Seq[D]

  def getProperty(element: Element, key: String): M =
    wrap(element.properties[G](key).asScala.map(p => toDomain(p.value())).toSeq)

  /**
   * Drops the existing properties of the key first, so writing a list or set replaces the stored
   * values instead of adding to them.
   */
  def setProperty(element: Element, key: String, value: M): Unit = {
    element.properties[G](key).asScala.foreach(_.remove())
    element match {
      // Only vertices get list or set cardinality. On an edge, or for single and option mappings,
      // only the first value is written, and an empty sequence (None, an empty list) leaves the
      // key absent.
      case vertex: Vertex if cardinality == MappingCardinality.list =>
        values(value).foreach(v => vertex.property(VertexProperty.Cardinality.list, key, toGraph(v)))
      case vertex: Vertex if cardinality == MappingCardinality.set =>
        values(value).foreach(v => vertex.property(VertexProperty.Cardinality.set, key, toGraph(v)))
      case _ =>
        values(value).headOption.foreach(v => element.property(key, toGraph(v)))
    }
  }

  /**
   * Values are converted before the traversal is built. Each vertex reached then has its
   * properties under the key dropped as a side effect, and property steps are chained after that:
   * one per value for list and set, or only the first value otherwise.
   */
  def setProperty[DD, C <: Converter[DD, Vertex]](traversal: Traversal[DD, Vertex, C], key: String, value: M): Traversal[DD, Vertex, C] = {
    val graphValues = values(value).map(v => toGraph(v).asInstanceOf[AnyRef])
    traversal.onRaw { t =>
      val cleared = t.asInstanceOf[GraphTraversal[Any, Vertex]].sideEffect(__.properties[Element, AnyRef](key).drop())
      cardinality match {
        case MappingCardinality.list => graphValues.foldLeft(cleared)((t, v) => t.property(VertexProperty.Cardinality.list, key, v))
        case MappingCardinality.set  => graphValues.foldLeft(cleared)((t, v) => t.property(VertexProperty.Cardinality.set, key, v))
        case _                       => graphValues.headOption.fold(cleared)(v => cleared.property(key, v))
      }
    }
  }
}

class SingleMapping[D, G](toGraph: D => G, toDomain: G => D)(implicit noValue: NoValue[G], renderer: Renderer[D])
    extends Mapping[D, D, G](toGraph, toDomain) {
  override val cardinality: MappingCardinality = MappingCardinality.single
  /**
   * The first value wins; with none, the NoValue placeholder is converted, so a missing Int reads
   * as 0 and a missing Date as the epoch. A conversion that throws, as for an enumeration without
   * default whose entries don't match the placeholder, becomes an InternalError.
   */
  override def wrap(values: Seq[D]): D =
    values.headOption.getOrElse(
      try toDomain(noValue.value)
      catch { case e: Throwable => throw InternalError("A required property is missing", e) }
    )
  override def values(value: D): Seq[D] = Seq(value)

  /**
   * Lazy, so each derived mapping is built once per SingleMapping and implicit derivation returns
   * the same instance every time.
   */
  lazy val optional: OptionMapping[D, G] = new OptionMapping(this)
  lazy val sequence: ListMapping[D, G]   = new ListMapping(this)
  lazy val set: SetMapping[D, G]         = new SetMapping(this)
}

object SingleMapping {
  def apply[D, G](toGraph: D => G, toDomain: G => D)(implicit noValue: NoValue[G], renderer: Renderer[D]): SingleMapping[D, G] =
    new SingleMapping(toGraph, toDomain)
}

class OptionMapping[D, G](val single: SingleMapping[D, G]) extends Mapping[Option[D], D, G](single.toGraph, single.toDomain)(single.noValue, single.renderer) {
  override val cardinality: MappingCardinality    = MappingCardinality.option
  override def graphTypeClass: Class[_]           = single.graphTypeClass
  /**
   * Any values after the first are ignored.
   */
  override def wrap(values: Seq[D]): Option[D]    = values.headOption
  override def values(value: Option[D]): Seq[D]   = value.toSeq
}

class ListMapping[D, G](val single: SingleMapping[D, G]) extends Mapping[Seq[D], D, G](single.toGraph, single.toDomain)(single.noValue, single.renderer) {
  override val cardinality: MappingCardinality = MappingCardinality.list
  override def graphTypeClass: Class[_]        = single.graphTypeClass
  override def wrap(values: Seq[D]): Seq[D]    = values
  override def values(value: Seq[D]): Seq[D]   = value
}

class SetMapping[D, G](val single: SingleMapping[D, G]) extends Mapping[Set[D], D, G](single.toGraph, single.toDomain)(single.noValue, single.renderer) {
  override val cardinality: MappingCardinality = MappingCardinality.set
  override def graphTypeClass: Class[_]        = single.graphTypeClass
  /**
   * Duplicates stored in the graph collapse here; on write, values follow the iteration order of
   * the set.
   */
  override def wrap(values: Seq[D]): Set[D]    = values.toSet
  override def values(value: Set[D]): Seq[D]   = value.toSeq
}

/** An enumeration stored by the name of its entries; an unknown name gives the default, if any. */
class EnumMapping[E <: EnumEntry](enum: Enum[E], default: Option[E])
    extends SingleMapping[E, String](
      _.entryName,
      name => enum.withNameInsensitiveOption(name).orElse(default).getOrElse(throw InternalError(s"$name is not a valid value of $enum"))
    )(NoValue(default.fold("")(_.entryName)), Renderer.toJson[E, String](_.entryName)) {
  /**
   * Gives a mapping of the same enumeration in which unknown names and a missing property both
   * read as this default, because the default's name becomes the missing-value placeholder.
   */
  def apply(default: E): SingleMapping[E, String] = new EnumMapping(enum, Some(default))
}

trait MappingDerivations {
  /**
   * A field of type Option, Seq or Set gets its mapping from the implicit SingleMapping of its
   * element type; for example, Option[Int] is derived from Mapping.int.
   */
  implicit def optionMapping[D, G](implicit mapping: SingleMapping[D, G]): OptionMapping[D, G] = mapping.optional
  implicit def seqMapping[D, G](implicit mapping: SingleMapping[D, G]): ListMapping[D, G]      = mapping.sequence
  implicit def setMapping[D, G](implicit mapping: SingleMapping[D, G]): SetMapping[D, G]       = mapping.set
}

/**
 * As the companion of Mapping, this object is in the implicit scope of every mapping type, so
 * these mappings and the ones derived from them resolve without an import.
 */
object Mapping extends MappingDerivations {
  implicit val string: SingleMapping[String, String]                = UMapping.string
  implicit val int: SingleMapping[Int, Integer]                     = UMapping.int
  implicit val long: SingleMapping[Long, java.lang.Long]            = UMapping.long
  implicit val boolean: SingleMapping[Boolean, java.lang.Boolean]   = UMapping.boolean
  implicit val double: SingleMapping[Double, java.lang.Double]      = UMapping.double
  implicit val float: SingleMapping[Float, java.lang.Float]         = UMapping.float
  implicit val date: SingleMapping[Date, Date]                      = UMapping.date
  implicit val entityId: SingleMapping[EntityId, String]            = UMapping.entityId
  implicit val jsObject: SingleMapping[JsObject, String]            = UMapping.jsObject
  implicit val jsValue: SingleMapping[JsValue, String]              = UMapping.jsValue
}

object UMapping {
  /**
   * Lets each SingleMapping.apply below take its renderer from the play Writes of its domain type.
   */
  private implicit def writesRenderer[D: Writes]: Renderer[D] = Renderer.json[D]

  val string: SingleMapping[String, String]              = SingleMapping[String, String](identity, identity)
  val int: SingleMapping[Int, Integer]                   = SingleMapping[Int, Integer](Integer.valueOf, _.intValue())
  val long: SingleMapping[Long, java.lang.Long]          = SingleMapping[Long, java.lang.Long](java.lang.Long.valueOf, _.longValue())
  val boolean: SingleMapping[Boolean, java.lang.Boolean] = SingleMapping[Boolean, java.lang.Boolean](java.lang.Boolean.valueOf, _.booleanValue())
  val double: SingleMapping[Double, java.lang.Double]    = SingleMapping[Double, java.lang.Double](java.lang.Double.valueOf, _.doubleValue())
  val float: SingleMapping[Float, java.lang.Float]       = SingleMapping[Float, java.lang.Float](java.lang.Float.valueOf, _.floatValue())
  val date: SingleMapping[Date, Date]                    = SingleMapping[Date, Date](identity, identity)
  val javaDate: SingleMapping[Date, Date]                = date
  val entityId: SingleMapping[EntityId, String]          = SingleMapping[EntityId, String](_.value, EntityId.read)
  val jsObject: SingleMapping[JsObject, String] =
    // Stored as JSON text. An empty stored string reads as an empty object, and text that isn't a
    // JSON object makes as throw.
    SingleMapping[JsObject, String](_.toString, s => if (s.isEmpty) JsObject.empty else Json.parse(s).as[JsObject])
  val jsValue: SingleMapping[JsValue, String] =
    SingleMapping[JsValue, String](_.toString, s => if (s.isEmpty) JsString("") else Json.parse(s))
  /**
   * The string mapping itself, just as javaDate is the same instance as date.
   */
  val permission: SingleMapping[Permission, String] = string

  def option[D, G](mapping: SingleMapping[D, G]): OptionMapping[D, G] = mapping.optional
  def seq[D, G](mapping: SingleMapping[D, G]): ListMapping[D, G]      = mapping.sequence
  def set[D, G](mapping: SingleMapping[D, G]): SetMapping[D, G]       = mapping.set

  /**
   * Without a default the result stays an EnumMapping, so apply can add a default later.
   */
  def enumeratum[E <: EnumEntry](enum: Enum[E]): EnumMapping[E]                     = new EnumMapping(enum, None)
  def enumeratum[E <: EnumEntry](enum: Enum[E], default: E): SingleMapping[E, String] = new EnumMapping(enum, Some(default))
}
