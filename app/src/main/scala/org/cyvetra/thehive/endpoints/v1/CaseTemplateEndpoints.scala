/*
 * Declares five HTTP endpoint descriptions for case templates, all under the "caseTemplate" path,
 * each built by chaining onto secureEndpoint. Every chain sets the tag, name, summary and
 * documentation text, then the permission where one applies, then the path and method, then the
 * JSON input and the status and output. The type parameters record what a handler receives and
 * returns. Inputs appear in the order of the `.in` calls, so a path variable followed by a body
 * becomes a pair. Four endpoints require `manageCaseTemplate`; `get` declares no
 * `requirePermission`.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{entityIdOrNameCodec, InputCreateCaseTemplate, InputLinkPageTemplatesToCaseTemplate, InputUpdateCaseTemplate, OutputCaseTemplate}
import sttp.model.StatusCode

object CaseTemplateEndpoints extends V1Endpoints {
  /**
   * Shared by all five endpoints so the generated documentation groups them under one heading.
   */
  val tag: String = "CaseTemplate"

  /**
   * The path has no variable, so the input is only the decoded body. A successful call answers 201
   * Created with the stored template as JSON.
   */
  val create: AuthenticatedEndpoint[InputCreateCaseTemplate, OutputCaseTemplate] = secureEndpoint
    .tag(tag)
    .name("Create CaseTemplate")
    .summary("Create a case template")
    .description(
      """Create a new case template in your organization.
        |A case template pre-fills fields when creating a case or
        |applying the template to an existing case.
        |
        |Required permission: `manageCaseTemplate`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCaseTemplate)
    .in("caseTemplate")
    .post
    .in(jsonBody[InputCreateCaseTemplate])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputCaseTemplate].description("Success")))

  /**
   * The path segment is decoded as EntityIdOrName. Per its description, "~123" is read as an ID
   * and "phishing" as a name.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputCaseTemplate] = secureEndpoint
    .tag(tag)
    .name("Get CaseTemplate")
    .summary("Get a case template")
    .description(
      """Retrieve a case template by name or ID.
        |
        |Use `POST /api/v1/query` with `listCaseTemplate` to retrieve
        |available case templates and their names.
        |""".stripMargin
    )
    .in("caseTemplate" / path[EntityIdOrName]("caseTemplateNameOrId").description("The case template ID preceded by `~`, or its name."))
    .get
    .out(jsonBody[OutputCaseTemplate].description("Success"))

  /**
   * The input pair is (path identifier, body) because the path `.in` comes before the body `.in`.
   * Per the documentation, only fields present in the body change. Success is 204 with no body,
   * hence Unit output.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateCaseTemplate), Unit] = secureEndpoint
    .tag(tag)
    .name("Update CaseTemplate")
    .summary("Update a case template")
    .description(
      """Update fields of an existing case template.
        |Only the fields provided in the request body are modified.
        |
        |Use `POST /api/v1/query` with `listCaseTemplate` to retrieve
        |available case templates and their names.
        |
        |Required permission: `manageCaseTemplate`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCaseTemplate)
    .in("caseTemplate" / path[EntityIdOrName]("caseTemplateNameOrId").description("The case template ID preceded by `~`, or its name."))
    .patch
    .in(jsonBody[InputUpdateCaseTemplate])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Answers 204 No Content. Per the description, cases already created from the template are
   * unaffected.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete CaseTemplate")
    .summary("Delete a case template")
    .description(
      """Delete a case template permanently. Deleting a template
        |doesn't affect cases already created from it.
        |
        |Use `POST /api/v1/query` with `listCaseTemplate` to retrieve
        |available case templates and their names.
        |
        |Required permission: `manageCaseTemplate`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCaseTemplate)
    .in("caseTemplate" / path[EntityIdOrName]("caseTemplateNameOrId").description("The case template ID preceded by `~`, or its name."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * PUT on caseTemplate/{nameOrId}/pageTemplate/link replaces the whole set of linked page
   * templates rather than appending to it. An empty array therefore unlinks them all.
   */
  val linkPageTemplates: AuthenticatedEndpoint[(EntityIdOrName, InputLinkPageTemplatesToCaseTemplate), Unit] = secureEndpoint
    .tag(tag)
    .name("Link PageTemplates to a CaseTemplate")
    .summary("Link page templates to a case template")
    .description(
      """Replace the full list of page templates linked to a case template.
        |All previously linked page templates are detached and replaced
        |by the new list. Pass an empty array to remove all links.
        |
        |Pages enable creating and sharing information within a team on a case.
        |Page templates linked to a case template are automatically created
        |on cases when the template is applied.
        |
        |Use `POST /api/v1/query` with `listCaseTemplate` to retrieve
        |available case templates and their names.
        |
        |Required permission: `manageCaseTemplate`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCaseTemplate)
    .in("caseTemplate" / path[EntityIdOrName]("caseTemplateNameOrId").description("The case template ID preceded by `~`, or its name.") / "pageTemplate" / "link")
    .put
    .in(jsonBody[InputLinkPageTemplatesToCaseTemplate])
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
