/*
 * Declares the HTTP API for case reports as tapir endpoint descriptions: listing formats,
 * previewing a rendered report, generating or uploading a report into a case, and viewing,
 * downloading, deleting or replacing a stored report. Each public value starts from secureEndpoint
 * and adds docs and the caseReporting capability check. The changing operations also add the
 * manageCaseReport permission, then every endpoint fixes its method, path, inputs and outputs.
 * Three private stream outputs hold the shared response headers: render and renderGet use
 * renderOutput, view uses outputCaseReportView and download uses outputCaseReportDownload. These
 * outputs and the request example are lazy because the public values above them read them while
 * the object is initialized.
 */
package org.cyvetra.thehive.endpoints.v1

import eu.timepit.refined.auto._
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.{IntPositive, Permissions}
import org.cyvetra.thehive.dto.v1._
import play.api.libs.json.JsString
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Header, HeaderNames}
import sttp.model.StatusCode.{Created, NoContent, Ok}
import sttp.tapir.{CodecFormat, EndpointIO, EndpointOutput}

/**
 * No request is handled here; each value only describes an endpoint's checks, inputs and outputs,
 * and the handler that serves it must accept exactly the input and output types declared on that
 * value.
 */
object CaseReportEndpoints extends V1Endpoints {

  /**
   * Every endpoint below passes this to tag, so the generated API documentation lists all of them
   * under one group; renaming it moves them together.
   */
  val tag = "Case Report"

