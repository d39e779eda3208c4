/*
 * Describes the HTTP endpoints for case resources as Tapir endpoint values and holds no server
 * logic. Each value starts from secureEndpoint, then adds documentation, access requirements, the
 * method, path segments, body and response shape. The type parameters of each
 * AuthenticatedEndpoint are the tuples Tapir builds from the inputs and outputs in the order they
 * are added. Fixed status codes and fixed headers add no element to those tuples. Routing depends
 * on the literal segments chosen here, so adding or renaming a segment can make two endpoints
 * accept the same request.
 */
package org.cyvetra.thehive.endpoints.v1

import org.apache.pekko.stream.scaladsl.Source
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream
import org.cyvetra.scalligraph.controllers.OutputList
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName}
import org.cyvetra.thehive.capabilities.{EnterpriseCapabilitiesDefs, TheHiveCapabilitiesDefs}
import org.cyvetra.thehive.dto.{formatString64, schemaString64, Permissions, String128, String64}
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.dto.v1.CustomSchemaImplicits._
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{HeaderNames, StatusCode}
import sttp.tapir.CodecFormat.OctetStream
import sttp.tapir._

/**
 * Names such as secureEndpoint, AuthenticatedEndpoint, jsonStreamBody and outputListStreamBody are
 * not imported here, so they resolve through V1Endpoints or this package. Every value below is
 * built once, when the object is first accessed.
 */
object CaseEndpoints extends V1Endpoints {

  /**
   * Groups every endpoint below under one heading in the generated documentation. Several
   * endpoints pass the literal "Case" instead of this field. Changing the value here would
   * therefore split them into a separate group.
   */
  val tag: String = "Case"

