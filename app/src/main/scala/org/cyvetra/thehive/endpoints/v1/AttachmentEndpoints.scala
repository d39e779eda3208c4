/*
 * Declares the HTTP endpoint descriptions for attachments. They cover uploading, fetching,
 * downloading, updating and removing files on alerts, cases, task logs, observables, the
 * organisation, case report templates and the current user's temporary area. Each value starts
 * from secureEndpoint and adds a documentation tag, a name and text, and sometimes a permission or
 * scope requirement, followed by path captures, the method, extra inputs and an output. The input
 * tuple type of each value follows the order of its `.in` calls. Uploads share one shape
 * (multipart form in, 201 with JSON out); deletes and the update answer 204 with no body; every
 * fetch that honours If-None-Match shares outputAttachmentContentBody.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.thehive.dto.{Permissions, Scopes}
import org.cyvetra.thehive.dto.v1.{
  entityIdOrNameCodec,
  InputAttachmentsFile,
  InputUpdateAttachment,
  OutputAttachmentContent,
  OutputAttachmentDownload,
  OutputAttachments
}
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Header, HeaderNames, StatusCode}
import sttp.tapir.{CodecFormat, EndpointIO, EndpointOutput}

/**
 * Holds only endpoint descriptions and one path helper, and none of these values runs request
 * logic. As in any Scala object, the vals are built once, in declaration order, on first access,
 * which is why the shared output defined at the bottom is lazy.
 */
object AttachmentEndpoints extends V1Endpoints {

