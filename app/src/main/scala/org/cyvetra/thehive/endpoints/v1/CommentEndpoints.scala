/*
 * Declares the v1 comment API as four endpoint descriptions with no handling logic: a create route
 * under a case, a create route under an alert, an update and a delete. Each one starts from
 * secureEndpoint, requires the manageComment permission and reads an EntityIdOrName from the path.
 * All but delete also read an InputComment JSON body. The create routes answer 201 with an
 * OutputComment, while update and delete answer 204 with no body.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object CommentEndpoints extends V1Endpoints {

  /**
   * Shared by all four endpoints so they are grouped under one heading in the generated API
   * documentation.
   */
  val tag = "Comment"

  /**
   * Inputs are collected in the order of the .in calls, so the path id comes before the JSON body,
   * matching the (EntityIdOrName, InputComment) tuple type; swapping those calls would no longer
   * fit the declared type. The path segment accepts either a `~`-prefixed id or a case number.
   */
  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, InputComment), OutputComment] = secureEndpoint
    .tag(tag)
    .name("Create Comment in Case")
    .summary("Add a comment to a case")
    .description(
      """Add a comment to a case. Comments are short conversational notes—unlike
        |pages, which are structured Markdown documents—used to document investigation
        |progress, share findings with team members, or provide updates to stakeholders.
        |Comments are visible to all organizations sharing the case. For cases shared through
        |[TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/),
        |you can share the comment with external portal users by setting `external` to `true`
        |(requires a Platinum or One license).
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageComment`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageComment)
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "comment")
    .post
    .in(jsonBody[InputComment])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputComment].description("Success")))

  /**
   * Built the same way as createInCase, but the alert path only documents the `~id` form.
   */
  val createInAlert: AuthenticatedEndpoint[(EntityIdOrName, InputComment), OutputComment] = secureEndpoint
    .tag(tag)
    .name("Create Comment in Alert")
    .summary("Add a comment to an alert")
    .description(
      """Add a comment to an alert. Comments are short conversational notes—unlike
        |pages, which are structured Markdown documents—used to document triage decisions,
        |share initial findings, or provide context for escalation decisions.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageComment`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageComment)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "comment")
    .post
    .in(jsonBody[InputComment])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputComment].description("Success")))

  /**
   * Uses PATCH on comment/{id}, with no parent case or alert in the path. The output type is Unit,
   * so success carries only the 204 status.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputComment), Unit] = secureEndpoint
    .tag(tag)
    .name("Update Comment")
    .summary("Update a comment")
    .description(
      """Update the text or portal visibility of a comment. Only the comment author
        |can update the text. An internal user with `manageComment` permission can
        |change the portal visibility of an external comment without modifying the text.
        |
        |Use `POST /api/v1/query` with `getCase` followed by `comments`, or
        |with `getAlert` followed by `comments`, to retrieve comment IDs.
        |
        |Required permission: `manageComment`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageComment)
    .in("comment" / path[EntityIdOrName]("commentId").description("The comment ID preceded by `~`."))
    .patch
    .in(jsonBody[InputComment])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This is the only endpoint with a single input, so its input type is EntityIdOrName rather than
   * a tuple, and it reads no request body.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Comment")
    .summary("Delete a comment")
    .description("""Delete a comment from a case or alert.
        |
        |Use `POST /api/v1/query` with `getCase` followed by `comments`, or
        |with `getAlert` followed by `comments`, to retrieve comment IDs.
        |
        |Required permission: `manageComment`
        |""".stripMargin)
    .requirePermission(Permissions.manageComment)
    .in("comment" / path[EntityIdOrName]("commentId").description("The comment ID preceded by `~`."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
