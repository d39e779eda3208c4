package org.cyvetra.scalligraph.models

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import org.apache.tinkerpop.gremlin.structure.Element
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal}

import java.util.Date
import scala.util.Try

/** The graph database: transactions, the creation of entities and the models it knows. */
trait Database {

  /** Runs body in a transaction that is committed if body succeeds and rolled back otherwise */
  def tryTransaction[A](body: Graph => Try[A]): Try[A]

  /** Runs body in a read-only transaction */
  def roTransaction[A](body: Graph => A): A

  /** The stream of what body gives; the transaction ends with the stream */
  def source[A](body: Graph => Iterator[A]): Source[A, NotUsed]

  def close(): Unit

  /** The model of a label, among those of the schemas of the database */
  def model(label: String): Model

  def toVertexId(id: EntityId): AnyRef
  def toEdgeId(id: EntityId): AnyRef
  def toNativeId(id: EntityId): AnyRef

  def createVertex[V <: Product](graph: Graph, authContext: AuthContext, model: Model.Vertex[V], v: V): V with Entity = {
    val vertex = model.create(v)(graph)
    model.addEntity(v, setMeta(vertex, model.label, authContext))
  }

  def createEdge[E <: Product, F <: Product, T <: Product](
      graph: Graph,
      authContext: AuthContext,
      model: Model.Edge[E],
      e: E,
      from: F with Entity,
      to: T with Entity
  ): E with Entity = {
    val fromVertex = graph.VV(from._id).head
    val toVertex   = graph.VV(to._id).head
    val edge       = model.create(e, fromVertex, toVertex, graph)
    model.addEntity(e, setMeta(edge, model.label, authContext))
  }

  private def setMeta(element: Element, label: String, authContext: AuthContext): Entity = {
    val createdAt = new Date
    element.property("_label", label)
    element.property("_createdAt", createdAt)
    element.property("_createdBy", authContext.userId)
    new Entity {
      override val _id: EntityId              = EntityId(element.id())
      override val _label: String             = label
      override val _createdBy: String         = authContext.userId
      override val _updatedBy: Option[String] = None
      override val _createdAt: Date           = createdAt
      override val _updatedAt: Option[Date]   = None
    }
  }

  def labelFilter[D, G, C <: Converter[D, G]](label: String)(traversal: Traversal[D, G, C]): Traversal[D, G, C] =
    traversal.unsafeHas("_label", label)
}
