/*
 * Declares three HTTP endpoint descriptions (create, update and delete) for custom alert statuses,
 * all under the `alertStatus` path segment. Each one starts from `secureEndpoint` and adds a tag,
 * documentation text, the alert-status capability, the `managePlatform` permission, its method,
 * inputs and success status code. The code only fixes the request and response shape and the
 * access checks, with no handler logic.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{entityIdOrNameCodec, InputCreateAlertStatus, InputUpdateAlertStatus, OutputAlertStatus}
import sttp.model.StatusCode

object AlertStatusEndpoints extends V1Endpoints {
  /**
   * This shared tag groups all three endpoints under one heading in the generated API docs.
   */
  val tag: String = "AlertStatus"

  /**
   * POST to `alertStatus` with a JSON `InputCreateAlertStatus` body. It answers 201 Created with
   * the new status as JSON, so its output type is `OutputAlertStatus` rather than `Unit`.
   */
  val create: AuthenticatedEndpoint[InputCreateAlertStatus, OutputAlertStatus] = secureEndpoint
    .tag(tag)
    .name("Create AlertStatus")
    .summary("Create an alert status")
    .description("""Create a custom alert status for your organization. An alert status
        |represents the current state of an alert and belongs to a stage
        |*New*, *In progress*, *Closed*, or *Imported*. The `value` and `stage` fields are immutable and
        |can't be changed after creation. Delete and recreate the status if you
        |need to change its stage or value.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin)
    .requireCapability(Capability(TheHiveCapabilitiesDefs.alertStatus))
    .requirePermission(Permissions.managePlatform)
    .in("alertStatus")
    .post
    .in(jsonBody[InputCreateAlertStatus])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputAlertStatus].description("Success")))

  /**
   * PATCH to `alertStatus/{id}`. The input tuple `(EntityIdOrName, InputUpdateAlertStatus)`
   * follows the order of the `.in` calls: the path id comes first, then the JSON body. The id can
   * be `~` plus an ID or a status value. It answers 204 No Content, so the output is `Unit`.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateAlertStatus), Unit] = secureEndpoint
    .tag(tag)
    .name("Update AlertStatus")
    .summary("Update an alert status")
    .description("""Update the order, description, color, or visibility of an existing
        |alert status. The `value` and `stage` fields are immutable and
        |can't be changed after creation.
        |
        |Use `POST /api/v1/query` with `listAlertStatus` to retrieve
        |available alert statuses, their IDs, and values.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin)
    .requireCapability(Capability(TheHiveCapabilitiesDefs.alertStatus))
    .requirePermission(Permissions.managePlatform)
    .in("alertStatus" / path[EntityIdOrName]("id").description("The alert status ID preceded by `~`, or the status value."))
    .patch
    .in(jsonBody[InputUpdateAlertStatus])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * DELETE on the same `alertStatus/{id}` path as update but with no body, so the only input is
   * the id. It answers 204 No Content with `Unit` output.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete AlertStatus")
    .summary("Delete an alert status")
    .description("""Delete an alert status from your organization. Predefined TheHive
        |statuses and statuses still assigned to alerts can't be
        |deleted—use the visibility feature to hide them instead.
        |
        |Use `POST /api/v1/query` with `listAlertStatus` to retrieve
        |available alert statuses, their IDs, and values.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin)
    .requireCapability(Capability(TheHiveCapabilitiesDefs.alertStatus))
    .requirePermission(Permissions.managePlatform)
    .in("alertStatus" / path[EntityIdOrName]("id").description("The alert status ID preceded by `~`, or the status value."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
