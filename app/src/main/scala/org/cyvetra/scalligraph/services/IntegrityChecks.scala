package org.cyvetra.scalligraph.services

import org.apache.tinkerpop.gremlin.structure.{Direction, Vertex}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity, Schema}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import play.api.Logger
import play.api.cache.SyncCacheApi

import scala.jdk.CollectionConverters._
import scala.util.{Success, Try}

/** A check of the entities of a service, that repairs what it finds wrong and counts it. */
trait CheckBase[E <: Product] {
  val db: Database
  val service: VertexSrv[E]
  lazy val checkLogger: Logger = Logger(getClass)

  def name: String = service.model.label

  def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = new Schema { def modelList = Nil }.withAuthContext(body)
}

/** A check of all the entities at once */
trait GlobalCheck[E <: Product] extends CheckBase[E] {
  def globalCheck(traversal: Traversal.V[E])(implicit graph: Graph, authContext: AuthContext): Map[String, Long]

  def runGlobalCheck(): Map[String, Long] =
    withAuthContext { implicit authContext =>
      db.tryTransaction(implicit graph => Try(globalCheck(service.startTraversal)))
    }.recover { case error => checkLogger.error(s"Global check of $name failed", error); Map.empty[String, Long] }.get
}

/**
 * Finds the entities that hold the same values in the unique fields of the model, keeps the first
 * created and moves the links of the others to it before removing them.
 */
trait DedupCheck[E <: Product] extends CheckBase[E] {
  val cache: SyncCacheApi

  def dedup(): Map[String, Long] =
    withAuthContext { _ =>
      db.tryTransaction { implicit graph =>
        Try {
          val fields = service.model.uniqueConstraints
          if (fields.isEmpty) Map.empty[String, Long]
          else {
            val groups = service
              .startTraversal
              .unsetConverter
              .toSeq
              .groupBy(v => fields.map(f => v.properties[Any](f).asScala.map(_.value()).toSet))
              .values
              .filter(_.size > 1)
            val removed = groups.map { duplicates =>
              val kept :: others = duplicates.sortBy(v => v.property[java.util.Date]("_createdAt").orElse(new java.util.Date(0))).toList
              others.foreach(moveEdgesAndRemove(_, kept))
              others.size.toLong
            }.sum
            if (removed > 0) Map(s"$name-duplicate" -> removed) else Map.empty[String, Long]
          }
        }
      }
    }.recover { case error => checkLogger.error(s"Dedup check of $name failed", error); Map.empty[String, Long] }.get

  private def moveEdgesAndRemove(duplicate: Vertex, kept: Vertex): Unit = {
    duplicate.edges(Direction.OUT).asScala.foreach { edge =>
      val copy = kept.addEdge(edge.label(), edge.inVertex())
      edge.properties[Any]().asScala.foreach(p => copy.property(p.key(), p.value()))
    }
    duplicate.edges(Direction.IN).asScala.foreach { edge =>
      val copy = edge.outVertex().addEdge(edge.label(), kept)
      edge.properties[Any]().asScala.foreach(p => copy.property(p.key(), p.value()))
    }
    duplicate.remove()
  }
}

/** Chooses which of several linked entities is the right one */
trait EntitySelector[L] extends (Seq[L with Entity] => Option[L with Entity])

object EntitySelector {
  def firstCreatedEntity[L]: EntitySelector[L] = (entities: Seq[L with Entity]) => entities.minByOption(_._createdAt)
}

/** Checks of the links that an entity keeps in its fields */
trait IntegrityCheckOps[E <: Product] { this: CheckBase[E] =>
  type OrphanStrategy[E0, ID] = (ID, E0 with Entity) => Map[String, Long]

  /** The ids stored in a field of several ids must be those of the linked entities */
  class MultiIdLinkChecker(propertyName: String, strategy: MultiIdLinkStrategy) {
    def check(e: E with Entity, fieldValue: Set[EntityId], linkedIds: Seq[EntityId])(implicit graph: Graph): Map[String, Long] = {
      val linked = linkedIds.toSet
      if (fieldValue == linked) Map.empty
      else strategy(e, propertyName, fieldValue, linked)
    }
  }

  type MultiIdLinkStrategy = (E with Entity, String, Set[EntityId], Set[EntityId]) => Map[String, Long]

  class MultiIdLinkStrategies(implicit graph: Graph) {

    /** The field is set to the ids of the linked entities */
    val remove: MultiIdLinkStrategy = { (e, propertyName, fieldValue, linked) =>
      val vertex = graph.VV(e._id).head
      vertex.properties[Any](propertyName).asScala.foreach(_.remove())
      linked.foreach(id => vertex.property(org.apache.tinkerpop.gremlin.structure.VertexProperty.Cardinality.set, propertyName, id.value))
      Map(s"$name-$propertyName-fix" -> (fieldValue -- linked).size.toLong.max(1L))
    }
  }

  def multiIdLink[L <: Product](propertyName: String, linkSrv: VertexSrv[L])(strategy: MultiIdLinkStrategies => MultiIdLinkStrategy)(implicit
      graph: Graph
  ): MultiIdLinkChecker =
    new MultiIdLinkChecker(propertyName, strategy(new MultiIdLinkStrategies))

  /** The id stored in a field must be that of the one linked entity */
  class SingleLinkChecker[L <: Product, ID](
      orphanStrategy: OrphanStrategy[E, ID],
      setField: (E with Entity, L with Entity) => Unit,
      entitySelector: ID => EntitySelector[L],
      removeLink: (E with Entity, L with Entity) => Unit,
      getEntity: ID => L with Entity,
      getId: ID => Option[EntityId]
  ) {
    def check(e: E with Entity, fieldValue: ID, linkedIds: Seq[ID]): Map[String, Long] =
      linkedIds match {
        case Seq() => orphanStrategy(fieldValue, e)
        case Seq(id) if getId(id) == getId(fieldValue) => Map.empty
        case ids =>
          val entities = ids.map(getEntity)
          entitySelector(fieldValue)(entities).fold(Map.empty[String, Long]) { selected =>
            entities.filterNot(_._id == selected._id).foreach(removeLink(e, _))
            if (getId(fieldValue).contains(selected._id)) Map(s"$name-link-extra" -> (entities.size - 1).toLong)
            else {
              setField(e, selected)
              Map(s"$name-link-fix" -> 1L)
            }
          }
      }
  }
}
