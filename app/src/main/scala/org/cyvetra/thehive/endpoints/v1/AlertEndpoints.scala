/*
 * Declares the version-1 HTTP endpoints for alerts as tapir endpoint descriptions, with no handler
 * logic. Each value sets a route, a method, an optional permission requirement, inputs, outputs
 * and documentation text. Every endpoint starts from the shared secureEndpoint and is grouped
 * under the same tag. The input type of each AuthenticatedEndpoint is the tuple of its path
 * parameters and then its body, in the order the inputs are added. Alert creation is the only
 * route with two body encodings: JSON, or multipart, where a private codec merges uploaded file
 * parts into the decoded JSON payload before the handler sees it.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.{EntityId, EntityIdOrName}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.{Part, StatusCode}
import sttp.tapir.TapirFile

object AlertEndpoints extends V1Endpoints {
  /**
   * Shared by every endpoint below through .tag, so changing it regroups all of them together in
   * the generated documentation.
   */
  val tag = "Alert"

  // Attaches the uploaded file parts to the observables that reference them by name
  private lazy val createAlertMultipartCodec =
    // Being lazy, it is built on first access. Because create is a strict val whose initialiser
    // references it, in practice it is built when the object is initialised.
    MultipartCodecWithJson.codec(
      MultipartCodecWithJson.KeepAllFiles[InputCreateAlert](
        (input: InputCreateAlert, files: Map[String, List[Part[TapirFile]]]) => {
          val observablesWithFiles = input
            .observables
            .map { inputObservable =>
              // Each attachment name is looked up in the part map, and names with no matching part
              // contribute nothing. The part lists that are found are concatenated in name order.
              // Example: names ["a", "b"] with parts {"a" -> [p1, p2]} give [p1, p2], and "b" is
              // silently dropped rather than rejected.
              val matchedFiles = inputObservable.attachment.names.flatMap(files.get).flatten
              // copy replaces the files field instead of appending to it. An observable whose
              // names match no part therefore ends up with an empty file list, whatever files the
              // attachment held before.
              val attachmentWithFiles = inputObservable.attachment.copy(files = matchedFiles)
              inputObservable.copy(attachment = attachmentWithFiles)
            }
          input.copy(observables = observablesWithFiles)
        },
        "<attachment_name>"
      )
    )

  /**
   * Both body alternatives decode to InputCreateAlert, so the handler sees one type either way.
   * Only the multipart alternative goes through the part merging above; the JSON alternative skips
   * it. Success answers 201 together with the created alert.
   */
  val create: AuthenticatedEndpoint[InputCreateAlert, OutputAlert] = secureEndpoint
    .tag(tag)
    .name("Create Alert")
    .summary("Create an alert")
    .description("""Create a new alert in TheHive. Use either a JSON body or a multipart
        |body. To attach files as observables at creation time, use multipart.
        |
        |Required permission: `manageAlert/create`
        |
        |Send a multipart request with the JSON payload in a part named `_json`.
        |In `observables`, set `data` for plain-string observables, or set
        |`attachment` to the name of another part in the request that holds the
        |file. To reference an existing attachment already stored in TheHive,
        |set `attachment` to an object containing the `name`, `contentType`,
        |and `id` of that attachment.
        |
        |You can add observables after creation with
        |`POST /api/v1/alert/{alertId}/observable`.
        |
        |Create an alert with a hostname observable (data) and a file observable (attachment):
        |
        |**curl**
        |```bash
        |curl https://<thehive_host>/api/v1/alert \
        |  -H 'Authorization: Bearer <api_key>' \
        |  -X POST \
        |  -F '_json={
        |    "type": "Endpoint Detection",
        |    "source": "EDR",
        |    "sourceRef": "MDATP-2025-004512",
        |    "title": "File encrypted on CORP-LAPTOP-056",
        |    "description": "File encryption detected via PowerShell.",
        |    "observables": [
        |      {"dataType": "hostname", "data": "CORP-LAPTOP-056"},
        |      {"dataType": "file", "attachment": "malware_sample"}
        |    ]
        |  }' \
        |  -F 'malware_sample=@/path/to/malware_sample.exe'
        |```
        |
        |**python**
        |```python
        |import json, requests
        |
        |alert = {
        |    "type": "Endpoint Detection",
        |    "source": "EDR",
        |    "sourceRef": "MDATP-2025-004512",
        |    "title": "File encrypted on CORP-LAPTOP-056",
        |    "description": "File encryption detected via PowerShell.",
        |    "observables": [
        |        {"dataType": "hostname", "data": "CORP-LAPTOP-056"},
        |        {"dataType": "file", "attachment": "malware_sample"},
        |    ],
        |}
        |response = requests.post(
        |    f"{thehive_host}/api/v1/alert",
        |    files={
        |        "_json": json.dumps(alert),
        |        "malware_sample": open("/path/to/malware_sample.exe", "rb"),
        |    },
        |    headers={"Authorization": f"Bearer {api_key}"},
        |)
        |response.raise_for_status()
        |```
        |""".stripMargin)
    .requirePermission(Permissions.createAlert)
    .in("alert")
    .post
    .in(oneOfBody(jsonBody[InputCreateAlert], multipartBody(createAlertMultipartCodec)))
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputAlert].description("Success")))

  /**
   * Declares no requirePermission, so no specific permission is attached here beyond what
   * secureEndpoint itself enforces. The path value is parsed as EntityIdOrName.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputAlert] = secureEndpoint
    .tag(tag)
    .name("Get Alert")
    .summary("Get an alert")
    .description("""Returns the full details of an alert, including metadata,
        |custom fields, KPI metrics, and date fields.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |""".stripMargin)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`."))
    .get
    .out(jsonBody[OutputAlert].description("Success"))

  /**
   * The path input is added before the body, which is why the input tuple is (alert id, update).
   * Success answers 204 with no body.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateAlert), Unit] = secureEndpoint
    .tag(tag)
    .name("Update Alert")
    .summary("Update an alert")
    .description("""Update one or more fields of a single alert. Only the fields
        |included in the request body are modified. Omitted fields retain
        |their current values. To update multiple alerts at once, use
        |`PATCH /api/v1/alert/_bulk`.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageAlert/update`
        |""".stripMargin)
    .requirePermission(Permissions.updateAlert)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`."))
    .patch
    .in(jsonBody[InputUpdateAlert])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The literal "_bulk" segment also fits update's alertId pattern under the same PATCH method.
   * Which of the two endpoints receives alert/_bulk therefore depends on the order in which the
   * server interpreter tries them.
   */
  val bulkUpdate: AuthenticatedEndpoint[WithIds[InputUpdateAlert], Unit] = secureEndpoint
    .tag(tag)
    .name("Bulk update Alert")
    .summary("Update multiple alerts")
    .description("""Apply the same field updates to multiple alerts at once. Only the fields
        |included in the request body are modified on each alert. Omitted fields
        |retain their current values. To update a single alert, use
        |`PATCH /api/v1/alert/{alertId}`.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageAlert/update`
        |""".stripMargin)
    .requirePermission(Permissions.updateAlert)
    .in("alert" / "_bulk")
    .patch
    .in(jsonBody[WithIds[InputUpdateAlert]])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * jsonOptionalBody yields None when the request has no body, so a bare POST is accepted. Success
   * answers 201 together with the new case rather than the alert.
   */
  val createCase: AuthenticatedEndpoint[(EntityIdOrName, Option[InputCreateCaseFromAlert]), OutputCase] = secureEndpoint
    .tag(tag)
    .name("Create Case from Alert")
    .summary("Create a case from an alert")
    .description("""Promote an alert to a case during triage. Data from the alert,
        |including observables, tactics, techniques, and procedures (TTPs),
        |attachments, comments, and custom fields, is automatically transferred
        |to the case. The alert is then linked to the new case.
        |
        |All fields in the request body are optional. When omitted, the case
        |inherits values from the alert. If a `caseTemplate` is provided,
        |the template's tasks, custom fields, and pages override the defaults
        |inherited from the alert.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageAlert/import`
        |""".stripMargin)
    .requirePermission(Permissions.importAlert)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "case")
    .post
    .in(jsonOptionalBody[InputCreateCaseFromAlert])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputCase].description("Success")))

  /**
   * Takes only the alert id, with no body, and answers 204. It has the same shape and the same
   * update permission as unfollowAlert; only the last path segment differs.
   */
  val followAlert: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Follow Alert")
    .summary("Follow an alert")
    .description("""Mark an alert as followed so TheHive resumes automatic
        |updates from MISP when the corresponding MISP event changes.
        |This is the counterpart to `POST /api/v1/alert/{alertId}/unfollow`.
        |Alerts created from MISP events are followed by default.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageAlert/update`
        |""".stripMargin)
    .requirePermission(Permissions.updateAlert)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "follow")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Mirror of followAlert: only the final "unfollow" segment tells the two routes apart, so
   * renaming either segment changes which operation a client reaches.
   */
  val unfollowAlert: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Unfollow Alert")
    .summary("Unfollow an alert")
    .description("""Mark an alert as unfollowed to stop automatic updates from
        |MISP when the corresponding MISP event changes. This is the
        |counterpart to `POST /api/v1/alert/{alertId}/follow`.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageAlert/update`
        |""".stripMargin)
    .requirePermission(Permissions.updateAlert)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "unfollow")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Uses the DELETE method on the same path as get and update, so those three endpoints are told
   * apart by HTTP method alone.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Alert")
    .summary("Delete an alert")
    .description("""Permanently delete an alert from TheHive. This action is
        |irreversible: once deleted, the alert can't be recovered
        |by anyone, including the Acme Support team.
        |
        |For false positives or duplicates, consider closing the
        |alert rather than deleting it. Use `PATCH /api/v1/alert/{alertId}`
        |to set the alert to a status linked to the *Closed* stage.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageAlert/delete`
        |""".stripMargin)
    .requirePermission(Permissions.deleteAlert)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Uses POST on a fixed path rather than DELETE. The body type is WithIds parameterised with
   * Unit, where bulkUpdate uses an update payload.
   */
  val bulkDelete: AuthenticatedEndpoint[WithIds[Unit], Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Alert in bulk")
    .summary("Delete multiple alerts")
    .description("""Permanently delete multiple alerts at once. This action is
        |irreversible: once deleted, the alerts can't be recovered by
        |anyone, including the Acme Support team.
        |
        |For false positives or duplicates, consider closing the alerts
        |rather than deleting them. Use `PATCH /api/v1/alert/_bulk` to
        |set multiple alerts to a status linked to the *Closed* stage.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageAlert/delete`
        |""".stripMargin)
    .requirePermission(Permissions.deleteAlert)
    .in("alert" / "delete" / "_bulk")
    .post
    .in(jsonBody[WithIds[Unit]])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The second path parameter is an EntityId, not an EntityIdOrName, so it is parsed only as an
   * id, while the alert accepts either form. Calling get before in does not change the endpoint,
   * because tapir combines the method and inputs regardless of call order. No permission is
   * declared, as with get.
   */
  val similarObservablesBetweenAlertAndAnotherAlertOrCase: AuthenticatedEndpoint[(EntityIdOrName, EntityId), Seq[
    OutputObservable
  ]] = secureEndpoint
    .tag(tag)
    .name("Get similar observables between alert and another alert or case")
    .summary("List observables shared with another alert or case")
    .description("""Returns the observables shared between an alert and another
          |alert or case. TheHive uses shared observables to detect
          |related incidents and surface them in the **Similar cases**
          |and **Similar alerts** tabs.
          |
          |Only observables not excluded from similarity checks are
          |included. By default, at most 100 observables are returned.
          |Administrators can raise this limit in `application.conf`.
          |
          |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs,
          |and `listCase` to retrieve available cases, their IDs, and numbers.
          |""".stripMargin)
    .get
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "similar" / path[EntityId](
      "alertOrCaseId"
    ).description("The ID of the alert or case, preceded by `~`.") / "observables")
    .out(jsonBody[Seq[OutputObservable]].description("Success"))

  /**
   * The input tuple is (alert, case) in path order. Unlike create and createCase, no status code
   * is set, so success uses tapir's default 200 with the resulting case.
   */
  val mergeWithCase: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), OutputCase] = secureEndpoint
    .tag(tag)
    .name("Merge Alert with Case")
    .summary("Merge an alert into an existing case")
    .description("""Add an alert into an existing case during triage. Observables,
        |procedures (TTPs), attachments, tags, and
        |custom fields from the alert are transferred to the case, and the
        |alert description is appended to the case description. The alert is
        |then linked to the case and set to the *Imported* status.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs,
        |and `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageAlert/import`
        |""".stripMargin)
    .requirePermission(Permissions.importAlert)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "merge" / path[EntityIdOrName]("caseId").description(
      "The case ID preceded by `~`, or case number."
    ))
    .post
    .out(jsonBody[OutputCase].description("Success"))

  /**
   * Same inputs, output and permission as mergeWithCase. The "import" segment in place of "merge"
   * is the only thing separating the two routes.
   */
  val importInCase: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), OutputCase] = secureEndpoint
    .tag(tag)
    .name("Import Alert observables and procedures in Case")
    .summary("Import alert observables and procedures into a case")
    .description("""Import the observables and procedures (TTPs) from an alert into an
        |existing case, along with attachments, tags, and custom fields. Unlike
        |`POST /api/v1/alert/{alertId}/merge/{caseId}`, this operation doesn't
        |append the alert description to the case description. The alert is
        |linked to the case and set to the *Imported* status.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs,
        |and `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageAlert/import`
        |""".stripMargin)
    .requirePermission(Permissions.importAlert)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "import" / path[EntityIdOrName]("caseId").description(
      "The case ID preceded by `~`, or case number."
    ))
    .post
    .out(jsonBody[OutputCase].description("Success"))

  /**
   * The alerts and the target case both travel in the JSON body. The path alert/merge/_bulk has
   * three segments, so it cannot collide with mergeWithCase's four-segment
   * alert/{alertId}/merge/{caseId}.
   */
  val bulkMergeWithCase: AuthenticatedEndpoint[InputAlertsMergeWithCase, OutputCase] = secureEndpoint
    .tag(tag)
    .name("Merge bulk Alerts with Case")
    .summary("Merge multiple alerts into a case")
    .description("""Merge multiple alerts into an existing case during triage. Observables,
        |procedures (TTPs), attachments, tags, and
        |custom fields from each alert are transferred to the case, and each
        |alert description is appended to the case description. Each alert is
        |then linked to the case and set to the *Imported* status.
        |
        |By default, you can merge up to 50 alerts at once. You can change
        |this limit using the `alert.maxMergeInCase` setting in the
        |`application.conf` file.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs,
        |and `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageAlert/import`
        |""".stripMargin)
    .requirePermission(Permissions.importAlert)
    .in("alert" / "merge" / "_bulk")
    .post
    .in(jsonBody[InputAlertsMergeWithCase])
    .out(jsonBody[OutputCase].description("Success"))

  /**
   * The only endpoint here that requires the platform-management permission and is marked with
   * .internal. It has no summary, and its 204 response carries no description.
   */
  val fixCaseLink: AuthenticatedEndpoint[InputAlertFixCaseLink, Unit] = secureEndpoint
    .tag(tag)
    .name("Fix link between case and alert")
    .description("Create a link between an alert an a case. This can only be used if no link already exists for the alert")
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("alert" / "fixCaseLink")
    .post
    .in(jsonBody[InputAlertFixCaseLink])
    .out(statusCode(StatusCode.NoContent))
}