  /**
   * Takes POST on the single segment case. The fixed Created status joined with and contributes no
   * value, so the output type is just OutputCase. A body that fails to decode as InputCreateCase
   * is rejected during decoding, before any handler sees it.
   */
  val create: AuthenticatedEndpoint[InputCreateCase, OutputCase] = secureEndpoint
    .tag(tag)
    .name("Create case")
    .summary("Create a case")
    .description(
      """Create a new case in TheHive. You can use a case template to pre-populate
        |tasks, custom fields, and pages, or build the case from scratch.
        |By default, sharing rules set at the organization level apply to
        |the new case.
        |
        |Required permission: `manageCase/create`
        |""".stripMargin
    )
    .requirePermission(Permissions.createCase)
    .post
    .in("case")
    .in(jsonBody[InputCreateCase])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputCase].description("Success")))

  /**
   * Inputs combine in the order they are added, path capture first and JSON body second, which
   * gives the tuple (EntityIdOrName, InputUpdateCase). The fixed NoContent status leaves the
   * output as Unit.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateCase), Unit] = secureEndpoint
    .tag(tag)
    .name("Update case")
    .summary("Update a case")
    .description(
      """Update one or more fields of a single case. Only the fields
        |included in the request body are modified. Omitted fields retain
        |their current values. To update multiple cases at once, use
        |`PATCH /api/v1/case/_bulk`.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin
    )
    .requirePermission(Permissions.updateCase)
    .patch
    .in("case" / path[EntityIdOrName]("idOrName").description("The case ID preceded by `~`, or the case number."))
    .in(jsonBody[InputUpdateCase])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Uses the same case/{idOrName} path as update and get. Only the HTTP method tells them apart,
   * so changing the method here could make this endpoint collide with one of them.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete case")
    .summary("Delete a case")
    .description(
      """Permanently delete a case from TheHive. This action is
        |irreversible: once deleted, the case can't be recovered
        |by anyone, including the Acme Support team.
        |
        |For false positives or duplicates, consider closing the
        |case rather than deleting it. Use `PATCH /api/v1/case/{idOrName}`
        |to set the case to a status linked to the *Closed* stage.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/delete`
        |""".stripMargin
    )
    .requirePermission(Permissions.deleteCase)
    .delete
    .in("case" / path[EntityIdOrName]("idOrName").description("The case ID preceded by `~`, or the case number."))
    .out(statusCode(StatusCode.NoContent))

  /**
   * Both this endpoint and update accept PATCH on a two-segment path that starts with case. A
   * request to case/_bulk fits either shape, so which one receives it depends on the order the
   * endpoints are tried and on whether the EntityIdOrName codec accepts the text _bulk.
   */
  val bulkUpdate: AuthenticatedEndpoint[WithIds[InputUpdateCase], Unit] = secureEndpoint
    .tag(tag)
    .name("Bulk update case")
    .summary("Update multiple cases")
    .description(
      """Apply the same field updates to multiple cases at once. Only the fields
        |included in the request body are modified on each case. Omitted fields
        |retain their current values. To update a single case, use
        |`PATCH /api/v1/case/{idOrName}`.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin
    )
    .requirePermission(Permissions.updateCase)
    .patch
    .in("case" / "_bulk")
    .in(jsonBody[WithIds[InputUpdateCase]])
    .out(statusCode(StatusCode.NoContent))

  /**
   * The path has three segments, so it never matches delete's two-segment case/{idOrName}. The
   * only captured value is the custom field entry's id, and no case identifier appears in the
   * input.
   */
  val deleteCustomField: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete a custom field")
    .summary("Remove a custom field from a case")
    .description(
      """Remove a custom field from a case when it's no longer needed
        |or was added incorrectly. The custom field definition remains
        |in TheHive and can still be added to other cases.
        |
        |Use `GET /api/v1/case/{idOrName}` to retrieve the custom field ID from the `_id` field in the `customFields` array.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin
    )
    .requirePermission(Permissions.updateCase)
    .delete
    .in("case" / "customField" / path[EntityIdOrName]("cfId").description("The custom field ID preceded by `~`."))
    .out(statusCode(StatusCode.NoContent))

  /**
   * Unlike the mutating endpoints, this chain adds no requirePermission call. No fixed status code
   * is set, so Tapir's default success status applies to the OutputCase body.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputCase] = secureEndpoint
    .tag(tag)
    .name("Get case")
    .summary("Get a case")
    .description(
      """Returns the full details of a case, including metadata, custom fields,
        |access settings, KPI metrics, and date fields.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |""".stripMargin
    )
    .get
    .in("case" / path[EntityIdOrName]("idOrName").description("The case ID preceded by `~`, or the case number."))
    .out(jsonBody[OutputCase].description("Success"))

  /**
   * The whole list of cases comes from a single path segment. The Seq codec in scope therefore
   * decides how one segment splits into several EntityIdOrName values. A request to
   * case/_merge/owner also fits changeCaseOwnership's POST shape case/{caseId}/owner.
   */
  val merge: AuthenticatedEndpoint[Seq[EntityIdOrName], OutputCase] = secureEndpoint
    .tag(tag)
    .name("Merge cases")
    .summary("Merge cases into a new case")
    .description(
      """Merge two or more cases to consolidate related investigations
        |into a single case created for the merge. Tasks, observables,
        |alerts, TTPs, comments, attachments, pages, and custom
        |fields from all source cases are moved into the new case,
        |concatenating values for custom fields from all cases without
        |duplicates. The source cases are deleted, and duplicate
        |observables and tasks are automatically deduplicated.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/merge`
        |""".stripMargin
    )
    .requirePermission(Permissions.mergeCase)
    .post
    .in("case" / "_merge" / path[Seq[EntityIdOrName]]("ids").description("List of case IDs preceded by `~`, or case numbers."))
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputCase].description("Success")))

  /**
   * Two path captures of the same type produce the tuple (case, alert) in path order. Swapping the
   * segments would swap the meaning of the tuple elements without any type error, so the
   * case-then-alert order must be kept wherever the tuple is consumed.
   */
  val unlinkAlert: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] = secureEndpoint
    .tag(tag)
    .name("Unlink alert from case")
    .summary("Unlink an alert from a case")
    .description(
      """Remove the link between an alert and a case when the alert
        |no longer relates to the investigation, or if it was linked
        |incorrectly. An alert is linked to a case when a case is
        |created from the alert, or when the alert is added to
        |an existing case.
        |
        |When unlinked, the alert status changes to a status in the
        |*New* stage, regardless of its previous status. Alert data,
        |including observables, TTPs, attachments, comments, and custom fields,
        |remains in the case.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers, and with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin
    )
    .requirePermission(Permissions.updateCase)
    .delete
    .in(
      "case"
        / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.")
        / "alert"
        / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.")
    )
    .out(statusCode(StatusCode.NoContent))

  /**
   * POST with no request body. The case id from the path is the only input. The response is a JSON
   * OutputMergeCases with Tapir's default success status.
   */
  val mergeSimilarObservables: AuthenticatedEndpoint[EntityIdOrName, OutputMergeCases] = secureEndpoint
    .tag(tag)
    .name("Merge similar observables of this case")
    .summary("Deduplicate observables in a case")
    .description(
      """Deduplicate observables in a case. Observables sharing the
        |same type and value are consolidated into one: TheHive updates
        |the surviving observable with combined metadata from all
        |duplicates and deletes the duplicates.
        |
        |TheHive runs deduplication automatically during case merges
        |and alert imports. Use this endpoint to trigger it explicitly,
        |for example after importing observables through external
        |tooling.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin
    )
    .requirePermission(Permissions.updateCase)
    .post
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "observable" / "_merge")
    .out(jsonBody[OutputMergeCases].description("Success"))

  /**
   * The output is a Pekko Source written through jsonStreamBody, so items are emitted while the
   * response is being sent rather than collected first. The wildcard leaves the Source's
   * materialized value unconstrained. The deprecated call flags the endpoint in the documentation,
   * and the route stays declared. Its third segment, links, differs from getAllLinkTypes' types,
   * so the two GET routes cannot match the same path.
   */
  val similarCases: AuthenticatedEndpoint[EntityIdOrName, Source[OutputCaseWithLinks, _]] = secureEndpoint
    .tag(tag)
    .name("Get similar cases")
    .summary("List similar cases")
    .description(
      """**Deprecated.** Use the `similarCasesLight` query via `POST /api/v1/query` instead.
        |
        |Returns cases that share observables with the specified case, along with
        |the matching observables for each similar case.
        |""".stripMargin
    )
    .get
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "links")
    .out(jsonStreamBody[OutputCaseWithLinks].description("Success"))
    .deprecated

  /**
   * The second capture is decoded with the EntityId codec, not EntityIdOrName like the first.
   * Whatever that codec rejects fails decoding, so the two path positions may accept different
   * forms. The input tuple is (EntityIdOrName, EntityId).
   */
  val similarObservablesBetweenCaseAndAnotherCaseOrAlert
      : AuthenticatedEndpoint[(EntityIdOrName, EntityId), Seq[OutputObservable]] = secureEndpoint
    .tag(tag)
    .name("Get similar observables between a case and another case or alert")
    .summary("List observables shared with another case or alert")
    .description(
      """Returns the observables shared between a case and another case
          |or alert. TheHive uses shared observables to detect related
          |incidents and surface them in the **Similar cases** and **Similar alerts** tabs.
          |
          |Only observables not excluded from similarity checks are
          |included. By default, at most 100 observables are returned.
          |Administrators can raise this limit in `application.conf`.
          |
          |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers, and with `listAlert` to retrieve available alerts and their IDs.
          |""".stripMargin
    )
    .get
    .in(
      "case"
        / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.")
        / "similar"
        / path[EntityId]("alertOrCaseId").description("The ID of the alert or case, preceded by `~`.")
        / "observables"
    )
    .out(jsonBody[Seq[OutputObservable]].description("Success"))

  /**
   * Declares both a capability and a permission requirement. The multipart body is decoded by
   * MultipartCodecWithJson.codecWithOneFile, which reads the part named file. The lambda merges
   * the decoded input and the file by copying the file into the file field of InputImportCase.
   * Renaming the part means changing the string given to the codec.
   */
  val importFromFile: AuthenticatedEndpoint[InputImportCase, OutputImportCase] = secureEndpoint
    .tag(tag)
    .name("Import Case from file")
    .summary("Create a case from an archive")
    .description(
      """Create a case from a THAR archive file. Typical uses include basing
        |a new investigation on a past one, or transferring a case
        |from another TheHive instance. Observables, TTPs, tasks,
        |comments, attachments, pages, and custom fields from the
        |archive are restored into the new case.
        |
        |Required permission: `manageCase/create`
        |Required license: Gold, Platinum, or One
        |
        |Prerequisites: A THAR archive file and its password, obtained by exporting a case
        |  with `GET /api/v1/case/{caseId}/export`.
        |""".stripMargin
    )
    .requireCapability(new Capability(EnterpriseCapabilitiesDefs.caseImportArchive))
    .requirePermission(Permissions.createCase)
    .post
    .in("case" / "import")
    // the uploaded "file" part is attached to the JSON part of the request
    .in(multipartBody(MultipartCodecWithJson.codecWithOneFile[InputImportCase]("file", (input, file) => input.copy(file = file.get))))
    .out(jsonBody[OutputImportCase].description("Success"))

  /**
   * The output tuple is (String, Long, BinaryStream): the Content-Disposition value, the
   * Content-Length value, and the streamed bytes. The fixed Content-Type header adds no element.
   * Because the Long is sent as Content-Length, it has to equal the number of bytes the stream
   * emits. The password is a query parameter decoded through String128's codec. This chain adds a
   * capability requirement but no permission requirement.
   */
  val export: AuthenticatedEndpoint[(EntityIdOrName, String128), (String, Long, BinaryStream)] = secureEndpoint
    .tag(tag)
    .name("Export Case as archive")
    .summary("Export a case as an archive")
    .description(
      """Export a case as a THAR archive file to preserve
        |the full investigation for later reuse. Typical uses include
        |basing a new investigation on a past one, or transferring a
        |case to another TheHive instance. The
        |archive includes all case data: tasks, observables, TTPs,
        |comments, and attachments.
        |
        |To restore the archive as a new case, use
        |`POST /api/v1/case/import`.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(new Capability(EnterpriseCapabilitiesDefs.caseExportArchive))
    .get
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "export")
    .in(
      query[String128]("password")
        .description("Password to encrypt the archive. Required when restoring it via `POST /api/v1/case/import`.")
    )
    .out(header[String](HeaderNames.ContentDisposition).description("Suggested filename for the downloaded archive, in the format `attachment; filename=<case-number>.thar`."))
    .out(header[Long](HeaderNames.ContentLength).description("Size of the archive file in bytes."))
    .out(header(HeaderNames.ContentType, "application/octet-stream").description("Always `application/octet-stream`."))
    .out(streamBinaryBody(PekkoStreams)(OctetStream()).description("Success"))

  /**
   * POST on the three-segment path case/_bulk/caseTemplate. It differs from bulkUpdate's PATCH on
   * case/_bulk in both method and segment count. The body uses the same WithIds wrapper as the
   * other bulk endpoints, with InputApplyCaseTemplate as the payload.
   */
  val bulkApplyCaseTemplate: AuthenticatedEndpoint[WithIds[InputApplyCaseTemplate], Unit] = secureEndpoint
    .tag(tag)
    .name("Apply CaseTemplate on existing cases")
    .summary("Apply a case template to existing cases")
    .requirePermission(Permissions.updateCase)
    .description(
      """Apply a case template to one or more existing cases. For each case,
        |you can choose which template elements to apply: title prefix,
        |description, tags, severity, flag, TLP, PAP, and custom fields.
        |You can also import specific tasks and pages from the template
        |into each case.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin
    )
    .post
    .in("case" / "_bulk" / "caseTemplate")
    .in(jsonBody[WithIds[InputApplyCaseTemplate]])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The input tuple is (case identifier, InputChangeCaseOwnership), path first and body second.
   * The owner literal after the capture separates this route from the other POST routes under
   * case/{caseId}.
   */
  val changeCaseOwnership: AuthenticatedEndpoint[(EntityIdOrName, InputChangeCaseOwnership), Unit] = secureEndpoint
    .tag(tag)
    .name("Change Case owning organisation")
    .summary("Change the owner organization of a case")
    .description(
      """Transfer case ownership to another organization. The current owner loses
        |access to the case unless `keepProfile` specifies a sharing profile for them.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/changeOwnership`
        |""".stripMargin
    )
    .requirePermission(Permissions.changeCaseOwnership)
    .post
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "owner")
    .in(jsonBody[InputChangeCaseOwnership])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Passes the tag as the literal "Case", which equals tag, so it appears in the same
   * documentation group. Two permissions are given in one requirePermission call, and how they
   * combine is decided by that method. The capability is checked through a separate
   * requireCapability call.
   */
  val manageCaseAccess: AuthenticatedEndpoint[(EntityIdOrName, InputManageCaseAccess), Unit] = secureEndpoint
    .tag("Case")
    .name("Manage Case access")
    .summary("Set the access mode of a case")
    .description(
      """Set the access mode for a case. You can restrict visibility to specific internal users,
        |share with external users through [TheHive Portal](https://docs.acme.example/thehive/administration/thehive-portal/about-thehive-portal/), or restore
        |default organization-wide visibility. To update multiple
        |cases, use `POST /api/v1/case/_bulk/access`.
        |
        |Direct transitions between restricted visibility and
        |external access aren't allowed—restore to visible
        |access first using `OrganisationAccessKind`.
        |
        |Required permission: `manageCaseAccess/restrict` to switch
        |to or from restricted visibility, or
        |`manageCaseAccess/external` to switch to or from external
        |access.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required license: Platinum or One
        |""".stripMargin
    )
    .requirePermission(Permissions.restrictCase, Permissions.externalCase)
    .requireCapability(new Capability(TheHiveCapabilitiesDefs.caseAccess))
    .post
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "access")
    .in(jsonBody[InputManageCaseAccess])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * POST on case/_bulk/access has the same shape as manageCaseAccess's POST on
   * case/{caseId}/access. Whether _bulk reaches this endpoint depends on endpoint order and on
   * whether EntityIdOrName decodes _bulk. It differs from bulkApplyCaseTemplate only in the third
   * literal, access versus caseTemplate.
   */
  val bulkManageCaseAccess: AuthenticatedEndpoint[WithIds[InputManageCaseAccess], Unit] = secureEndpoint
    .tag(tag)
    .name("Bulk Manage Case access")
    .summary("Set the access mode of multiple cases")
    .description(
      """Set the access mode for multiple cases at once. For each
        |case, you can restrict visibility to specific internal users,
        |share with external users through [TheHive Portal](https://docs.acme.example/thehive/administration/thehive-portal/about-thehive-portal/), or restore
        |default organization-wide visibility. To update a single
        |case, use `POST /api/v1/case/{caseId}/access`.
        |
        |All cases must have the same initial access.
        |
        |Direct transitions between restricted visibility and
        |external access aren't allowed—restore to visible
        |access first using `OrganisationAccessKind`.
        |
        |Required permission: `manageCaseAccess/restrict` to switch
        |to or from restricted visibility, or
        |`manageCaseAccess/external` to switch to or from external
        |access.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required license: Platinum or One
        |""".stripMargin
    )
    .requirePermission(Permissions.restrictCase, Permissions.externalCase)
    .requireCapability(new Capability(TheHiveCapabilitiesDefs.caseAccess))
    .post
    .in("case" / "_bulk" / "access")
    .in(jsonBody[WithIds[InputManageCaseAccess]])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The input tuple is (case identifier, Boolean), with the Boolean taken from flag("external").
   * The path capture has no description, unlike the other endpoints. The output is an OutputList
   * written through outputListStreamBody.
   */
  val listOrganisationsUsers: AuthenticatedEndpoint[(EntityIdOrName, Boolean), OutputList[OutputUserWithOrganisations]] = secureEndpoint
    .tag("Case")
    .name("List Case's organisations users")
    .internal
    .description("List users of case's organisations")
    .get
    .in("case" / path[EntityIdOrName]("caseId") / "organisations" / "users")
    .in(flag("external"))
    .out(outputListStreamBody[OutputUserWithOrganisations])

  /**
   * The add and remove routes for case links take the same InputCaseLink body and differ only in
   * their final literal segment. A single wrong literal would therefore silently route an add to
   * the remove handler, or the reverse.
   */
  val addCaseLink: AuthenticatedEndpoint[(EntityIdOrName, InputCaseLink), Unit] = secureEndpoint
    .tag("Case")
    .name("Add link with another case")
    .summary("Link a case to another case")
    .description("""Create a directed link from a case to another TheHive case.
        |Link type categorizes the relationship. Users can pick an existing
        |type or create a new one by providing any string.
        |Use `GET /api/v1/case/link/types` to list available types.
        |
        |This doesn't apply to alert links, which are created automatically
        |when a case is created from an alert or when an alert is added to
        |an existing case.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin)
    .requirePermission(Permissions.updateCase)
    .post
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "link" / "case" / "add")
    .in(jsonBody[InputCaseLink])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Same five-segment layout as addCaseLink, with external replacing case in the fourth segment
   * and InputExternalLink as the body.
   */
  val addExternalLink: AuthenticatedEndpoint[(EntityIdOrName, InputExternalLink), Unit] = secureEndpoint
    .tag("Case")
    .name("Add link with an external URL")
    .summary("Link a case to an external URL")
    .description("""Create a link from a case to an external resource URL.
        |Link type categorizes the relationship. Users can pick an existing
        |type or create a new one by providing any string.
        |Use `GET /api/v1/case/link/types` to list available types.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin)
    .requirePermission(Permissions.updateCase)
    .post
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "link" / "external" / "add")
    .in(jsonBody[InputExternalLink])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Removal is declared as POST with a JSON body rather than DELETE, so the link to remove is
   * identified by the body's contents and not by the path.
   */
  val removeCaseLink: AuthenticatedEndpoint[(EntityIdOrName, InputCaseLink), Unit] = secureEndpoint
    .tag("Case")
    .name("Delete link with an another case")
    .summary("Remove a link to another case")
    .description("""Remove the link from a case to another TheHive case. Provide the
        |same link type and case ID or case number used when adding the link.
        |
        |Use `POST /api/v1/query` with the `getCase` operation and
        |`extraData: ["links"]` to list a case's current links and their
        |types.
        |
        |Deleting or merging the target case removes its links automatically.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin)
    .requirePermission(Permissions.updateCase)
    .post
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "link" / "case" / "remove")
    .in(jsonBody[InputCaseLink])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Mirrors addExternalLink, ending in remove instead of add. The body must carry the same values
   * used when the link was added.
   */
  val removeExternalLink: AuthenticatedEndpoint[(EntityIdOrName, InputExternalLink), Unit] = secureEndpoint
    .tag("Case")
    .name("Delete link with an external URL")
    .summary("Remove a link to an external URL")
    .description("""Remove the link from a case to an external resource URL. Provide the
        |same link type and URL used when adding the link.
        |
        |Use `POST /api/v1/query` with the `getCase` operation and
        |`extraData: ["links"]` to list a case's current links and their
        |types.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin)
    .requirePermission(Permissions.updateCase)
    .post
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "link" / "external" / "remove")
    .in(jsonBody[InputExternalLink])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Takes no captured input, so the input type is Unit. The output is a Set, so duplicate names
   * collapse and the JSON array carries no defined order. The example set only feeds the generated
   * documentation and is not returned by the endpoint.
   */
  val getAllLinkTypes: AuthenticatedEndpoint[Unit, Set[String64]] = secureEndpoint
    .tag("Case")
    .name("Get all link types")
    .summary("List all case link types")
    .description("""Returns all link type names currently in use across cases in TheHive.
        |Use this to list available types before adding a link. New types are
        |created automatically when a new name is provided to
        |`POST /api/v1/case/{caseId}/link/case/add` or
        |`POST /api/v1/case/{caseId}/link/external/add`.
        |""".stripMargin)
    .get
    .in("case" / "link" / "types")
    .out(jsonBody[Set[String64]].description("Success").example(Set(String64.unsafe("Duplicate"), String64.unsafe("MITRE ATT&CK"))))
}
