/*
 * Declares the HTTP endpoints for case report templates as endpoint values built from
 * secureEndpoint. Each value holds only a route, its inputs and outputs, status codes and
 * documentation, with no handler logic. Every chain adds the shared tag, naming text, any
 * capability or permission requirements, a method, a path under caseReportTemplate, and a JSON or
 * multipart input. The two type parameters of each AuthenticatedEndpoint give the decoded input
 * and the encoded output that its server logic must accept and return.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object CaseReportTemplateEndpoints extends V1Endpoints {
  /**
   * Every endpoint passes this one value to .tag, so the generated docs list all of them in a
   * single section; renaming it moves the whole group.
   */
  val tag = "Case Report Template"

  /**
   * Takes the JSON creation body and replies 201 Created with the stored template as JSON. This is
   * unlike update, which replies 204 with no body.
   */
  val create: AuthenticatedEndpoint[InputCreateCaseReportTemplate, OutputCaseReportTemplate] =
    secureEndpoint
      .tag(tag)
      .name("Create case report template")
      .summary("Create a case report template")
      .description(
        """Create a new case report template. Case report templates define the layout
        |used to generate reports from case descriptions, including widgets, header,
        |footer, and date formats.
        |
        |Required permission: `manageCaseReportTemplate`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(TheHiveCapabilitiesDefs.caseReporting)
      .requirePermission(Permissions.manageCaseReportTemplate)
      .post
      .in("caseReportTemplate")
      .in(jsonBody[InputCreateCaseReportTemplate])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputCaseReportTemplate].description("Success")))

  /**
   * The input is a tuple in declaration order, with the path identifier first and the JSON patch
   * body second. The handler therefore receives (idOrName, body), and swapping the two .in calls
   * would swap the tuple.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateCaseReportTemplate), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update case report template")
      .summary("Update a case report template")
      .description(
        """Update one or more fields of an existing case report template.
        |Only the fields provided in the request body are updated.
        |
        |Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve
        |available templates and their IDs.
        |
        |Required permission: `manageCaseReportTemplate`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(TheHiveCapabilitiesDefs.caseReporting)
      .requirePermission(Permissions.manageCaseReportTemplate)
      .patch
      .in("caseReportTemplate" / path[EntityIdOrName]("idOrName").description("The case report template ID preceded by `~`."))
      .in(jsonBody[InputUpdateCaseReportTemplate])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Only the path identifier is decoded, so the input type is a bare EntityIdOrName. On success
   * the reply is an empty 204.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete case report template")
      .summary("Delete a case report template")
      .description(
        """Delete a case report template. This operation is irreversible.
        |
        |Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve
        |available templates and their IDs.
        |
        |Required permission: `manageCaseReportTemplate`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(TheHiveCapabilitiesDefs.caseReporting)
      .requirePermission(Permissions.manageCaseReportTemplate)
      .delete
      .in("caseReportTemplate" / path[EntityIdOrName]("idOrName").description("The case report template ID preceded by `~`."))
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The path variable is named templateId here, but idOrName in update and delete and
   * caseReportTemplateId in export. These names only change the generated docs and parameter
   * label, not the URL that matches. The chain requires the case-reporting capability but declares
   * no permission.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputCaseReportTemplate] =
    // .in comes before .get here, while other endpoints set the method first. The method is its
    // own input, so the order of these calls does not change the route.
    secureEndpoint
      .tag(tag)
      .name("Get case report template")
      .summary("Get a case report template")
      .description(
        """Retrieves a single case report template by its ID.
        |
        |Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve
        |available templates and their IDs.
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requireCapability(TheHiveCapabilitiesDefs.caseReporting)
      .in("caseReportTemplate" / path[EntityIdOrName]("templateId").description("The case report template ID preceded by `~`."))
      .get
      .out(jsonBody[OutputCaseReportTemplate].description("Success"))

  /**
   * The input type is Unit because the fixed path `caseReportTemplate/_info` has no variable
   * segment and no body.
   */
  val info: AuthenticatedEndpoint[Unit, OutputCaseReportTemplateObjects] =
    // The literal segment `_info` shares the caseReportTemplate prefix with get's variable
    // segment.
    secureEndpoint
      .tag(tag)
      .name("Get case report template options")
      .summary("List available widget types and field options")
      .description(
        """Returns all available widget types and the fields supported by each
        |widget category (alert, observable, task, TTP, log, and timeline event fields).
        |Use this endpoint to discover valid values before building or updating a
        |case report template definition.
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .in("caseReportTemplate" / "_info")
      .get
      .out(jsonBody[OutputCaseReportTemplateObjects].description("Success"))

  /**
   * Maps the GET `caseReportTemplate/{id}/export` path onto the shared
   * outputAttachmentContentDownload output. The response is therefore typed
   * OutputAttachmentDownload rather than a JSON body.
   */
  val exportCaseReportTemplate: AuthenticatedEndpoint[EntityIdOrName, OutputAttachmentDownload] =
    secureEndpoint
      .tag(tag)
      .name("Export Case Report Template as archive")
      .summary("Export a case report template as a file")
      .description(
        """Download a case report template as a TheHive template file with the
        |`.thtp` extension. The file is a zip archive containing the template
        |title, description, and definition as JSON. Use
        |`POST /api/v1/caseReportTemplate/import` to import the file into
        |another TheHive instance.
        |
        |Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve
        |available templates and their IDs.
        |
        |Required permission: `manageCaseReportTemplate`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requirePermission(Permissions.manageCaseReportTemplate)
      .requireCapability(TheHiveCapabilitiesDefs.caseReporting)
      .get
      .in("caseReportTemplate" / path[EntityIdOrName]("caseReportTemplateId").description("The case report template ID preceded by `~`.") / "export")
      .out(outputAttachmentContentDownload)

  /**
   * The ImportCaseReportTemplate input is decoded from a multipart form rather than a JSON body.
   */
  val importCaseReportTemplateFromFile: AuthenticatedEndpoint[ImportCaseReportTemplate, OutputCaseReportTemplate] =
    // MultipartCodecWithJson.codecWithOneFile binds the part named "file". The lambda passed to it
    // copies that part into the file field of the decoded ImportCaseReportTemplate, so the handler
    // gets a single value holding both the form data and the upload.
    secureEndpoint
      .tag(tag)
      .name("Import Case Report Template from file")
      .summary("Import a case report template from a file")
      .description(
        """Create a new case report template from a TheHive template file with the
        |`.thtp` extension, uploaded as a multipart form. The file is a zip
        |archive containing the template as JSON. Use
        |`GET /api/v1/caseReportTemplate/{caseReportTemplateId}/export` to produce
        |the file from an existing template. Files with an unsupported template
        |format version are rejected.
        |
        |Required permission: `manageCaseReportTemplate`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requirePermission(Permissions.manageCaseReportTemplate)
      .requireCapability(TheHiveCapabilitiesDefs.caseReporting)
      .post
      .in("caseReportTemplate" / "import")
      .in(
        multipartBody(
          MultipartCodecWithJson
            .codecWithOneFile[ImportCaseReportTemplate]("file", (input, file) => input.copy(file = Some(file.get)))
        )
      )
      .out(jsonBody[OutputCaseReportTemplate].description("Success"))
}
