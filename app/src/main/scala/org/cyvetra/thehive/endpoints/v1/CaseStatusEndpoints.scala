/*
 * Declares the HTTP contract for managing an organization's case statuses: creating one with POST,
 * patching one by identifier and deleting one. Each endpoint starts from secureEndpoint, so each
 * is an AuthenticatedEndpoint. Each adds the same tag, the caseStatus capability and the
 * managePlatform permission before its path and method. The first type parameter is what a handler
 * receives: the JSON body, the path identifier, or a tuple of both for update. Only the request
 * and response shapes are fixed here; this object processes no requests.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object CaseStatusEndpoints extends V1Endpoints {
  /**
   * Shared by all three endpoints so they appear under one heading in the generated API
   * documentation.
   */
  val tag: String = "CaseStatus"

  /**
   * Responds with 201 Created and the stored status as JSON. The body carries value and stage,
   * which this is the only chance to set.
   */
  val create: AuthenticatedEndpoint[InputCreateCaseStatus, OutputCaseStatus] = secureEndpoint
    .tag(tag)
    .name("Create CaseStatus")
    .summary("Create a case status")
    .description(
      """Create a custom case status for your organization. A case status
        |represents the current state of a case and belongs to a stage
        |*New*, *In progress*, or *Closed*. The `value` and `stage` fields
        |are immutable and can't be changed after creation. Delete and
        |recreate the status if you need to change its stage or value.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(Capability(TheHiveCapabilitiesDefs.caseStatus))
    .requirePermission(Permissions.managePlatform)
    .in("caseStatus")
    .post
    .in(jsonBody[InputCreateCaseStatus])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputCaseStatus].description("Success")))

  /**
   * Inputs are combined in declaration order, so the path identifier comes first and the JSON body
   * second, giving the tuple (EntityIdOrName, InputUpdateCaseStatus). The output is Unit because
   * success is a bare 204 No Content.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateCaseStatus), Unit] = secureEndpoint
    .tag(tag)
    .name("Update CaseStatus")
    .summary("Update a case status")
    .description(
      """Update the order, description, color, visibility, or impact
        |requirement of an existing case status. The `value` and `stage`
        |fields are immutable and can't be changed after creation.
        |
        |Use `POST /api/v1/query` with `listCaseStatus` to retrieve
        |available case statuses, their IDs, and values.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(Capability(TheHiveCapabilitiesDefs.caseStatus))
    .requirePermission(Permissions.managePlatform)
    .in("caseStatus" / path[EntityIdOrName]("id").description("The case status ID preceded by `~`, or the status value."))
    .patch
    .in(jsonBody[InputUpdateCaseStatus])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Uses the same path identifier as update but takes no body, so the input is just
   * EntityIdOrName; success is again a bodiless 204.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete CaseStatus")
    .summary("Delete a case status")
    .description(
      """Delete a case status from your organization. Predefined TheHive
        |statuses and statuses still assigned to cases can't be
        |deleted—use the visibility feature to hide them instead.
        |
        |Use `POST /api/v1/query` with `listCaseStatus` to retrieve
        |available case statuses, their IDs, and values.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(Capability(TheHiveCapabilitiesDefs.caseStatus))
    .requirePermission(Permissions.managePlatform)
    .in("caseStatus" / path[EntityIdOrName]("id").description("The case status ID preceded by `~`, or the status value."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
