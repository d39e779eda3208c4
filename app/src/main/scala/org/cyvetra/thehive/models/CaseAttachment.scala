/*
 * Defines a field-less graph edge type labelled CaseAttachment. create adds a bare edge between
 * two given vertices. converter turns a stored edge back into an entity using only its
 * underscore-prefixed metadata properties. addEntity attaches an existing Entity's metadata to a
 * plain instance. Indexes, unique constraints and fields are all empty, so the model declares
 * nothing beyond that metadata.
 */
package org.cyvetra.thehive.models

import org.apache.tinkerpop.gremlin.structure.{Edge, Vertex}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.{EdgeModel, Entity, HasModel, IndexType, Mapping, Model, UMapping}
import org.cyvetra.scalligraph.traversal.Converter
import org.cyvetra.scalligraph.traversal.Graph

/**
 * It takes no parameters, so all instances are equal; an edge's meaning lies only in its label and
 * endpoints.
 */
case class CaseAttachment()

object CaseAttachment extends HasModel {
  val model: Model.Edge[CaseAttachment] = new EdgeModel {
    override type E = CaseAttachment
    // create uses this value, but the converter hardcodes the same string for _label, so both must
    // change together or converted entities will report a label different from the stored edges.
    override val label: String                         = "CaseAttachment"
    override val indexes: Map[String, IndexType]       = Map()
    val uniqueConstraints: Seq[String]                 = Nil
    override val fields: Map[String, Mapping[_, _, _]] = Map()
    // Rebuilds the edge entity from its stored properties
    val converter: Converter[CaseAttachment with Entity, Edge] = (edge: Edge) =>
      new CaseAttachment with Entity {
        override val _id: EntityId                      = EntityId(edge.id())
        override val _label: String                     = "CaseAttachment"
        // The created pair is read through plain mappings, while the updated pair uses optional
        // mappings and gives None when the edge lacks them.
        override val _createdAt: java.util.Date         = UMapping.javaDate.getProperty(edge, "_createdAt")
        override val _createdBy: String                 = UMapping.string.getProperty(edge, "_createdBy")
        override val _updatedAt: Option[java.util.Date] = UMapping.javaDate.optional.getProperty(edge, "_updatedAt")
        override val _updatedBy: Option[String]         = UMapping.string.optional.getProperty(edge, "_updatedBy")
      }
    // e carries nothing to copy. Each def forwards to entity whenever it is read.
    override def addEntity(e: CaseAttachment, entity: Entity): CaseAttachment with Entity =
      new CaseAttachment with Entity {
        override def _id: EntityId                      = entity._id
        override def _label: String                     = entity._label
        override def _createdBy: String                 = entity._createdBy
        override def _updatedBy: Option[String]         = entity._updatedBy
        override def _createdAt: java.util.Date         = entity._createdAt
        override def _updatedAt: Option[java.util.Date] = entity._updatedAt
      }
    override def create(e: CaseAttachment, from: Vertex, to: Vertex, graph: Graph): Edge =
      // The edge is directed from from to to; e has no fields and graph is unused, so no
      // properties are written here.
      from.addEdge(label, to)
  }
}
