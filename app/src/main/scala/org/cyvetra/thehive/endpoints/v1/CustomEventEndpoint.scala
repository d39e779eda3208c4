/*
 * Describes three authenticated HTTP endpoints for custom events on a case timeline: create one
 * under a case, patch one by its ID, and delete one by its ID. Each starts from `secureEndpoint`,
 * gets the shared tag, and requires `manageCustomEvent`. It then adds its path, its HTTP method,
 * an optional JSON body and its success status. Only routes, inputs and outputs are declared here;
 * no handling logic is present.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{entityIdOrNameCodec, InputCustomEvent, InputUpdateCustomEvent, OutputCustomEvent}
import sttp.model.StatusCode.Created
import sttp.model.StatusCode.NoContent

object CustomEventEndpoint extends V1Endpoints {
  /**
   * This one tag is shared by all three endpoints, so they are grouped together in the generated
   * API docs.
   */
  val tag = "Timeline"

  /**
   * The input tuple is the case path segment followed by the JSON body, matching the order of the
   * `.in` calls. For example, POST `case/~123/customEvent` or `case/12/customEvent` answers 201
   * with the created event.
   */
  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, InputCustomEvent), OutputCustomEvent] =
    secureEndpoint
      .tag(tag)
      .name("Create Custom Event")
      .summary("Add a custom event to a case timeline")
      .description(
        """Add a custom event to a case timeline to mark
        |significant milestones or activities during an
        |investigation in addition to automatically added events.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCustomEvent`
        |
        |""".stripMargin
      )
      .requirePermission(Permissions.manageCustomEvent)
      .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "customEvent")
      .post
      .in(jsonBody[InputCustomEvent])
      .out(statusCode(Created).and(jsonBody[OutputCustomEvent].description("Success")))

  /**
   * This endpoint answers 204 with no body, so its output type is `Unit`. Reordering the `.in`
   * calls would reorder the input tuple.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateCustomEvent), Unit] = secureEndpoint
    .tag(tag)
    .name("Update a Custom Event")
    .summary("Update a custom event")
    .description(
      """Update a custom event in a case timeline. Omit any
        |field to leave it unchanged. Set a nullable field to
        |`null` to remove its value.
        |
        |Use `POST /api/v1/query` with `listCustomEvent` to
        |retrieve available custom events and their IDs.
        |
        |Required permission: `manageCustomEvent`
        |
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCustomEvent)
    .in("customEvent" / path[EntityIdOrName]("eventId").description("The custom event ID preceded by `~`."))
    .patch
    .in(jsonBody[InputUpdateCustomEvent])
    .out(statusCode(NoContent).description("Success"))

  /**
   * The path is the same as for `update`, and only the HTTP method tells them apart. With no body
   * input, the input is a bare `EntityIdOrName` rather than a tuple.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete a Custom Event")
    .summary("Delete a custom event")
    .description(
      """Delete a custom event from a case timeline.
        |
        |Use `POST /api/v1/query` with `listCustomEvent` to
        |retrieve available custom events and their IDs.
        |
        |Required permission: `manageCustomEvent`
        |
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCustomEvent)
    .in("customEvent" / path[EntityIdOrName]("eventId").description("The custom event ID preceded by `~`."))
    .delete
    .out(statusCode(NoContent).description("Success"))

}
