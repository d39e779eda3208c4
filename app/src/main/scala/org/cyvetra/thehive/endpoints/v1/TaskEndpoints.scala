/*
 * Declares the v1 HTTP API for tasks as sttp tapir endpoint descriptions. Each one starts from
 * secureEndpoint and adds documentation metadata (tag, name, summary, description), an optional
 * permission check, path segments, the HTTP method, then body inputs and outputs. The values only
 * describe routes and their types; server logic is attached when they are interpreted. In each
 * value's type, the inputs appear in the order the in calls add them, and fixed status codes add
 * nothing to the output type.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode.{Created, NoContent}

/**
 * secureEndpoint, requirePermission and AuthenticatedEndpoint are used without a local definition
 * or import, so they come from V1Endpoints or the enclosing package.
 */
object TaskEndpoints extends V1Endpoints {
  /**
   * Shared by every endpoint below, so the generated docs group them under one heading.
   */
  val tag = "Task"

  /**
   * The input tuple is (caseId, body) because the path input is added before the JSON body.
   * Because statusCode(Created) is fixed, only OutputTask reaches the output type. For example,
   * POST case/42/task addresses the case by number, and case/~123/task addresses it by ID.
   */
  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, InputCreateTask), OutputTask] = secureEndpoint
    .tag(tag)
    .name("Create Task in Case")
    .summary("Create a task in a case")
    .description(
      """Create a new task in the specified case. Tasks organize investigative
        |activities and can be grouped by category for easier navigation.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageTask`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTask)
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or case number.") / "task")
    .post
    .in(jsonBody[InputCreateTask])
    .out(statusCode(Created).and(jsonBody[OutputTask].description("Success")))

  /**
   * With a single path input the type is a bare EntityIdOrName rather than a tuple. No status code
   * is set, so the response uses tapir's default success status.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputTask] = secureEndpoint
    .tag(tag)
    .name("Get Task")
    .summary("Get a task")
    .description(
      """Returns the full details of a task, including its status,
        |assignee, dates, group, and metadata.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs.
        |""".stripMargin
    )
    .in("task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`."))
    .get
    .out(jsonBody[OutputTask].description("Success"))

  /**
   * Uses the same path as get and delete; only the PATCH method tells them apart. The output is
   * Unit because the response is a fixed 204 with no body.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateTask), Unit] = secureEndpoint
    .tag(tag)
    .name("Update Task")
    .summary("Update a task")
    .description(
      """Update one or more fields of a single task. Only the fields
        |included in the request body are modified. Omitted fields retain
        |their current values. To update multiple tasks at once, use
        |`PATCH /api/v1/task/_bulk`.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs.
        |
        |Required permission: `manageTask`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTask)
    .in("task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`."))
    .patch
    .in(jsonBody[InputUpdateTask])
    .out(statusCode(NoContent).description("Success"))

  /**
   * Has no path parameter: the task IDs and the shared update travel together in one WithIds body.
   * The literal _bulk segment also fits update's taskId pattern under PATCH, so which endpoint
   * answers PATCH task/_bulk depends on the order in which the two are mounted.
   */
  val bulkUpdate: AuthenticatedEndpoint[WithIds[InputUpdateTask], Unit] = secureEndpoint
    .tag(tag)
    .name("Update bulk of Task")
    .summary("Update multiple tasks")
    .description(
      """Apply the same field updates to multiple tasks at once. Only the
        |fields included in the request body are modified on each task.
        |Omitted fields retain their current values. To update a single
        |task, use `PATCH /api/v1/task/{taskId}`.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs.
        |
        |Required permission: `manageTask`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTask)
    .in("task" / "_bulk")
    .patch
    .in(jsonBody[WithIds[InputUpdateTask]])
    .out(statusCode(NoContent).description("Success"))

  /**
   * The response is a map keyed by organization name. The example value only feeds the
   * documentation and is never returned.
   */
  val isActionRequired: AuthenticatedEndpoint[EntityIdOrName, Map[String, Boolean]] = secureEndpoint
    .tag(tag)
    .name("Task actions required")
    .summary("Check action required for a task")
    .description(
      """Returns whether action is required on a task for each organization
        |sharing it. The response maps each organization name to `true` if
        |action is required, or `false` otherwise.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs.
        |""".stripMargin
    )
    .in("task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`.") / "actionRequired")
    .get
    .out(
      jsonBody[Map[String, Boolean]]
        .description("Success")
        .example(Map("TheOrganization1" -> true, "TheOrganization2" -> false))
    )

  /**
   * The two path parameters yield the tuple (taskId, orgId). Both are EntityIdOrName, so the
   * compiler cannot catch the two being swapped when a handler destructures them. PUT takes no
   * body here.
   */
  val setActionRequired: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] = secureEndpoint
    .tag(tag)
    .name("Set Task as required by organisation")
    .summary("Set action required on a task")
    .description(
      """Mark a task as requiring action from the specified organization.
        |Action required is tracked independently and doesn't change the
        |task status. This lets you request input or assistance from other
        |teams without disrupting the task's progress.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs,
        |and `listOrganisation` to retrieve available organizations, their IDs, and names.
        |
        |Use `PUT /api/v1/task/{taskId}/actionDone/{orgId}` to clear
        |action required once the organization has acted.
        |""".stripMargin
    )
    .in(
      "task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`.") / "actionRequired" / path[EntityIdOrName](
        "orgId"
      ).description("The organization ID preceded by `~`, or organization name.")
    )
    .put
    .out(statusCode(NoContent).description("Success"))

  /**
   * Mirrors setActionRequired in shape and type. It differs only in the actionDone path segment,
   * so each route must keep its own segment to stay distinct.
   */
  val setActionDone: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] = secureEndpoint
    .tag(tag)
    .name("Set Task as done by organisation")
    .summary("Set action done on a task")
    .description(
      """Clear action required for the specified organization on a task,
        |indicating that the organization has taken the required action.
        |This doesn't change the task status.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs,
        |and `listOrganisation` to retrieve available organizations, their IDs, and names.
        |""".stripMargin
    )
    .in(
      "task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`.") / "actionDone" / path[EntityIdOrName](
        "orgId"
      ).description("The organization ID preceded by `~`, or organization name.")
    )
    .put
    .out(statusCode(NoContent).description("Success"))

  /**
   * Shares the task/{taskId} path with get and update, and is distinguished by the DELETE method.
   * The output is Unit because it has a fixed 204 status and no body.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Task")
    .summary("Delete a task")
    .description(
      """Permanently delete a task from TheHive. This action is
        |irreversible: once deleted, the task can't be recovered
        |by anyone, including the Examplecorp Support team.
        |
        |For finished or abandoned work, consider updating the task
        |status instead. Use `PATCH /api/v1/task/{taskId}` to set the
        |task to `Completed` or `Cancel`.
        |
        |Use `POST /api/v1/query` with `listTask` to retrieve available tasks and their IDs.
        |
        |Required permission: `manageTask`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTask)
    .in("task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`."))
    .delete
    .out(statusCode(NoContent).description("Success"))
}
