/*
 * Declares the dashboard HTTP API as endpoint definitions only, with no handling logic. Each value
 * extends secureEndpoint with the shared tag, documentation text, an optional permission
 * requirement, the path, the method, the JSON body and the response status. Each
 * AuthenticatedEndpoint's first type parameter is the input a server handler receives: a tuple
 * when both a path id and a body are read, in the order of the `in` calls. The second is the
 * output that handler must return. Create and get answer with a dashboard body; update, delete and
 * ownership change answer 204 with nothing.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object DashboardEndpoints extends V1Endpoints {

  /**
   * Tag applied to every endpoint in this object, so the generated documentation groups them under
   * one heading.
   */
  val tag = "Dashboard"

  /**
   * POST on the bare `dashboard` path, taking only the JSON body as input. Unlike the other
   * writes, it answers 201 Created together with the new dashboard.
   */
  val create: AuthenticatedEndpoint[InputCreateDashboard, OutputDashboard] = secureEndpoint
    .tag(tag)
    .name("Create Dashboard")
    .summary("Create a dashboard")
    .description(
      """Create a dashboard to compile and visualize case, alert,
        |observable, and TTP data for your organization. Configure
        |widgets from TheHive web interface after creation.
        |
        |Required permission: `manageDashboard`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageDashboard)
    .in("dashboard")
    .post
    .in(jsonBody[InputCreateDashboard])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputDashboard].description("Success")))

  /**
   * PATCH on `dashboard/{dashboardId}`. The path is read before the body, so the handler input is
   * the tuple (id, update).
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateDashboard), Unit] = secureEndpoint
    .tag(tag)
    .name("Update Dashboard")
    .summary("Update a dashboard")
    .description(
      """Update one or more fields of a dashboard. Only the fields
        |included in the request body are modified. Omitted fields
        |retain their current values. Setting `status` to `Deleted`
        |deletes the dashboard.
        |
        |Use `POST /api/v1/query` with `listDashboard` to retrieve available dashboards and their IDs.
        |
        |Required permission: `manageDashboard`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageDashboard)
    .in("dashboard" / path[EntityIdOrName]("dashboardId").description("The dashboard ID preceded by `~`."))
    .patch
    .in(jsonBody[InputUpdateDashboard])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Shares its path with update and delete; only the HTTP method tells them apart. This is the
   * only endpoint here without a requirePermission step.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputDashboard] = secureEndpoint
    .tag(tag)
    .name("Get Dashboard")
    .summary("Get a dashboard")
    .description(
      """Get a single dashboard by its ID. Any user can view a
        |dashboard shared with their organization, or a private
        |dashboard they own.
        |
        |Use `POST /api/v1/query` with `listDashboard` to retrieve available dashboards and their IDs.
        |""".stripMargin
    )
    .in("dashboard" / path[EntityIdOrName]("dashboardId").description("The dashboard ID preceded by `~`."))
    .get
    .out(jsonBody[OutputDashboard].description("Success"))

  /**
   * DELETE on the same path as get and update, taking only the id and returning no body.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Dashboard")
    .summary("Delete a dashboard")
    .description(
      """Delete a dashboard. This action can't be undone.
        |
        |Use `POST /api/v1/query` with `listDashboard` to retrieve available dashboards and their IDs.
        |
        |Required permission: `manageDashboard`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageDashboard)
    .in("dashboard" / path[EntityIdOrName]("dashboardId").description("The dashboard ID preceded by `~`."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Adds an `owner` segment after the id and uses POST. The handler input is the tuple (id,
   * new-owner body).
   */
  val changeOwnership: AuthenticatedEndpoint[(EntityIdOrName, InputChangeDashboardOwnership), Unit] = secureEndpoint
    .tag(tag)
    .name("Change Dashboard ownership")
    .summary("Change the owner of a dashboard")
    .description(
      """Transfer ownership of a dashboard to another user.
        |
        |Use `POST /api/v1/query` with `listDashboard` to retrieve available dashboards and their IDs.
        |
        |Required permission: `manageDashboard` and `manageUser`
        |
        |Prerequisites: The dashboard must be shared with your
        |organization. Ownership of a private dashboard can't be
        |transferred. Use `PATCH /api/v1/dashboard/{dashboardId}`
        |with `status` set to `Shared` to share it first.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageDashboard)
    .in(
      "dashboard" / path[EntityIdOrName]("dashboardId").description("The dashboard ID preceded by `~`.") / "owner"
    )
    .post
    .in(jsonBody[InputChangeDashboardOwnership])
    .out(statusCode(StatusCode.NoContent).description("Success"))

}