  /**
   * GET caseReport/formats reads nothing from the request beyond authentication, which is why the
   * input type is Unit, and it answers with a JSON OutputCaseReportFormats.
   */
  val listFormats: AuthenticatedEndpoint[Unit, OutputCaseReportFormats] =
    // Like render, renderGet, view and download, this read-only endpoint requires the
    // caseReporting capability but no permission; generate, upload, delete and update also require
    // manageCaseReport.
    secureEndpoint
      .tag(tag)
      .name("List supported formats")
      .summary("List supported case report formats")
      .description(
        """Lists the output formats available for generating case reports.
          |Three formats are supported: HTML, Markdown, and Docx (Word).
          |
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .internal
      .get
      .in("caseReport" / "formats")
      .out(jsonBody[OutputCaseReportFormats].description("Success"))

  /**
   * POST caseReport/render takes the whole InputRenderCaseReport as a JSON body, so unlike
   * renderGet it can carry an inline definition. The documented rule that definition or
   * caseReportTemplateId must be present is not expressed in this endpoint shape, so a body with
   * neither still decodes here.
   */
  val render: AuthenticatedEndpoint[InputRenderCaseReport, OutputRenderCaseReport] =
    secureEndpoint
      .tag(tag)
      .name("Render Case Report Template")
      .summary("Preview a case report without saving")
      .description(
        """Renders a case report and returns the output without saving it.
          |Use this endpoint to preview a custom inline definition (`definition`)
          |or a saved case report template (`caseReportTemplateId`).
          |To get a URL you can open directly in a browser, use the GET
          |variant instead: `GET /api/v1/caseReport/render`.
          |
          |Either `definition` or `caseReportTemplateId` must be provided.
          |If `caseId` is omitted, TheHive uses fake data to fill the report.
          |
          |The response includes a `Content-Security-Policy: script-src 'none'` header,
          |which blocks JavaScript execution in compliant browsers, and a `Referrer-Policy: no-referrer`
          |header to prevent the browser from sending the `Referer` header.
          |
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .post
      .in("caseReport" / "render")
      .in(jsonBody[InputRenderCaseReport].example(renderExample))
      .out(renderOutput)

  /**
   * GET on the same path as render, with four query parameters: format and caseReportTemplateId
   * are required, caseId and maxElements are optional. mapIn turns them into the same
   * InputRenderCaseReport that render decodes. For example, format=html with only a template id
   * gives an input with definition None, caseReportTemplateId Some of that id, and caseId and
   * maxElements None. maxElements is decoded as IntPositive, so a zero or negative value is
   * rejected at decoding.
   */
  val renderGet: AuthenticatedEndpoint[InputRenderCaseReport, OutputRenderCaseReport] =
    // The reverse mapping, used when the input is turned back into query parameters, calls get on
    // caseReportTemplateId. It therefore expects an input that holds a template id, which is how
    // mapIn always builds it.
    secureEndpoint
      .tag(tag)
      .name("Render Case Report Template (GET)")
      .summary("Preview a case report without saving")
      .description(
        """Renders a case report and returns the output without saving it.
          |Use this endpoint to get a URL you can open directly in a browser,
          |for example to embed a preview in an iframe. This GET variant only
          |accepts a saved case report template via `caseReportTemplateId`.
          |To provide a custom inline definition, use the POST variant instead:
          |`POST /api/v1/caseReport/render`.
          |
          |If `caseId` is omitted, TheHive uses fake data to fill the report.
          |
          |The response includes a `Content-Security-Policy: script-src 'none'` header,
          |which blocks JavaScript execution in compliant browsers, and a `Referrer-Policy: no-referrer`
          |header to prevent the browser from sending the `Referer` header.
          |
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .get
      .in("caseReport" / "render")
      .in(
        query[String]("format")
          .description("Output format for the rendered report. Accepted values: `html`, `markdown`, `word`.") and
          query[EntityIdOrName]("caseReportTemplateId")
            .description(
              "ID of the case report template to use. Must match an existing template. " +
                "Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve " +
                "available templates and their IDs."
            ) and
          query[Option[EntityIdOrName]]("caseId")
            .description(
              "ID of the case to use for data. Use `POST /api/v1/query` with " +
                "`listCase` to retrieve available cases and their IDs. " +
                "If omitted, TheHive uses fake data to fill the template."
            ) and
          query[Option[IntPositive]]("maxElements")
            .description(
              "Maximum number of elements displayed per widget. " +
                "Doesn't affect the number of elements included when saving " +
                "or downloading the report."
            )
      )
      // The GET variant never carries an inline definition
      .mapIn { case (format, crtId, caseId, max) => InputRenderCaseReport(format, None, Some(crtId), caseId, max) }(input =>
        (input.format, input.caseReportTemplateId.get, input.caseId, input.maxElements)
      )
      .out(renderOutput)

  /**
   * POST case/{caseId}/report; the handler receives the path id and the JSON body as a tuple in
   * that order and answers 201 Created with the saved report as JSON OutputCaseReport.
   */
  val generate: AuthenticatedEndpoint[(EntityIdOrName, InputGenerateCaseReport), OutputCaseReport] =
    secureEndpoint
      .tag(tag)
      .name("Generate Case Report")
      .summary("Generate a case report from a template")
      .description(
        """Generate a case report for a case using a case report template
          |and save the result. The report is then available in the
          |**Attachments** tab of the case.
          |
          |Use `POST /api/v1/query` with `listCase` to retrieve available
          |cases and their IDs.
          |
          |Required permission: `manageCaseReport`
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .requirePermission(Permissions.manageCaseReport)
      .post
      .in("case" / path[EntityIdOrName]("caseId")
        .description("The case ID preceded by `~`, or the case number.") / "report")
      .in(jsonBody[InputGenerateCaseReport])
      .out(statusCode(Created) and jsonBody[OutputCaseReport].description("Success"))

  /**
   * POST case/{caseId}/report/upload takes a multipart body instead of JSON. It differs from
   * generate only by the extra upload segment and the body codec, and returns the same 201 with an
   * OutputCaseReport.
   */
  val upload: AuthenticatedEndpoint[(EntityIdOrName, InputUploadCaseReport), OutputCaseReport] =
    secureEndpoint
      .tag(tag)
      .name("Upload Case Report")
      .summary("Upload a case report file")
      .description(
        """Attach an externally produced report file to a case.
          |Use this endpoint instead of `POST /api/v1/case/{caseId}/report`
          |when the report was generated outside TheHive. The report is then
          |available in the **Attachments** tab of the case.
          |
          |Use `POST /api/v1/query` with `listCase` to retrieve available
          |cases and their IDs.
          |
          |Required permission: `manageCaseReport`
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .requirePermission(Permissions.manageCaseReport)
      .post
      .in("case" / path[EntityIdOrName]("caseId")
        .description("The case ID preceded by `~`, or the case number.") / "report" / "upload")
      .in(multipartBody[InputUploadCaseReport])
      .out(statusCode(Created) and jsonBody[OutputCaseReport].description("Success"))

  /**
   * GET caseReport/{reportId}/view shares the OutputCaseReportDownload value type with download
   * but is encoded through outputCaseReportView. The same report value is therefore sent inline
   * with the stricter security headers instead of as an attachment.
   */
  val view: AuthenticatedEndpoint[EntityIdOrName, OutputCaseReportDownload] =
    secureEndpoint
      .tag(tag)
      .name("View Case Report")
      .summary("View a case report in the browser")
      .description(
        """Returns the case report content for inline display in a browser.
          |The response includes a `Content-Security-Policy: script-src 'none'; frame-src 'none'; object-src 'none'`
          |header, which blocks JavaScript execution, framing, and plugin content in compliant browsers, and a
          |`Referrer-Policy: no-referrer` header to prevent the browser from sending the `Referer` header.
          |
          |Use `POST /api/v1/query` with `listCaseReport` to retrieve
          |available case reports and their IDs.
          |
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .get
      .in("caseReport" / path[EntityIdOrName]("reportId")
        .description("The case report ID preceded by `~`.") / "view")
      .out(outputCaseReportView)

  /**
   * GET caseReport/{reportId}/download; the handler's OutputCaseReportDownload must carry a
   * filenameEncoded value, because outputCaseReportDownload builds the Content-Disposition header
   * from it.
   */
  val download: AuthenticatedEndpoint[EntityIdOrName, OutputCaseReportDownload] =
    secureEndpoint
      .tag(tag)
      .name("Download Case Report")
      .summary("Download a case report file")
      .description(
        """Download the case report file as an attachment.
          |The response includes a `Content-Disposition: attachment` header so the browser
          |saves the file to disk rather than rendering it inline.
          |
          |Use `POST /api/v1/query` with `listCaseReport` to retrieve
          |available case reports and their IDs.
          |
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .get
      .in("caseReport" / path[EntityIdOrName]("reportId")
        .description("The case report ID preceded by `~`.") / "download")
      .out(outputCaseReportDownload)

  /**
   * DELETE caseReport/{reportId} produces no body; the Unit output is sent as 204 No Content.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete Case Report")
      .summary("Delete a case report")
      .description(
        """Delete a case report.
          |
          |Use `POST /api/v1/query` with `listCaseReport` to retrieve
          |available case reports and their IDs.
          |
          |Required permission: `manageCaseReport`
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .requirePermission(Permissions.manageCaseReport)
      .delete
      .in("caseReport" / path[EntityIdOrName]("reportId")
        .description("The case report ID preceded by `~`."))
      .out(statusCode(NoContent).description("Success"))

  /**
   * PATCH on the same caseReport/{reportId} path as delete, told apart only by method. It takes a
   * multipart InputUpdateCaseReport together with the path id as a tuple and answers 204 with no
   * body.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateCaseReport), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update Case Report")
      .summary("Replace the content of a case report")
      .description(
        """Replace the content of a case report with a new uploaded file.
          |
          |Use `POST /api/v1/query` with `listCaseReport` to retrieve
          |available case reports and their IDs.
          |
          |Required permission: `manageCaseReport`
          |Required license: Platinum or One
          |""".stripMargin
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.caseReporting))
      .requirePermission(Permissions.manageCaseReport)
      .patch
      .in("caseReport" / path[EntityIdOrName]("reportId")
        .description("The case report ID preceded by `~`."))
      .in(multipartBody[InputUpdateCaseReport])
      .out(statusCode(NoContent).description("Success"))

  // Used for file output (attachment download).
  private lazy val outputCaseReportDownload: EndpointOutput[OutputCaseReportDownload] =
    // On the server an OutputCaseReportDownload is split into stream, content type, length and a
    // disposition string. The fixed Content-Transfer-Encoding header adds no tuple element. The
    // length is sent as Content-Length, so it has to equal the byte count of the stream. The
    // disposition is "attachment; " followed by filenameEncoded, so a filenameEncoded of
    // filename=r.docx is sent as attachment; filename=r.docx.
    EndpointIO
      .StreamBodyWrapper(streamBinaryBody(PekkoStreams)(CodecFormat.OctetStream()))
      .description("Success")
      .and(statusCode(Ok))
      .and(header[String](HeaderNames.ContentType).description("Content type of the report file."))
      .and(header[Long](HeaderNames.ContentLength).description("Size of the report file in bytes."))
      .and(header[String](HeaderNames.ContentDisposition).description("Attachment disposition with the report filename."))
      .and(header(Header("Content-Transfer-Encoding", "binary")).description("Always `binary` for file downloads."))
      .map(OutputCaseReportDownload.tupled)(od => (od.content, od.contentType, od.length, s"attachment; ${od.filenameEncoded}"))

  // Used for HTML view – displays inline in the browser with CSP and Referrer-Policy headers.
  private lazy val outputCaseReportView: EndpointOutput[OutputCaseReportDownload] =
    // Differs from the download output in three ways: the disposition is the fixed string inline,
    // so filenameEncoded is not sent; the CSP also blocks frames and plugin objects; and no
    // Content-Transfer-Encoding header is added. A report stored as text/html is served as
    // text/html; charset=utf-8.
    EndpointIO
      .StreamBodyWrapper(streamBinaryBody(PekkoStreams)(CodecFormat.OctetStream()))
      .description("Success")
      .and(statusCode(Ok))
      .and(header[String](HeaderNames.ContentType).description("Content type of the report file."))
      .and(header[Long](HeaderNames.ContentLength).description("Size of the report file in bytes."))
      .and(header[String](HeaderNames.ContentDisposition).description("Inline disposition — the content displays in the browser."))
      .and(
        header(Header("Content-Security-Policy", "script-src 'none'; frame-src 'none'; object-src 'none'"))
          .description("Prevents script execution to protect against XSS attacks.")
      )
      .and(header(Header("Referrer-Policy", "no-referrer")).description("Prevents the browser from sending the Referer header."))
      // The served content type always declares the UTF-8 charset
      .map(OutputCaseReportDownload.tupled)(od => (od.content, s"${od.contentType}; charset=utf-8", od.length, "inline"))

  /**
   * Only stream and content type travel in the tuple, so rendered previews declare no
   * Content-Length or Content-Disposition header. The CSP here blocks scripts only, unlike
   * outputCaseReportView. The type is left to inference from the final map, which yields an output
   * of OutputRenderCaseReport.
   */
  private lazy val renderOutput =
    EndpointIO
      .StreamBodyWrapper(streamBinaryBody(PekkoStreams)(CodecFormat.OctetStream()))
      .description("Success")
      .and(statusCode(Ok))
      .and(header[String](HeaderNames.ContentType).description("Content type of the rendered output."))
      .and(header(Header("Content-Transfer-Encoding", "binary")).description("Always `binary` for file downloads."))
      .and(header(Header("Content-Security-Policy", "script-src 'none'")).description("Prevents script execution to protect against XSS attacks."))
      .and(header(Header("Referrer-Policy", "no-referrer")).description("Prevents the browser from sending the Referer header."))
      .map(OutputRenderCaseReport.tupled)(o => (o.content, o.contentType))

  /**
   * Attached as the body example of the POST render endpoint. It keeps the documented either-or
   * rule by giving an inline definition and leaving caseReportTemplateId None. The definition
   * holds one alert list widget with five alert fields, a filter for status equal to New and a
   * descending sort on date. A caseId is set, so by the documented behaviour the preview uses that
   * case instead of fake data.
   */
  private lazy val renderExample: InputRenderCaseReport =
    InputRenderCaseReport(
      format = "html",
      definition = Some(
        CaseReportTemplateDefinition(
          widgets = Seq(
            CaseReportWidget.AlertList(
              Some("Linked Alerts"),
              Seq(
                CaseReportWidget.AlertField.Title,
                CaseReportWidget.AlertField.Severity,
                CaseReportWidget.AlertField.Date,
                CaseReportWidget.AlertField.Status,
                CaseReportWidget.AlertField.Tags
              ),
              Some(InputQueryFilter.EqFilter(FieldValue("status", JsString("New")))),
              Seq(InputQuerySort.FieldDirection("date", InputQuerySort.Direction.Desc)),
              Some(20)
            )
          )
        )
      ),
      caseReportTemplateId = None,
      caseId = Some(EntityIdOrName("~59643")),
      maxElements = None
    )
}
