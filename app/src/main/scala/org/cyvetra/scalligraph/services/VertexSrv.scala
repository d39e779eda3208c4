/*
 * Generic services over graph entities: VertexSrv finds, creates, updates, deletes and pages
 * through the entities of one vertex model, and EdgeSrv offers a smaller set for an edge model.
 * Most methods take an implicit Graph, so they run inside a transaction the caller has opened.
 * Creation goes through graph.db, and failures come back as a Try. The paging methods instead open
 * their own transactions from a Database.
 */
package org.cyvetra.scalligraph.services

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity, Model}
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.traversal.{Graph, Traversal, TraversalOps}
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName, EntityName, GetByNameUnsupportedError, NotFoundError, RichSeq}
import play.api.Logger
import play.api.libs.json.JsObject

import java.util.Date
import scala.util.{Failure, Success, Try}

/** The `get` of a plain model value; kept apart so that `get(entity)` wins for entities. */
trait ElementSrv[V <: Product] {
  def get(idOrName: EntityIdOrName)(implicit graph: Graph): Traversal.V[V]
  /**
   * Only an entity, which carries an _id, can be found; a plain model value throws NotFoundError.
   */
  def get(e: V)(implicit graph: Graph): Traversal.V[V] =
    e match {
      case entity: Entity => get(entity._id)
      case _              => throw NotFoundError(s"$e is not stored")
    }
}

/** The service of a vertex model: it finds, creates, updates and deletes its entities. */
abstract class VertexSrv[V <: Product](implicit val model: Model.Vertex[V]) extends ElementSrv[V] with TraversalOps {
  lazy val logger: Logger = Logger(getClass)

  def startTraversal(implicit graph: Graph): Traversal.V[V] = graph.V[V]()(model)

  /**
   * An empty id list gives an empty traversal instead of calling getByIds with no ids.
   */
  def getByIds(ids: EntityId*)(implicit graph: Graph): Traversal.V[V] = if (ids.isEmpty) startTraversal.empty else startTraversal.getByIds(ids: _*)

  override def get(idOrName: EntityIdOrName)(implicit graph: Graph): Traversal.V[V] =
    idOrName match {
      case id: EntityId      => getByIds(id)
      case EntityName(name)  => getByName(name)
    }

  def get(entity: Entity)(implicit graph: Graph): Traversal.V[V] = getByIds(entity._id)

  /**
   * Throws unless overridden, so get with an EntityName fails with GetByNameUnsupportedError for
   * such a service.
   */
  def getByName(name: String)(implicit graph: Graph): Traversal.V[V] = throw GetByNameUnsupportedError(s"${model.label} can't be retrieved by name")

  def getOrFail(idOrName: EntityIdOrName)(implicit graph: Graph): Try[V with Entity] =
    // The Try catches what get throws, so an unsupported name becomes a Failure rather than an
    // exception.
    Try(get(idOrName)).flatMap(_.getOrFail(model.label))

  def exists(e: V)(implicit graph: Graph): Boolean = model.exists(e.asInstanceOf[V with Entity])

  def createEntity(e: V)(implicit graph: Graph, authContext: AuthContext): Try[V with Entity] =
    Try(graph.db.createVertex[V](graph, authContext, model, e))

  /** Applies the changes to every entity of the traversal; gives the entities and the JSON of the change */
  def update(traversal: Traversal.V[V], propertyUpdaters: Seq[PropertyUpdater])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[(Traversal.V[V], JsObject)] = {
    // The vertices are read once, without the converter, so the updaters work on raw vertices; if
    // nothing matches, the result is a NotFoundError, not a no-op.
    val vertices = traversal.unsetConverter.toSeq
    if (vertices.isEmpty) Failure(NotFoundError(s"${model.label} not found"))
    else
      vertices
        .toTry { vertex =>
          // The change JSON of each updater is merged from left to right, so a later key
          // overwrites an earlier one. _updatedAt and _updatedBy are set only after every updater
          // of that vertex has succeeded.
          propertyUpdaters.toTry(_(vertex, graph, authContext)).map { changes =>
            vertex.property("_updatedAt", new Date)
            vertex.property("_updatedBy", authContext.userId)
            changes.foldLeft(JsObject.empty)(_ ++ _)
          }
        }
        .map(changes => getByIds(vertices.map(v => EntityId(v.id())): _*) -> changes.head)
  }

  def update(f: Traversal.V[V] => Traversal.V[V], propertyUpdaters: Seq[PropertyUpdater])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[(Traversal.V[V], JsObject)] = update(f(startTraversal), propertyUpdaters)

  /**
   * Gives true only if remove reports more than zero removed elements.
   */
  def delete(e: V with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] = Try(get(e).remove() > 0)

  /** Runs f on each page of the entities, each page in its own transaction; a None is skipped */
  def pagedTraversal[A](db: Database, pageSize: Int, filter: Traversal.V[V] => Traversal.V[V] = identity)(
      f: (Traversal.V[V], Int, Long) => Option[A]
  ): Iterator[A] =
    pagedTraversalIds(db)(pageSize, filter) { (ids, page, total) =>
      // Each page gets its own transaction and a fresh lookup by id. A page whose transaction
      // fails is logged and skipped, and the later pages still run.
      db.tryTransaction(implicit graph => Success(f(getByIds(ids: _*), page, total))) match {
        case Success(result) => result
        case Failure(error) =>
          logger.error(s"Page $page of ${model.label} failed", error)
          None
      }
    }

  /** Runs f on the ids of each page of the entities */
  def pagedTraversalIds[A](db: Database)(pageSize: Int, pagedTraversal: Traversal.V[V] => Traversal.V[V] = identity)(
      f: (Seq[EntityId], Int, Long) => Option[A]
  ): Iterator[A] = {
    // All matching ids are read once, up front, in a read-only transaction, so the total stays
    // fixed even if vertices change or disappear before their page runs.
    val ids   = db.roTransaction(implicit graph => pagedTraversal(startTraversal)._id.toSeq)
    val total = ids.size.toLong
    // Pages are counted from 0: with 250 ids and a pageSize of 100, f gets pages 0, 1 and 2 of
    // sizes 100, 100 and 50, each with a total of 250. The iterator is lazy, so f runs only as it
    // is consumed, and grouped rejects a pageSize of 0.
    ids.grouped(pageSize).zipWithIndex.flatMap { case (page, index) => f(page, index, total) }
  }
}

object VertexSrv {
  type PropertyUpdater = org.cyvetra.scalligraph.query.PropertyUpdater
}

/** The service of an edge model */
class EdgeSrv[E <: Product, FROM <: Product, TO <: Product](implicit val model: Model.Edge[E]) extends TraversalOps {
  def startTraversal(implicit graph: Graph): Traversal.E[E] = graph.E[E]()(model)

  def getByIds(ids: EntityId*)(implicit graph: Graph): Traversal.E[E] = graph.E[E](ids: _*)(model)

  def get(edge: E with Entity)(implicit graph: Graph): Traversal.E[E] = getByIds(edge._id)

  def create(e: E, from: FROM with Entity, to: TO with Entity)(implicit graph: Graph, authContext: AuthContext): Try[E with Entity] =
    Try(graph.db.createEdge[E, FROM, TO](graph, authContext, model, e, from, to))

  def delete(edge: E with Entity)(implicit graph: Graph): Try[Boolean] = Try(get(edge).remove() > 0)
}
