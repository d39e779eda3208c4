/*
 * Declares the two endpoints that run responders, on one target or on a list of targets. Both are
 * POSTs under the Cortex base path, need manageAction and answer 201 with the recorded action or
 * actions.
 */
package org.cyvetra.thehive.connector.cortex.endpoints.v1

import org.cyvetra.thehive.connector.cortex.dto.v0.InputAction
import org.cyvetra.thehive.connector.cortex.dto.v1.OutputAction
import org.cyvetra.thehive.dto.Permissions
import sttp.model.StatusCode

/**
 * The paths are action and actions under api/v1/connector/cortex. Their bodies are one InputAction
 * or a JSON array of them, and the bulk answer is a list of OutputAction.
 */
object ActionEndpoints extends CortexEndpoints {

  /**
   * Answers once the responder has run, with the action that records it.
   */
  val create: AuthenticatedEndpoint[InputAction, OutputAction] = secureEndpoint
    .tag(tag)
    .name("Run Responder")
    .summary("Run a responder")
    .description(
      """Runs a responder on a case, a task, a task log, an observable or
        |an alert, and returns the action that records the execution.
        |
        |Use `GET /api/v1/connector/cortex/responders/{entityType}` to list
        |the responders available for an entity type.
        |
        |Required permission: `manageAction`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageAction)
    .in("action")
    .post
    .in(jsonBody[InputAction])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputAction].description("Success")))

  /**
   * The permission on every target is checked before any responder runs.
   */
  val createBulk: AuthenticatedEndpoint[List[InputAction], List[OutputAction]] = secureEndpoint
    .tag(tag)
    .name("Run Responders")
    .summary("Run several responders")
    .description(
      """Runs several responders at once, each on its own target, and
        |returns the actions that record the executions. Nothing runs
        |unless the user can act on every target.
        |
        |Required permission: `manageAction`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageAction)
    .in("actions")
    .post
    .in(jsonBody[List[InputAction]])
    .out(statusCode(StatusCode.Created).and(jsonBody[List[OutputAction]].description("Success")))
}
