/*
 * Declares the HTTP contract for observables as tapir endpoint values: two create routes (under a
 * case and under an alert), and routes to get, update, bulk-update and delete an observable, plus
 * an internal admin route that retypes observables. Every value starts from secureEndpoint and
 * adds a tag, a method, path and body inputs, and a status code with an optional JSON output. A
 * required permission is added where requirePermission appears. No request handling appears here.
 * Each endpoint's input type lists its decoded path, body and query values in the order the `.in`
 * calls add them. The two create routes share one private multipart codec that folds uploaded
 * files into the decoded InputCreateObservable.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.InputCreateObservable
import org.cyvetra.thehive.dto.v1.InputUpdateObservable
import org.cyvetra.thehive.dto.v1.OutputObservable
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode
import sttp.tapir.{Codec, MultipartCodec}

object ObservableEndpoints extends V1Endpoints {
  /**
   * Label grouping the six public observable routes in generated documentation; updateAllTypes
   * uses AdminEndpoints.tag instead.
   */
  val tag = "Observable"

  /**
   * The input tuple follows the order of the `.in` calls: the caseId path segment, then the
   * decoded body, then the optional dataType query value.
   */
  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, InputCreateObservable, Option[String]), Seq[OutputObservable]] =
    // oneOfBody picks the decoder from the request content type, so a JSON body and a multipart
    // upload both end as the same InputCreateObservable. Codec.listHeadOption keeps only the first
    // dataType value, so `?dataType=ip&dataType=domain` yields Some("ip") and a missing parameter
    // yields None. Success is a 201 Created carrying a JSON array, because one request can create
    // several observables.
    secureEndpoint
      .tag(tag)
      .name("Create Observable in Case")
      .summary("Add an observable to a case")
      .description(
        """Add one or more observables to an existing case. For observable
        |types that hold a string value, send a JSON request. For types that require a file
        |attachment (`isAttachment` is `true`), send a multipart request
        |with the JSON payload in `_json` and each file in `attachment`.
        |Repeat the `attachment` part to upload several files at once.
        |
        |When `isZip` is `true`, TheHive unpacks the zip archive and
        |creates one observable per file it contains.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available
        |cases, their IDs, and numbers.
        |
        |Required permission: `manageObservable`
        |
        |Upload a file observable:
        |
        |curl
        |```bash
        |curl https://<thehive_host>/api/v1/case/{caseId}/observable \
        |  -H 'Authorization: Bearer <api_key>' \
        |  -X POST \
        |  -F '_json={"dataType": "file", "tlp": 2}' \
        |  -F attachment=@<file_path>
        |```
        |
        |python
        |```python
        |import json, requests
        |
        |response = requests.post(
        |    f"{thehive_host}/api/v1/case/{caseId}/observable",
        |    files={
        |        "_json": json.dumps({"dataType": "file", "tlp": 2}),
        |        "attachment": open("<file_path>", "rb"),
        |    },
        |    headers={"Authorization": f"Bearer {api_key}"},
        |)
        |response.raise_for_status()
        |```
        |""".stripMargin
      )
      .requirePermission(Permissions.manageObservable)
      .post
      .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or case number.") / "observable")
      .in(oneOfBody(jsonBody[InputCreateObservable], multipartBody(inputCreateObservableCodec)))
      .in(
        query[Option[String]]("dataType")(Codec.listHeadOption(Codec.string))
          .description(
            """Observable type name, used only when the `dataType` field is missing from the request body.
            |When the request body does include a `dataType` field, that value takes priority and this parameter is ignored.
            |Must match an existing observable type defined in TheHive.
            |Use `POST /api/v1/query` with `listObservableType` to list available types.""".stripMargin
          )
      )
      .out(statusCode(StatusCode.Created).and(jsonBody[Seq[OutputObservable]].description("Success")))

  /**
   * Same inputs, codec and 201 response as createInCase; only the `alert` path segment and the
   * alertId description differ, so a change to one usually needs the same change here.
   */
  val createInAlert: AuthenticatedEndpoint[(EntityIdOrName, InputCreateObservable, Option[String]), Seq[OutputObservable]] =
    secureEndpoint
      .tag(tag)
      .name("Create Observable in Alert")
      .summary("Add an observable to an alert")
      .description(
        """Add one or more observables to an existing alert. For observable
        |types that hold a string value, send a JSON request. For types that require a file
        |attachment (`isAttachment` is `true`), send a multipart request
        |with the JSON payload in `_json` and each file in `attachment`.
        |Repeat the `attachment` part to upload several files at once.
        |
        |When `isZip` is `true`, TheHive unpacks the zip archive and
        |creates one observable per file it contains.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available
        |alerts and their IDs.
        |
        |Required permission: `manageObservable`
        |
        |Upload a file observable:
        |
        |curl
        |```bash
        |curl https://<thehive_host>/api/v1/alert/{alertId}/observable \
        |  -H 'Authorization: Bearer <api_key>' \
        |  -X POST \
        |  -F '_json={"dataType": "file", "tlp": 2}' \
        |  -F attachment=@<file_path>
        |```
        |
        |python
        |```python
        |import json, requests
        |
        |response = requests.post(
        |    f"{thehive_host}/api/v1/alert/{alertId}/observable",
        |    files={
        |        "_json": json.dumps({"dataType": "file", "tlp": 2}),
        |        "attachment": open("<file_path>", "rb"),
        |    },
        |    headers={"Authorization": f"Bearer {api_key}"},
        |)
        |response.raise_for_status()
        |```
        |""".stripMargin
      )
      .requirePermission(Permissions.manageObservable)
      .post
      .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "observable")
      .in(oneOfBody(jsonBody[InputCreateObservable], multipartBody(inputCreateObservableCodec)))
      .in(
        query[Option[String]]("dataType")(Codec.listHeadOption(Codec.string))
          .description(
            """Observable type name, used only when the `dataType` field is missing from the request body.
            |When the request body does include a `dataType` field, that value takes priority and this parameter is ignored.
            |Must match an existing observable type defined in TheHive.
            |Use `POST /api/v1/query` with `listObservableType` to list available types.""".stripMargin
          )
      )
      .out(statusCode(StatusCode.Created).and(jsonBody[Seq[OutputObservable]].description("Success")))

  /**
   * Reads one observable by the path identifier and returns it as JSON with the default success
   * status.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputObservable] =
    // No requirePermission is added to this chain, so only what secureEndpoint itself enforces
    // applies.
    secureEndpoint
      .tag(tag)
      .name("Get Observable")
      .summary("Get an observable")
      .description("""Returns the full details of an observable, including type, value,
        |threat indicators, tags, and Cortex analysis reports.
        |""".stripMargin)
      .get
      .in("observable" / path[EntityIdOrName]("observableId").description("The observable ID preceded by `~`."))
      .out(jsonBody[OutputObservable].description("Success"))

  /**
   * Takes the observable identifier from the path and a partial InputUpdateObservable from the
   * body, in that tuple order; success is 204 No Content with no body.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateObservable), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update Observable")
      .summary("Update an observable")
      .description("""Update one or more fields of a single observable. Only the fields
        |included in the request body are modified. Omitted fields retain
        |their current values. To update multiple observables at once, use
        |`PATCH /api/v1/observable/_bulk`.
        |
        |Use `POST /api/v1/query` with `listObservable` to retrieve observables and their IDs.
        |
        |Required permission: `manageObservable`
        |""".stripMargin)
      .requirePermission(Permissions.manageObservable)
      .patch
      .in("observable" / path[EntityIdOrName]("observableId").description("The observable ID preceded by `~`."))
      .in(jsonBody[InputUpdateObservable])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The input is a single WithIds value, so the identifiers and the shared update arrive together
   * in one JSON body rather than in the path. Success is 204 No Content.
   */
  val bulkUpdate: AuthenticatedEndpoint[WithIds[InputUpdateObservable], Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update bulk of Observables")
      .summary("Update multiple observables")
      .description("""Apply the same field updates to multiple observables at once. Only the fields
        |included in the request body are modified on each observable. Omitted fields
        |retain their current values. To update a single observable, use
        |`PATCH /api/v1/observable/{observableId}`.
        |
        |Use `POST /api/v1/query` with `listObservable` to retrieve observables and their IDs.
        |
        |Required permission: `manageObservable`
        |""".stripMargin)
      .requirePermission(Permissions.manageObservable)
      .patch
      .in("observable" / "_bulk")
      .in(jsonBody[WithIds[InputUpdateObservable]])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Input is only the path identifier; success is 204 No Content with no body.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete Observable")
      .summary("Delete an observable")
      .description("""Permanently delete an observable from a case or alert. This action is
        |irreversible.
        |
        |To keep the observable but exclude it from threat correlation, use
        |`PATCH /api/v1/observable/{observableId}` to set `ignoreSimilarity`
        |to `true`.
        |
        |Use `POST /api/v1/query` with `listObservable` to retrieve observables and their IDs.
        |
        |Required permission: `manageObservable`
        |""".stripMargin)
      .requirePermission(Permissions.manageObservable)
      .delete
      .in("observable" / path[EntityIdOrName]("observableId").description("The observable ID preceded by `~`."))
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Both path segments decode as EntityIdOrName and arrive as (fromType, toType) in path order.
   * The route is tagged with the admin tag and requires managePlatform rather than
   * manageObservable.
   */
  val updateAllTypes: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] =
    // This chain calls `.in` before `.put`, the reverse of the other endpoints; tapir accepts
    // either order for the method and inputs. It sets no description or summary.
    secureEndpoint
      .tag(AdminEndpoints.tag)
      .name("Update Observable Type")
      .requirePermission(Permissions.managePlatform)
      .internal
      .in("observable" / "type" / "update" / path[EntityIdOrName]("fromType") / path[EntityIdOrName]("toType"))
      .put
      .out(statusCode(StatusCode.NoContent))

  // Multipart body: JSON payload plus every "attachment" part stored as attachment files
  lazy private val inputCreateObservableCodec: MultipartCodec[InputCreateObservable] =
    // The codec is lazy because the object initialises its vals top to bottom: createInCase and
    // createInAlert are built before this line, and a plain val would still be null when they read
    // it. Every `attachment` part is collected, and the copy replaces input.attachment.files with
    // that list. For example, a request with two `attachment` parts yields an input whose
    // attachment holds both files, whatever the JSON payload said about files.
    MultipartCodecWithJson.codecWithMultiFilesWithOneKey[InputCreateObservable](
      "attachment",
      (input, files) => input.copy(attachment = input.attachment.copy(files = files))
    )
}
