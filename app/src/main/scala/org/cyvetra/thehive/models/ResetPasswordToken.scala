/*
 * Maps a reset-password token (secret, login, expiry date, user id) to and from a graph vertex
 * labelled "ResetPasswordToken". The create method writes the four values as vertex properties,
 * and the converter reads them back once the vertex's _label matches, adding entity metadata from
 * the underscore-prefixed properties. The method addEntity pairs an existing token value with
 * another entity's metadata. The four private mappings are shared by create, fields and converter,
 * so property names and types agree on write and read.
 */
package org.cyvetra.thehive.models

import java.util.Date

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.{EntityId, MissingLabelError, UnexpectedLabelError}
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.traversal.{Converter, Graph}

case class ResetPasswordToken(secret: String, login: String, validUntil: Date, userId: EntityId)
object ResetPasswordToken extends HasModel {

  val model: Model.Vertex[ResetPasswordToken] = new VertexModel {
      override type E = ResetPasswordToken
      override val label: String            = "ResetPasswordToken"
      // No tokens are seeded when the model is set up.
      override val initialValues: Seq[ResetPasswordToken] = Nil
      override val indexes: Map[String, IndexType] =
        Map("secret" -> IndexType.standard, "login" -> IndexType.standard, "validUntil" -> IndexType.standard, "userId" -> IndexType.standard)
      override val uniqueConstraints: Seq[String] = Nil

      private val secretMapping     = UMapping.string
      private val loginMapping      = UMapping.string
      private val validUntilMapping = UMapping.javaDate
      private val userIdMapping     = UMapping.entityId

      // Only the four token properties are written here; the converter also requires _createdAt
      // and _createdBy on the vertex.
      override def create(e: ResetPasswordToken)(implicit graph: Graph): Vertex = {
        val vertex = graph.addVertex(label)
        secretMapping.setProperty(vertex, "secret", e.secret)
        loginMapping.setProperty(vertex, "login", e.login)
        validUntilMapping.setProperty(vertex, "validUntil", e.validUntil)
        userIdMapping.setProperty(vertex, "userId", e.userId)
        vertex
      }

      override val fields: Map[String, Mapping[_, _, _]] =
        Map("secret" -> secretMapping, "login" -> loginMapping, "validUntil" -> validUntilMapping, "userId" -> userIdMapping)

      // Builds the entity from a vertex, checking that its label matches this model
      override val converter: Converter[ResetPasswordToken with Entity, Vertex] = (element: Vertex) =>
        // The label is read as optional so that a vertex with no _label reaches MissingLabelError
        // rather than failing inside getProperty.
        UMapping.string.optional.getProperty(element, "_label") match {
          case Some(l) if l == label =>
            new ResetPasswordToken(
              secretMapping.getProperty(element, "secret"),
              loginMapping.getProperty(element, "login"),
              validUntilMapping.getProperty(element, "validUntil"),
              userIdMapping.getProperty(element, "userId")
            ) with Entity {
              val _id: EntityId              = EntityId(element.id())
              val _label: String             = "ResetPasswordToken"
              val _createdAt: Date           = UMapping.javaDate.getProperty(element, "_createdAt")
              val _createdBy: String         = UMapping.string.getProperty(element, "_createdBy")
              // Optional because a token that was never updated has no _updatedAt or _updatedBy.
              val _updatedAt: Option[Date]   = UMapping.javaDate.optional.getProperty(element, "_updatedAt")
              val _updatedBy: Option[String] = UMapping.string.optional.getProperty(element, "_updatedBy")
            }
          case None    => throw MissingLabelError(this, EntityId(element.id()))
          case Some(l) => throw UnexpectedLabelError(this, EntityId(element.id()), l)
        }

      override def addEntity(e: ResetPasswordToken, entity: Entity): ResetPasswordToken with Entity =
        // The metadata members are defs that delegate to entity, so each read goes to entity at
        // call time and nothing is copied.
        new ResetPasswordToken(e.secret, e.login, e.validUntil, e.userId) with Entity {
          override def _id: EntityId              = entity._id
          override def _label: String             = entity._label
          override def _createdBy: String         = entity._createdBy
          override def _updatedBy: Option[String] = entity._updatedBy
          override def _createdAt: Date           = entity._createdAt
          override def _updatedAt: Option[Date]   = entity._updatedAt
        }

      override def exists(e: ResetPasswordToken with Entity)(implicit graph: Graph): Boolean =
        // With uniqueConstraints empty, the first branch is taken and this returns false for every
        // token.
        if (uniqueConstraints.isEmpty) false else graph.VV().exists

    }
}
