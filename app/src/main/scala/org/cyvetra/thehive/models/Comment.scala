/*
 * Defines the graph model for comments: a vertex with a full-text indexed message and access
 * fields, plus two edge models with no properties.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.{FullTextOnlyIndex, HasModel, Model}
import org.cyvetra.thehive.services.HasAccess

/**
 * With no fields, each edge of this model stores only the link itself.
 */
case class CaseComment()

object CaseComment extends HasModel {
  val model: Model.Edge[CaseComment] =
    Model.edge[CaseComment]
}

case class AlertComment()

object AlertComment extends HasModel {
  val model: Model.Edge[AlertComment] = Model.edge[AlertComment]
}

/**
 * relatedEntityType is the only field without a default, so every construction must supply it.
 */
case class Comment(
    @FullTextOnlyIndex message: String,
    entityId: EntityId = EntityId.empty,
    access: Option[Access] = Some(HasAccess.defaultAccess),
    accessUsers: Set[String] = HasAccess.defaultAccessUsers,
    organisationIds: Set[EntityId] = Set.empty,
    relatedEntityType: CommentEntityType
) extends HasAccess
    with HasOrganisationIds

object Comment extends HasModel {
  val model: Model.Vertex[Comment] = Model.vertex[Comment]
}