  /**
   * The input tuple is (alert id, decoded multipart form). The form is turned into
   * InputAttachmentsFile before a handler sees it. This upload route ends in plural `attachments`,
   * while the single-attachment alert routes below use `attachment/{attachmentId}`, so the two
   * families never collide.
   */
  val createInAlert: AuthenticatedEndpoint[(EntityIdOrName, InputAttachmentsFile), OutputAttachments] =
    secureEndpoint
      .tag(AlertEndpoints.tag)
      .name("Add Alert Attachment")
      .summary("Add attachments to an alert")
      .description(
        """Add one or more files to an alert as attachments. Files are uploaded as
        |a multipart form and saved to the configured storage backend.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs.
        |
        |Required permission: `manageAlert/update`
        |""".stripMargin
      )
      .requirePermission(Permissions.updateAlert)
      .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "attachments")
      .post
      .in(multipartBody[InputAttachmentsFile])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputAttachments].description("Success")))

  /**
   * The tuple is (alertId, attachmentId, If-None-Match value), and the third element is None when
   * the header is absent. Unlike the alert create and delete routes, this definition adds no
   * requirePermission call. Being marked deprecated only affects the generated documentation; the
   * route is still declared.
   */
  val getInAlert: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    secureEndpoint
      .tag(AlertEndpoints.tag)
      .name("Get Alert Attachment")
      .summary("Get an attachment from an alert")
      .description(
        """Deprecated. Use `GET /api/v1/attachment/{attachmentId}` instead.
        |
        |Stream the binary content of an attachment linked to an alert. Supports
        |conditional requests with the `If-None-Match` header: if the attachment
        |hasn't changed since the last request, returns `304 Not Modified` with
        |an empty body.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs,
        |and `getAlert` followed by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .deprecated()
      .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "attachment" / path[EntityIdOrName]("attachmentId")
        .description("The attachment ID preceded by `~`."))
      .get
      .in(
        header[Option[String]](HeaderNames.IfNoneMatch)
          .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the file content.")
      )
      .out(outputAttachmentContentBody)

  /**
   * Answers 204 with no body, so the Unit output means a handler signals success by returning
   * nothing. It requires the same Permissions.updateAlert as createInAlert.
   */
  val deleteInAlert: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] = secureEndpoint
    .tag(AlertEndpoints.tag)
    .name("Delete Alert Attachment")
    .summary("Remove an attachment from an alert")
    .description(
      """Remove an attachment from an alert. The file is unlinked from the alert
        |but may still exist in the storage backend if referenced by other objects.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs,
        |and `getAlert` followed by `attachments` to retrieve attachment IDs.
        |
        |Required permission: `manageAlert/update`
        |""".stripMargin
    )
    .requirePermission(Permissions.updateAlert)
    .in("alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "attachment" / path[EntityIdOrName]("attachmentId")
      .description("The attachment ID preceded by `~`."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Differs from getInAlert by the trailing `download` segment and by taking no If-None-Match
   * header, so downloads are never answered with 304. It uses outputAttachmentContentDownload
   * rather than the conditional body output.
   */
  val downloadInAlert: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), OutputAttachmentDownload] =
    secureEndpoint
      .tag(AlertEndpoints.tag)
      .name("Download Alert Attachment")
      .summary("Download an attachment from an alert")
      .description(
        """Deprecated. Use `GET /api/v1/attachment/{attachmentId}/download` instead.
        |
        |Stream the binary content of an attachment linked to an alert. The response
        |includes content-type, content-length, and content-disposition headers.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts and their IDs,
        |and `getAlert` followed by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .deprecated()
      .in(
        "alert" / path[EntityIdOrName]("alertId").description("The alert ID preceded by `~`.") / "attachment" / path[EntityIdOrName]("attachmentId")
          .description("The attachment ID preceded by `~`.") / "download"
      )
      .get
      .out(outputAttachmentContentDownload)

  /**
   * Same shape as createInAlert, but gated by Permissions.updateCase. The caseId capture goes
   * through the EntityIdOrName codec, so per its description it may be a `~` ID or a case number.
   */
  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, InputAttachmentsFile), OutputAttachments] =
    secureEndpoint
      .tag(CaseEndpoints.tag)
      .name("Add Attachment to Case")
      .summary("Add attachments to a case")
      .description(
        """Add one or more files to a case as attachments. Files are uploaded as
        |a multipart form and saved to the configured storage backend.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin
      )
      .requirePermission(Permissions.updateCase)
      .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "attachments")
      .post
      .in(multipartBody[InputAttachmentsFile])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputAttachments].description("Success")))

  /**
   * The path matches getInCase and updateInCase. Only the HTTP method (DELETE here, GET and PATCH
   * there) tells these three routes apart.
   */
  val deleteInCase: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] = secureEndpoint
    .tag(CaseEndpoints.tag)
    .name("Delete Case Attachment")
    .summary("Remove an attachment from a case")
    .description(
      """Remove an attachment from a case. The file is unlinked from the case
        |but may still exist in the storage backend if referenced by other objects.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers,
        |and `getCase` followed by `attachments` to retrieve attachment IDs.
        |
        |Required permission: `manageCase/update`
        |""".stripMargin
    )
    .requirePermission(Permissions.updateCase)
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "attachment" / path[EntityIdOrName]("attachmentId")
      .description("The attachment ID preceded by `~`."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The tuple is (caseId, attachmentId). There is no header input and no requirePermission call,
   * and the `download` suffix separates this route from getInCase.
   */
  val downloadInCase: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), OutputAttachmentDownload] =
    secureEndpoint
      .tag(CaseEndpoints.tag)
      .name("Download Attachment from case")
      .summary("Download an attachment from a case")
      .description(
        """Deprecated. Use `GET /api/v1/attachment/{attachmentId}/download` instead.
        |
        |Stream the binary content of an attachment linked to a case. The response
        |includes content-type, content-length, and content-disposition headers.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers,
        |and `getCase` followed by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .deprecated()
      .in(
        "case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "attachment" / path[EntityIdOrName](
          "attachmentId"
        ).description("The attachment ID preceded by `~`.") / "download"
      )
      .get
      .out(outputAttachmentContentDownload)

  /**
   * Mirrors getInAlert under the `case` prefix. The tuple order is caseId, attachmentId, then the
   * optional If-None-Match value.
   */
  val getInCase: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    secureEndpoint
      .tag(CaseEndpoints.tag)
      .name("Get Attachment from case")
      .summary("Get an attachment from a case")
      .description(
        """Deprecated. Use `GET /api/v1/attachment/{attachmentId}` instead.
        |
        |Stream the binary content of an attachment linked to a case. Supports
        |conditional requests with the `If-None-Match` header: if the attachment
        |hasn't changed since the last request, returns `304 Not Modified` with
        |an empty body.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers,
        |and `getCase` followed by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .deprecated()
      .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "attachment" / path[EntityIdOrName]("attachmentId")
        .description("The attachment ID preceded by `~`."))
      .get
      .in(
        header[Option[String]](HeaderNames.IfNoneMatch)
          .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the file content.")
      )
      .out(outputAttachmentContentBody)

  /**
   * The header input is declared before `.get`. The place of the method call does not change the
   * tuple, which stays (first path capture, attachmentId, If-None-Match value).
   */
  val getInLog: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    secureEndpoint
      .tag(LogEndpoints.tag)
      .name("Get Attachment from log")
      .summary("Get an attachment from a task log")
      .description(
        """Deprecated. Use `GET /api/v1/attachment/{attachmentId}` instead.
        |
        |Stream the binary content of an attachment linked to a task log.
        |Supports conditional requests with the `If-None-Match` header: if
        |the attachment hasn't changed since the last request, returns
        |`304 Not Modified` with an empty body.
        |
        |Use `POST /api/v1/query` with `getTask` and then `logs` to retrieve the task's
        |logs and their IDs, and `getLog` followed by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .deprecated()
      .in("log" / path[EntityIdOrName]("caseId").description("The task log ID preceded by `~`.") / "attachment" / path[EntityIdOrName]("attachmentId")
        .description("The attachment ID preceded by `~`."))
      .in(
        header[Option[String]](HeaderNames.IfNoneMatch)
          .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the file content.")
      )
      .get
      .out(outputAttachmentContentBody)

  /**
   * Same download shape as the alert and case variants, but under the `log` prefix. It has no
   * conditional header and no permission call.
   */
  val downloadInLog: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), OutputAttachmentDownload] =
    secureEndpoint
      .tag(LogEndpoints.tag)
      .name("Download Attachment from log")
      .summary("Download an attachment from a task log")
      .description(
        """Deprecated. Use `GET /api/v1/attachment/{attachmentId}/download` instead.
        |
        |Stream the binary content of an attachment linked to a task log.
        |The response includes content-type, content-length, and
        |content-disposition headers.
        |
        |Use `POST /api/v1/query` with `getTask` and then `logs` to retrieve the task's
        |logs and their IDs, and `getLog` followed by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .deprecated()
      .in("log" / path[EntityIdOrName]("logId").description("The task log ID preceded by `~`.") / "attachment" / path[EntityIdOrName]("attachmentId")
        .description("The attachment ID preceded by `~`.") / "download")
      .get
      .out(outputAttachmentContentDownload)

  /**
   * Not marked deprecated, unlike the alert, case and log get routes. It shares
   * outputAttachmentContentBody, so a matching ETag yields 304.
   */
  val getInObservable: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    secureEndpoint
      .tag(ObservableEndpoints.tag)
      .name("Get Attachment from observable")
      .summary("Get an observable attachment")
      .description(
        """Retrieve the binary content of an attachment linked to an observable.
        |Supports conditional requests with the `If-None-Match` header: if
        |the attachment hasn't changed since the last request, returns
        |`304 Not Modified` with an empty body.
        |
        |Use `POST /api/v1/query` with `listObservable` to retrieve available observables
        |and their IDs, and `getObservable` followed by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .in(
        "observable" / path[EntityIdOrName]("observableId").description("The observable ID preceded by `~`.") / "attachment" / path[EntityIdOrName](
          "attachmentId"
        ).description("The attachment ID preceded by `~`.")
      )
      .in(
        header[Option[String]](HeaderNames.IfNoneMatch)
          .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the file content.")
      )
      .get
      .out(outputAttachmentContentBody)

  /**
   * This is the only download here with an extra input. The `asZip` flag arrives as the third
   * tuple element, a Boolean, so a handler receives (observableId, attachmentId, asZip).
   */
  val downloadInObservable: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, Boolean), OutputAttachmentDownload] =
    secureEndpoint
      .tag(ObservableEndpoints.tag)
      .name("Download Attachment from observable")
      .summary("Download an attachment from an observable")
      .description(
        """Download the file attached to a file-type observable. The response body
        |is the raw file content, streamed as binary data.
        |
        |Use `POST /api/v1/query` with `listObservable` to retrieve observable IDs,
        |and `getObservable` followed by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .in(
        "observable" / path[EntityIdOrName]("observableId").description("The observable ID preceded by `~`.") / "attachment" / path[EntityIdOrName]("attachmentId")
          .description("The attachment ID preceded by `~`.") / "download"
      )
      .in(
        flag("asZip")
          .description("When set, wraps the file in a password-protected ZIP archive. The default password is `malware`.")
      )
      .get
      .out(outputAttachmentContentDownload)

  /**
   * There is no entity capture, so the whole input is the decoded form. The POST method separates
   * this route from getInOrganisation and deleteInOrganisation, which share the `attachment`
   * prefix. It is gated by Permissions.manageKnowledgeBase.
   */
  val createInOrganisation: AuthenticatedEndpoint[InputAttachmentsFile, OutputAttachments] =
    secureEndpoint
      .tag(OrganisationEndpoints.tag)
      .name("Add Attachment to Organisation")
      .summary("Add files to an organization")
      .description(
        """Add one or more files to an organization. Unlike case attachments,
        |which are scoped to a single investigation, organization files are
        |permanent.
        |Files are uploaded as a multipart form and saved to the configured
        |storage backend.
        |
        |Required permission: `manageKnowledgeBase`
        |""".stripMargin
      )
      .requirePermission(Permissions.manageKnowledgeBase)
      .in("attachment")
      .post
      .in(multipartBody[InputAttachmentsFile])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputAttachments].description("Success")))

  /**
   * The input is the single attachment ID, with no owner capture. The path equals
   * getInOrganisation's, and only DELETE versus GET distinguishes them.
   */
  val deleteInOrganisation: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(OrganisationEndpoints.tag)
    .name("Delete Attachment")
    .summary("Remove a file from an organization")
    .description(
      """Remove a file from an organization. The file is
        |unlinked from the organization but may still exist in the storage
        |backend if referenced by other objects.
        |
        |Use `POST /api/v1/query` with `listOrganisation` followed by
        |`attachments` to retrieve available attachment IDs.
        |
        |Required permission: `manageKnowledgeBase`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageKnowledgeBase)
    .in("attachment" / path[EntityIdOrName]("attachmentId").description("The attachment ID preceded by `~`."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The only input is the attachment ID. The `download` suffix keeps it apart from
   * getInOrganisation, and no requirePermission or requireScope call is added.
   */
  val downloadInOrganisation: AuthenticatedEndpoint[EntityIdOrName, OutputAttachmentDownload] =
    secureEndpoint
      .tag(OrganisationEndpoints.tag)
      .name("Download Attachment")
      .summary("Download a file from an organization")
      .description(
        """Stream the binary content of an organization file. The response
        |includes content-type, content-length, and content-disposition headers.
        |
        |Use `POST /api/v1/query` with `listOrganisation` followed by
        |`attachments` to retrieve available attachment IDs.
        |""".stripMargin
      )
      .in("attachment" / path[EntityIdOrName]("attachmentId").description("The attachment ID preceded by `~`.") / "download")
      .get
      .out(outputAttachmentContentDownload)

  /**
   * This is the only endpoint here that calls requireScope, listing two scopes. Its path template
   * also feeds getInOrganisationPath, so adding a path capture before attachmentId would shift the
   * capture index that method relies on and make it throw.
   */
  val getInOrganisation: AuthenticatedEndpoint[(EntityIdOrName, Option[String]), OutputAttachmentContent] = secureEndpoint
    .tag(OrganisationEndpoints.tag)
    .requireScope(Scopes.TheHive, Scopes.Portal)
    .name("Get Attachment")
    .summary("Get a file from an organization")
    .description(
      """Stream the binary content of an organization file. Supports
        |conditional requests with the `If-None-Match` header: if the
        |attachment hasn't changed since the last request, returns
        |`304 Not Modified` with an empty body.
        |
        |Use `POST /api/v1/query` with `listOrganisation` followed by
        |`attachments` to retrieve available attachment IDs.
        |""".stripMargin
    )
    .in("attachment" / path[EntityIdOrName]("attachmentId").description("The attachment ID preceded by `~`."))
    .in(
      header[Option[String]](HeaderNames.IfNoneMatch)
        .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the file content.")
    )
    .get
    .out(outputAttachmentContentBody)

  // Full URL of getInOrganisation with the attachment ID filled in as its only path parameter
  def getInOrganisationPath(attachmentId: String)(implicit httpContextConfig: HttpContextConfig): String = {
    // showPathTemplate calls this function for each path capture with its 1-based position.
    // Position 1 is replaced by the caller's ID; for attachmentId `~4096`, the `{attachmentId}`
    // placeholder becomes `~4096`.
    val path = getInOrganisation.showPathTemplate {
      case (1, _) => attachmentId
      // Any other capture position throws IllegalArgumentException. The method therefore fails at
      // once instead of returning a URL with an unfilled placeholder.
      case _      => throw new IllegalArgumentException("Error while generating path: not enough params")
    }
    // The relative template with the ID substituted is passed to buildFullPath on the implicit
    // HttpContextConfig, and that result is what the method returns.
    httpContextConfig.buildFullPath(path)
  }

  /**
   * Unlike the case and alert uploads, this path ends in singular `attachment`, with no ID after
   * it. The input tuple is (templateId, decoded form), and the route is gated by
   * Permissions.manageCaseReportTemplate.
   */
  val createInCaseReportTemplate: AuthenticatedEndpoint[(EntityIdOrName, InputAttachmentsFile), OutputAttachments] =
    secureEndpoint
      .tag(CaseReportTemplateEndpoints.tag)
      .name("Create Attachment to Case Report Template")
      .summary("Add an attachment to a case report template")
      .description(
        """Upload a file as an attachment to a case report template. Files are uploaded
        |as a multipart form and saved to the configured storage backend. Attachments
        |can then be used in `Image` widgets within the template definition.
        |
        |Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve
        |available templates and their IDs.
        |
        |Required permission: `manageCaseReportTemplate`
        |""".stripMargin
      )
      .requirePermission(Permissions.manageCaseReportTemplate)
      .in(
        "caseReportTemplate" / path[EntityIdOrName](
          "templateId"
        ).description("The case report template ID preceded by `~`.") / "attachment"
      )
      .post
      .in(multipartBody[InputAttachmentsFile])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputAttachments].description("Success")))

  /**
   * Uses the same permission as createInCaseReportTemplate and answers 204. The path equals
   * getInCaseReportTemplate's, and the method separates them.
   */
  val deleteInCaseReportTemplate: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] = secureEndpoint
    .tag(CaseReportTemplateEndpoints.tag)
    .name("Delete Attachment for Case Report Template")
    .summary("Remove an attachment from a case report template")
    .description(
      """Remove an attachment from a case report template. The file is unlinked
        |from the template but may still exist in the storage backend if
        |referenced by other objects.
        |
        |Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve
        |available templates and their IDs, and `getCaseReportTemplate` followed
        |by `attachments` to retrieve attachment IDs.
        |
        |Required permission: `manageCaseReportTemplate`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageCaseReportTemplate)
    .in(
      "caseReportTemplate" / path[EntityIdOrName]("templateId").description("The case report template ID preceded by `~`.") / "attachment" / path[
        EntityIdOrName
      ](
        "attachmentId"
      ).description("The attachment ID preceded by `~`.")
    )
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))
  /**
   * No requirePermission call is added here, unlike the template create and delete routes. The
   * `download` suffix and the lack of a header input distinguish it from getInCaseReportTemplate.
   */
  val downloadInCaseReportTemplate: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), OutputAttachmentDownload] =
    secureEndpoint
      .tag(CaseReportTemplateEndpoints.tag)
      .name("Download Attachment for Case Report Template")
      .summary("Download an attachment from a case report template")
      .description(
        """Download the binary content of an attachment from a case report template.
        |The response includes a `Content-Disposition: attachment` header so
        |the browser saves the file to disk rather than rendering it inline.
        |
        |Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve
        |available templates and their IDs, and `getCaseReportTemplate` followed
        |by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .in(
        "caseReportTemplate" / path[EntityIdOrName]("templateId").description("The case report template ID preceded by `~`.") / "attachment" / path[
          EntityIdOrName
        ]("attachmentId").description("The attachment ID preceded by `~`.") / "download"
      )
      .get
      .out(outputAttachmentContentDownload)

  /**
   * The tuple is (templateId, attachmentId, If-None-Match value). Like the other get routes, it
   * relies on outputAttachmentContentBody for the 304 or 200 choice.
   */
  val getInCaseReportTemplate: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    secureEndpoint
      .tag(CaseReportTemplateEndpoints.tag)
      .name("Get Attachment for Case Report Template")
      .summary("Get an attachment from a case report template")
      .description(
        """Stream the binary content of an attachment linked to a case report template.
        |Supports conditional requests with the `If-None-Match` header: if the
        |attachment hasn't changed since the last request, returns `304 Not Modified`
        |with an empty body.
        |
        |Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve
        |available templates and their IDs, and `getCaseReportTemplate` followed
        |by `attachments` to retrieve attachment IDs.
        |""".stripMargin
      )
      .in(
        "caseReportTemplate" / path[EntityIdOrName]("templateId").description("The case report template ID preceded by `~`.") / "attachment" / path[
          EntityIdOrName
        ]("attachmentId").description("The attachment ID preceded by `~`.")
      )
      .in(
        header[Option[String]](HeaderNames.IfNoneMatch)
          .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the file content.")
      )
      .get
      .out(outputAttachmentContentBody)

  /**
   * The PATCH method and a JSON body InputUpdateAttachment make the tuple (caseId, attachmentId,
   * body). It shares its path with deleteInCase and getInCase, and it requires
   * Permissions.updateCase like the other case writes.
   */
  val updateInCase: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, InputUpdateAttachment), Unit] =
    secureEndpoint
      .tag(CaseEndpoints.tag)
      .name("Update Attachment")
      .summary("Update a case attachment")
      .description(
        """Update the properties of an attachment in a case. Currently, only the
        |`external` flag can be changed, which controls whether the attachment
        |is accessible to external users through
        |[TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/).
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers,
        |and `getCase` followed by `attachments` to retrieve attachment IDs.
        |
        |Required permission: `manageCase/update`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .requirePermission(Permissions.updateCase)
      .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "attachment" / path[EntityIdOrName](
        "attachmentId"
      ).description("The attachment ID preceded by `~`."))
      .patch
      .in(jsonBody[InputUpdateAttachment])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The tag is the literal "User" rather than another endpoints object's tag. The path
   * `user/current/attachments` has no ID capture, so the only input is the decoded form, and no
   * requirePermission call is added.
   */
  val createTemporary: AuthenticatedEndpoint[InputAttachmentsFile, OutputAttachments] =
    secureEndpoint
      .tag("User")
      .name("Add Temporary Attachment")
      .summary("Upload temporary attachments")
      .description(
        """Upload one or more files as temporary attachments. Temporary attachments
        |aren't linked to any entity yet. Reference them when creating or
        |updating a case, alert, or other entity that accepts attachments.
        |""".stripMargin
      )
      .in("user" / "current" / "attachments")
      .post
      .in(multipartBody[InputAttachmentsFile])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputAttachments].description("Success")))

  // 304 with an empty body when the ETag matches, otherwise the streamed file with its headers
  lazy val outputAttachmentContentBody: EndpointOutput[OutputAttachmentContent] = {
    // This output is lazy because getInAlert and the other get routes above read it while the
    // object initialises; as a strict val it would still be null at that point. StreamBodyWrapper
    // turns the binary Pekko stream into an EndpointIO so the headers below can be attached with
    // `.and`.
    val outbody = EndpointIO.StreamBodyWrapper(streamBinaryBody(PekkoStreams)(CodecFormat.OctetStream()))
    // When encoding a response, the class matchers test the runtime class of the value: the
    // NotModified singleton selects 304 with nothing written, and Found selects 200. The fixed
    // Content-Security-Policy and Referrer-Policy headers add no tuple elements, so Found maps to
    // (stream, content type, length, optional ETag). For example, Found(stream, "image/png", 2048,
    // None) sends Content-Type image/png and Content-Length 2048, and omits ETag.
    oneOf[OutputAttachmentContent](
      oneOfVariantClassMatcher(
        StatusCode.NotModified,
        emptyOutputAs(OutputAttachmentContent.NotModified).description("The attachment hasn't changed since the last request"),
        OutputAttachmentContent.NotModified.getClass
      ),
      oneOfVariantClassMatcher(
        StatusCode.Ok,
        outbody
          .description("Success")
          .and(header[String](HeaderNames.ContentType).description("MIME content type of the file."))
          .and(header[Long](HeaderNames.ContentLength).description("File size in bytes."))
          .and(header[Option[String]](HeaderNames.Etag).description("ETag for conditional requests."))
          .and(
            header(Header("Content-Security-Policy", "script-src 'none'; frame-src 'none'; object-src 'none'"))
              .description("Prevents script execution to protect against XSS attacks.")
          )
          .and(header(Header("Referrer-Policy", "no-referrer")).description("Prevents the browser from sending the Referer header."))
          .map(OutputAttachmentContent.Found.tupled)(found => (found.content, found.contentType, found.length, found.etag)),
        classOf[OutputAttachmentContent.Found]
      )
    )
  }
}
