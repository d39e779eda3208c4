/*
 * Describes the five authenticated HTTP endpoints for task logs: creating a log under a task, and
 * updating, deleting and managing attachments of a log by its own ID. Each value starts from
 * secureEndpoint, adds the shared tag and documentation text, requires the manageTask permission,
 * then declares the path, method, body and status code. The type parameter of each
 * AuthenticatedEndpoint lists the decoded inputs in the order they are declared: path captures
 * first, then the body.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object LogEndpoints extends V1Endpoints {

  /**
   * Shared by all five endpoints, so the generated API docs group them under one heading; renaming
   * it renames that group.
   */
  val tag: String = "Task Log"

  /**
   * The input tuple is (taskId, body). oneOfBody picks a decoder by content type: a plain JSON
   * request, or multipart/form-data where every file sent under the "attachments" key is copied
   * into the input's attachments field, replacing whatever that field held. It answers 201 with
   * the created log as JSON.
   */
  val create: AuthenticatedEndpoint[(EntityIdOrName, InputCreateLog), OutputLog] =
    secureEndpoint
      .tag(tag)
      .name("Create Task Log")
      .summary("Create a task log")
      .description("""Create a task log to record actions, observations, and
        |decisions in response to a task. Task logs can be created
        |at any time, regardless of the task's current status.
        |
        |Use `GET /api/v1/query` with `listTask` to retrieve
        |available tasks and their IDs.
        |
        |Required permission: `manageTask`
        |""".stripMargin)
      .requirePermission(Permissions.manageTask)
      .in("task" / path[EntityIdOrName]("taskId").description("The task ID preceded by `~`.") / "log")
      .post
      .in(
        oneOfBody(
          jsonBodyRemoveFileParts[InputCreateLog],
          multipartBody(
            MultipartCodecWithJson.codecWithMultiFilesWithOneKey[InputCreateLog](
              "attachments",
              (input, files) => input.copy(attachments = files)
            )
          )
        )
      )
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputLog].description("Success")))

  /**
   * Unlike create, this accepts JSON only and is addressed by log ID rather than task ID. It
   * answers 204 with no body, which is why the output type is Unit.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateLog), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update Task Log")
      .summary("Update a task log")
      .description("""Update the content or timeline pin of a task log.
        |
        |Use `POST /api/v1/query` with `getTask` and then `logs` to retrieve
        |the task's logs and their IDs.
        |
        |Required permission: `manageTask`
        |""".stripMargin)
      .requirePermission(Permissions.manageTask)
      .in("log" / path[EntityIdOrName]("logId").description("The task log ID preceded by `~`."))
      .patch
      .in(jsonBody[InputUpdateLog])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * With only a path capture and no body, the input is a single EntityIdOrName rather than a
   * tuple.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete Task Log")
      .summary("Delete a task log")
      .description("""Delete a task log from TheHive when it's no longer needed.
        |
        |Use `POST /api/v1/query` with `getTask` and then `logs` to retrieve
        |the task's logs and their IDs.
        |
        |Required permission: `manageTask`
        |""".stripMargin)
      .requirePermission(Permissions.manageTask)
      .in("log" / path[EntityIdOrName]("logId").description("The task log ID preceded by `~`."))
      .delete
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Accepts multipart only, with no JSON alternative. The log ID comes from the path and the files
   * are decoded into InputAddAttachments.
   */
  val addAttachments: AuthenticatedEndpoint[(EntityIdOrName, InputAddAttachments), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Add attachments to Task Log")
      .summary("Add attachments to a task log")
      .description("""Add one or more files to an existing task log.
        |Send a `multipart/form-data` request with files
        |in the `attachments` field.
        |
        |Use `POST /api/v1/query` with `getTask` and then `logs` to retrieve
        |the task's logs and their IDs.
        |
        |Required permission: `manageTask`
        |""".stripMargin)
      .requirePermission(Permissions.manageTask)
      .in("log" / path[EntityIdOrName]("logId").description("The task log ID preceded by `~`.") / "attachments")
      .post
      .in(multipartBody[InputAddAttachments])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Both captures share the type EntityIdOrName, so the tuple is (logId, attachmentId) purely by
   * path order; swapping the path segments would silently swap the IDs handed to the handler.
   */
  val deleteAttachment: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete attachment from Task Log")
      .summary("Delete an attachment from a task log")
      .description("""Permanently delete an attachment from a task log.
        |
        |Use `POST /api/v1/query` with `getTask` and then `logs` to retrieve
        |the task's logs and their IDs. Use `getLog` followed by `attachments`
        |to retrieve the task log's attachment IDs.
        |
        |Required permission: `manageTask`
        |""".stripMargin)
      .requirePermission(Permissions.manageTask)
      .in(
        "log" / path[EntityIdOrName]("logId").description("The task log ID preceded by `~`.") / "attachments" / path[EntityIdOrName]("attachmentId")
          .description("The attachment ID preceded by `~`.")
      )
      .delete
      .out(statusCode(StatusCode.NoContent).description("Success"))
}
