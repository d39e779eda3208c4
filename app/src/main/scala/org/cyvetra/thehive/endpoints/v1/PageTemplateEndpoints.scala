/*
 * Describes the HTTP interface for case page templates as three authenticated endpoint values:
 * creation by POST, partial update by PATCH and removal by DELETE, all under the pageTemplate
 * path. Each starts from secureEndpoint, carries the same documentation tag and requires the
 * managePageTemplate permission. These values only define routes, inputs, outputs and
 * documentation; no request handling happens here.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object PageTemplateEndpoints extends V1Endpoints {
  /**
   * Shared by all three endpoints so that generated API documentation groups them under one
   * heading.
   */
  val tag: String = "PageTemplate"

  /**
   * Reads the template fields from a JSON body and answers 201 Created with the stored template as
   * OutputPage JSON.
   */
  val create: AuthenticatedEndpoint[InputCreatePage, OutputPage] =
    secureEndpoint
      .tag(tag)
      .name("Create a Page Template")
      .summary("Create a case page template")
      .description("""Create a case page template. Case pages are documents attached to a case for sharing
        |notes, reports, and investigation findings. Case page templates predefine a title,
        |category, and Markdown content to reuse when adding those pages. Once created,
        |a template is available to all users in the organization.
        |
        |Required permission: `managePageTemplate`
        |""".stripMargin)
      .requirePermission(Permissions.managePageTemplate)
      .post
      .in("pageTemplate")
      .in(jsonBody[InputCreatePage])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputPage].description("Success")))

  /**
   * The input tuple follows the order of the in calls: the path identifier first, then the JSON
   * body of changes. The 204 No Content reply has no body, so the output type is Unit.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdatePage), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update a Page Template")
      .summary("Update a case page template")
      .description("""Update fields of a case page template. All fields are optional—omit any field
        |to leave it unchanged.
        |
        |Use `POST /api/v1/query` with `listPageTemplate` to retrieve available
        |page templates and their IDs.
        |
        |Required permission: `managePageTemplate`
        |""".stripMargin)
      .requirePermission(Permissions.managePageTemplate)
      .patch
      .in("pageTemplate" / path[EntityIdOrName]("pageTemplateId").description("The ID of the case page template preceded by `~`."))
      .in(jsonBody[InputUpdatePage])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Takes only the path identifier and no body; like update, it answers 204 with an empty
   * response.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete a Page Template")
      .summary("Delete a case page template")
      .description("""Delete a case page template. Deleting a template has no effect on pages
        |already created from it in cases.
        |
        |Use `POST /api/v1/query` with `listPageTemplate` to retrieve available
        |page templates and their IDs.
        |
        |Required permission: `managePageTemplate`
        |""".stripMargin)
      .requirePermission(Permissions.managePageTemplate)
      .delete
      .in("pageTemplate" / path[EntityIdOrName]("pageTemplateId").description("The ID of the case page template preceded by `~`."))
      .out(statusCode(StatusCode.NoContent).description("Success"))
}
