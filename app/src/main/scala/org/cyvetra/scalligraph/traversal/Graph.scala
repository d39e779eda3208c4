/*
 * Gives the entry points of traversals within one database transaction. The implementation
 * supplies `db` for id conversion and model lookup, and `traversal()` as the Gremlin source. V,
 * VV, E, EE and empty wrap that source in a Traversal with the identity converter. The typed V and
 * E first filter on the `_label` property, then attach the model's converter through `.v` and
 * `.e`.
 */
package org.cyvetra.scalligraph.traversal

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.{GraphTraversalSource, __}
import org.apache.tinkerpop.gremlin.structure.{Edge, Transaction, Vertex, Graph => TinkerPopGraph}
import org.cyvetra.scalligraph.models.{Database, Model}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.query.QueryContext
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName, EntityName}

import scala.util.Try

/** A transaction on the database, from which traversals start. */
trait Graph {
  def db: Database
  def traversal(): GraphTraversalSource

  def V[E <: Product](ids: EntityIdOrName*)(implicit model: Model.Vertex[E]): Traversal.V[E] =
    V(model.label, ids: _*).v[E]

  /** The vertices with this label, all of them or those with these ids (or names) */
  def V(label: String, ids: EntityIdOrName*): Traversal.Identity[Vertex] = {
    // Ids and names are split so that each kind is matched separately: ids against vertex ids,
    // names against the "name" property.
    val entityIds = ids.collect { case id: EntityId => id }
    val names     = ids.collect { case EntityName(name) => name }
    // Four cases: no ids gives every vertex; only ids gives V(ids); only names filters on "name";
    // a mix such as (an EntityId, EntityName("x")) ORs an id match with a name match.
    val selected =
      if (ids.isEmpty) VV()
      else if (names.isEmpty) VV(entityIds: _*)
      else if (entityIds.isEmpty) VV().unsafeHas("name", P.within(names: _*))
      else
        new Traversal[Vertex, Vertex, Converter.Identity[Vertex]](
          this,
          traversal()
            .V()
            .or(
              __.hasId[Vertex](P.within[AnyRef](entityIds.map(db.toVertexId): _*)),
              __.has[Vertex]("name", P.within[String](names: _*))
            ),
          Converter.identity
        )
    // The label is checked on the `_label` property, not on the Gremlin element label.
    selected.unsafeHas("_label", label)
  }

  def VV(ids: EntityId*): Traversal.Identity[Vertex] =
    new Traversal[Vertex, Vertex, Converter.Identity[Vertex]](this, traversal().V(ids.map(db.toVertexId): _*), Converter.identity)

  def E[E <: Product](ids: EntityIdOrName*)(implicit model: Model.Edge[E]): Traversal.E[E] = {
    // Edges are never looked up by name, so ids made only of names give an empty traversal rather
    // than every edge.
    val entityIds = ids.collect { case id: EntityId => id }
    (if (ids.nonEmpty && entityIds.isEmpty) EE().empty else EE(entityIds: _*)).unsafeHas("_label", model.label).e[E]
  }

  def EE(ids: EntityId*): Traversal.Identity[Edge] =
    new Traversal[Edge, Edge, Converter.Identity[Edge]](this, traversal().E(ids.map(db.toEdgeId): _*), Converter.identity)

  def empty[D, G]: Traversal[D, G, Converter[D, G]] =
    // Injecting nothing and limiting to 0 gives a traversal with no results; the identity
    // converter is cast to the requested types.
    new Traversal[D, G, Converter[D, G]](this, traversal().inject[G]().limit(0), Converter.identity[Any].asInstanceOf[Converter[D, G]])

  def addVertex(label: String): Vertex

  def variables(): TinkerPopGraph.Variables

  /** Called with COMMIT or ROLLBACK when the transaction ends */
  def addTransactionListener(listener: Transaction.Status => Unit): Unit

  /** The index backend that can run queries in this transaction, if the database has one */
  def getQueryContext(): Try[QueryContext[_]]
}
