/*
 * Declares six HTTP endpoint descriptions for pages and performs no handling itself. Three act on
 * organization-wide pages under the path page, and three act on pages under case/{caseId}/page.
 * Each value starts from secureEndpoint and chains the same builder steps: documentation metadata,
 * a required permission, the HTTP method, path and body inputs, and a status-code output. The
 * order of the .in calls fixes the order of the endpoint's input tuple, so server logic bound to
 * these values receives the arguments in that order.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object PageEndpoints extends V1Endpoints {
  /**
   * Every endpoint below uses this same tag, so all six are grouped under one heading in generated
   * API documentation.
   */
  val tag: String = "Page"

  /**
   * The path is the fixed segment page with no parameters, so the only input is the JSON body.
   * Success returns 201 together with the created OutputPage, for example POST /page.
   */
  val createInOrg: AuthenticatedEndpoint[InputCreatePage, OutputPage] = secureEndpoint
    .tag(tag)
    .name("Create a Page")
    .summary("Create a Knowledge Base page")
    .description(
      """Create a Knowledge Base page in the organization.
        |Knowledge Base pages are shared across the entire organization and are
        |intended for long-term reference, such as lessons learned, reports, and
        |meeting notes. They support
        |[TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)
        |for formatting.
        |
        |To create a temporary page scoped to a specific case investigation,
        |use `POST /api/v1/case/{caseId}/page` instead.
        |
        |Required permission: `manageKnowledgeBase`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageKnowledgeBase)
    .post
    .in("page")
    .in(jsonBody[InputCreatePage])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputPage].description("Success")))

  /**
   * The input type is the pair (pageId, body) because the path parameter is declared before the
   * JSON body. Success returns 204 with no body, which is why the output type is Unit.
   */
  val updateInOrg: AuthenticatedEndpoint[(EntityIdOrName, InputUpdatePage), Unit] = secureEndpoint
    .tag(tag)
    .name("Update a Page")
    .summary("Update a Knowledge Base page")
    .description(
      """Update one or more fields of a Knowledge Base page.
        |Only the fields provided in the request body are updated.
        |
        |Use `POST /api/v1/query` with `listOrganisationPage` to retrieve available
        |Knowledge Base pages and their IDs.
        |
        |Required permission: `manageKnowledgeBase`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageKnowledgeBase)
    .patch
    .in("page" / path[EntityIdOrName]("pageId").description("The page ID preceded by `~`."))
    .in(jsonBody[InputUpdatePage])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * There is one path parameter and no body, so the input type is a bare EntityIdOrName rather
   * than a tuple.
   */
  val deleteInOrg: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete a Page")
    .summary("Delete a Knowledge Base page")
    .description(
      """Delete a Knowledge Base page from the organization.
        |
        |Use `POST /api/v1/query` with `listOrganisationPage` to retrieve available
        |Knowledge Base pages and their IDs.
        |
        |Required permission: `manageKnowledgeBase`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageKnowledgeBase)
    .delete
    .in("page" / path[EntityIdOrName]("pageId").description("The page ID preceded by `~`."))
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The caseId segment is parsed as an EntityIdOrName, and its description says it takes either a
   * ~-prefixed ID or a case number. This endpoint requires managePage, whereas the
   * organization-level endpoints above require manageKnowledgeBase.
   */
  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, InputCreatePage), OutputPage] = secureEndpoint
    .tag(tag)
    .name("Create a Page in a Case")
    .summary("Create a case page")
    .description(
      """Create a page attached to a specific case in TheHive.
        |Case pages are intended for temporary documentation
        |useful during investigations. They support
        |[TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)
        |for formatting.
        |
        |To create a page intended for long-term reference across the organization,
        |use `POST /api/v1/page` instead.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases and their IDs.
        |
        |Required permission: `managePage`
        |""".stripMargin
    )
    .requirePermission(Permissions.managePage)
    .post
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "page")
    .in(jsonBody[InputCreatePage])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputPage].description("Success")))

  /**
   * Inputs arrive as the triple (caseId, pageId, body), in path order from left to right and then
   * the body. For example, PATCH /case/42/page/~7 gives (42, ~7, body). Reordering the path
   * segments or the .in calls changes this tuple type and the arguments its handler receives.
   */
  val updateInCase: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, InputUpdatePage), Unit] = secureEndpoint
    .tag(tag)
    .name("Update a Page in a Case")
    .summary("Update a case page")
    .description(
      """Update one or more fields of a case page.
        |Only the fields provided in the request body are updated.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers,
        |then with `getCase` followed by `pages` to retrieve the pages attached to that case and their IDs.
        |
        |Required permission: `managePage`
        |""".stripMargin
    )
    .requirePermission(Permissions.managePage)
    .patch
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "page" / path[EntityIdOrName](
      "pageId"
    )
      .description("The page ID preceded by `~`."))
    .in(jsonBody[InputUpdatePage])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Without a body, the input type is the pair (caseId, pageId), and success returns 204 with no
   * content.
   */
  val deleteInCase: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] = secureEndpoint
    .tag(tag)
    .name("Delete a Page in a Case")
    .summary("Delete a case page")
    .description(
      """Delete a case page from a case.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers,
        |then with `getCase` followed by `pages` to retrieve the pages attached to that case and their IDs.
        |
        |Required permission: `managePage`
        |""".stripMargin
    )
    .requirePermission(Permissions.managePage)
    .delete
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "page" / path[EntityIdOrName](
      "pageId"
    )
      .description("The page ID preceded by `~`."))
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
