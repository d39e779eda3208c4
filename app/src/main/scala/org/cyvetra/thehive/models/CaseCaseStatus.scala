/*
 * Declares an edge model labelled CaseCaseStatus with no fields, indexes or unique constraints. A
 * new edge is made by create, which adds a plain edge between two vertices. A stored edge is
 * turned back into an entity by converter, which reads the edge id and four metadata properties.
 * addEntity wraps an instance with an existing Entity's metadata. This has the same shape as the
 * CaseAttachment model, differing only in the label string.
 */
package org.cyvetra.thehive.models

import org.apache.tinkerpop.gremlin.structure.{Edge, Vertex}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.{EdgeModel, Entity, HasModel, IndexType, Mapping, Model, UMapping}
import org.cyvetra.scalligraph.traversal.Converter
import org.cyvetra.scalligraph.traversal.Graph

/**
 * As an empty case class, it needs no serialised state; every value carries the same data.
 */
case class CaseCaseStatus()

object CaseCaseStatus extends HasModel {
  val model: Model.Edge[CaseCaseStatus] = new EdgeModel {
    override type E = CaseCaseStatus
    // converter repeats this string as a literal for _label, so a rename here must be mirrored
    // there.
    override val label: String                         = "CaseCaseStatus"
    override val indexes: Map[String, IndexType]       = Map()
    val uniqueConstraints: Seq[String]                 = Nil
    override val fields: Map[String, Mapping[_, _, _]] = Map()
    // Rebuilds the edge entity from its stored properties
    val converter: Converter[CaseCaseStatus with Entity, Edge] = (edge: Edge) =>
      new CaseCaseStatus with Entity {
        override val _id: EntityId                      = EntityId(edge.id())
        override val _label: String                     = "CaseCaseStatus"
        // _createdAt and _createdBy are required reads, while the _updated values come back as
        // Option, absent for an edge without them.
        override val _createdAt: java.util.Date         = UMapping.javaDate.getProperty(edge, "_createdAt")
        override val _createdBy: String                 = UMapping.string.getProperty(edge, "_createdBy")
        override val _updatedAt: Option[java.util.Date] = UMapping.javaDate.optional.getProperty(edge, "_updatedAt")
        override val _updatedBy: Option[String]         = UMapping.string.optional.getProperty(edge, "_updatedBy")
      }
    // e is ignored because the type has no fields. The defs read from entity on every access
    // instead of copying its values.
    override def addEntity(e: CaseCaseStatus, entity: Entity): CaseCaseStatus with Entity =
      new CaseCaseStatus with Entity {
        override def _id: EntityId           = entity._id
        override def _label: String          = entity._label
        override def _createdBy: String      = entity._createdBy
        override def _updatedBy: Option[String]   = entity._updatedBy
        override def _createdAt: java.util.Date         = entity._createdAt
        override def _updatedAt: Option[java.util.Date] = entity._updatedAt
      }
    override def create(e: CaseCaseStatus, from: Vertex, to: Vertex, graph: Graph): Edge =
      // No properties are set: e carries nothing, graph is ignored, and only the label and the
      // from-to direction define the edge.
      from.addEdge(label, to)
  }
}
