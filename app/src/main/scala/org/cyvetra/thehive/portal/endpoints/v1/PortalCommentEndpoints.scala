/*
 * Describes the portal's comment endpoints as tapir definitions built from secureEndpoint, each
 * fixing a path, an HTTP method, its JSON input and output, and the permission it needs.
 */
package org.cyvetra.thehive.portal.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.portal.dto.v1.{entityIdOrNameCodec, PortalInputComment, PortalOutputComment}
import sttp.model.StatusCode

object PortalCommentEndpoints extends PortalEndpoints {
  val tag: String = "Comment (Portal)"

  /**
   * Only authentication is required here; the comment must be visible to the user.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, PortalOutputComment] = secureEndpoint
    .tag(tag)
    .name("Get portal Comment")
    .description("Get a comment of a portal Case")
    .in("comment" / path[EntityIdOrName]("commentId"))
    .get
    .out(jsonBody[PortalOutputComment])

  /**
   * The input tuple holds the case id from the path first and then the comment from the JSON body;
   * success answers 201 Created with the new comment.
   */
  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, PortalInputComment), PortalOutputComment] = secureEndpoint
    .tag(tag)
    .name("Create Comment in portal Case")
    .description("Add a comment to a portal Case")
    .requirePermission(Permissions.manageComment)
    .in("case" / path[EntityIdOrName]("caseId") / "comment")
    .post
    .in(jsonBody[PortalInputComment])
    .out(statusCode(StatusCode.Created).and(jsonBody[PortalOutputComment]))

  /**
   * Only the author of the comment can delete it.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete portal Comment")
    .description("Delete a comment of a portal Case; only its author can")
    .requirePermission(Permissions.manageComment)
    .in("comment" / path[EntityIdOrName]("commentId"))
    .delete
    .out(statusCode(StatusCode.NoContent))

  /**
   * Only the author of the comment can update it, and only its message.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, PortalInputComment), Unit] = secureEndpoint
    .tag(tag)
    .name("Update portal Comment")
    .description("Update the message of a comment of a portal Case; only its author can")
    .requirePermission(Permissions.manageComment)
    .in("comment" / path[EntityIdOrName]("commentId"))
    .patch
    .in(jsonBody[PortalInputComment])
    .out(statusCode(StatusCode.NoContent))
}
