/*
 * Describes how a case class is stored as a graph vertex or edge: its label, indexes and field
 * mappings, plus the converter that reads an element back as the class with its Entity fields.
 * Model.vertex and Model.edge build these descriptions with a macro at compile time. At run time,
 * companionModel finds the model held by a class's companion object and caches it per class. The
 * implicit vertexModelOf and edgeModelOf then summon a model from a ClassTag alone.
 */
package org.cyvetra.scalligraph.models

import org.apache.tinkerpop.gremlin.structure.{Edge, Element, Vertex}
import org.cyvetra.scalligraph.traversal.{Converter, Graph}

import java.util.concurrent.ConcurrentHashMap
import scala.language.experimental.macros
import scala.reflect.ClassTag

/** How a case class is stored as a vertex or an edge of the graph. */
trait Model {
  type E <: Product
  type ElementType <: Element

  val label: String
  val indexes: Map[String, IndexType]
  val fields: Map[String, Mapping[_, _, _]]
  val converter: Converter[E with Entity, ElementType]
  def addEntity(e: E, entity: Entity): E with Entity
}

trait VertexModel extends Model {
  override type ElementType = Vertex
  def initialValues: Seq[E]
  def uniqueConstraints: Seq[String]
  def create(e: E)(implicit graph: Graph): Vertex
  def exists(e: E with Entity)(implicit graph: Graph): Boolean
}

trait EdgeModel extends Model {
  override type ElementType = Edge
  def uniqueConstraints: Seq[String]
  def create(e: E, from: Vertex, to: Vertex, graph: Graph): Edge
}

/** The companion of a model class, which holds its model. */
trait HasModel {
  val model: Model
}

object Model {
  type Vertex[E0] = VertexModel { type E = E0 }
  type Edge[E0]   = EdgeModel { type E = E0 }

  def vertex[E <: Product]: Model.Vertex[E] = macro org.cyvetra.scalligraph.macros.ModelMacro.buildVertexModel[E]
  def edge[E <: Product]: Model.Edge[E] = macro org.cyvetra.scalligraph.macros.ModelMacro.buildEdgeModel[E]
  def buildVertexModel[E <: Product]: Model.Vertex[E] = macro org.cyvetra.scalligraph.macros.ModelMacro.buildVertexModel[E]

  private val companionModels = new ConcurrentHashMap[Class[_], Model]

  /** The model that the companion object of a model class holds. */
  def companionModel(modelClass: Class[_]): Model =
    // computeIfAbsent runs the reflective lookup once per class. A Scala companion compiles to the
    // class name plus $, and its static MODULE$ field holds the object, hence get(null). A missing
    // companion, or one that doesn't extend HasModel, throws here and nothing is cached.
    companionModels.computeIfAbsent(
      modelClass,
      c => Class.forName(c.getName + "$", true, c.getClassLoader).getField("MODULE$").get(null).asInstanceOf[HasModel].model
    )

  /**
   * E needs a companion that extends HasModel; the E member of the model found isn't checked
   * against the requested type.
   */
  implicit def vertexModelOf[E <: Product](implicit classTag: ClassTag[E]): Model.Vertex[E] =
    companionModel(classTag.runtimeClass).asInstanceOf[Model.Vertex[E]]

  implicit def edgeModelOf[E <: Product](implicit classTag: ClassTag[E]): Model.Edge[E] =
    companionModel(classTag.runtimeClass).asInstanceOf[Model.Edge[E]]
}
