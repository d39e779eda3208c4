/*
 * Serves the HTTP actions for case reports and registers their query support: paging, lookup by id
 * or name, and traversal from a case to its visible reports. Previews and generation share one
 * path: pick a renderer by format, gather data from a case or build preview data from a
 * definition, then render. Generate, upload, delete and update run inside a write transaction, and
 * download runs in a read-only one. View looks the report up in a read-only transaction and then
 * sanitizes HTML content asynchronously.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.FileIO
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity, UMapping}
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal._
import org.cyvetra.scalligraph.{ActionExecutionContext, BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.controllers.{HtmlSanitizer, HttpHeaderParameterEncoding, TapirUtils}
import org.cyvetra.thehive.dto.{Permissions, v1 => dto}
import org.cyvetra.thehive.endpoints.v1.CaseReportEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.reports.{CaseReportDataSrv, CaseReportRenderer, CaseReportRenderers}
import org.cyvetra.thehive.utils.BackgroundExecutionContext

import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class CaseReportCtrl(
    db: Database,
    caseReportSrv: CaseReportSrv,
    caseReportTemplateSrv: CaseReportTemplateSrv,
    caseReportRenderers: CaseReportRenderers,
    caseReportDataSrv: => CaseReportDataSrv, // by-name: resolved on each use
    withEndpoint: CapabilityEndpoint,
    caseSrv: CaseSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    backgroundExecutionContext: BackgroundExecutionContext,
    implicit val actionExecutionContext: ActionExecutionContext,
    mat: Materializer,
    implicit val httpContextConfig: HttpContextConfig
) extends BaseCtrl
    with TheHiveOps
    with QueryableCtrl {

  override val entityName: String = "caseReport"
  /**
   * The three report attributes are marked readonly, so queries can read them but cannot write
   * them through these properties.
   */
  override val publicProperties: PublicProperties = PublicPropertyListBuilder[CaseReport]
    .property("contentType", UMapping.string)(_.field.readonly)
    .property("size", UMapping.long)(_.field.readonly)
    .property("filename", UMapping.string)(_.field.readonly)
    .build
  override val initialQuery: Query = Query.init(caseReportSrv)
  /**
   * Pages return the traversal unchanged between from and to, and the total is counted only when
   * extraData contains "total".
   */
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[CaseReport]] {
      case OutputParam(from, to, extraData) =>
        RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal)
    }
  override val outputQuery: Query = Query.output[CaseReport with Entity]
  /**
   * Resolves a report by id or name and keeps it only if it is visible to the caller's auth
   * context.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[CaseReport]](
    "getCaseReport",
    (idOrNameParam, graph, authContext) => caseReportSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  /**
   * Lets a query step from a case traversal to that case's reports, filtered by visibility.
   */
  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query[Traversal.V[Case], Traversal.V[CaseReport]]("caseReports", (caseSteps, authContext) => caseSteps.caseReports.visible(authContext))
  )

  /**
   * Lazy because the action vals are defined further down; a strict val here would be initialized
   * first and capture their still-null values.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(
    listFormats,
    render,
    renderGet,
    generate,
    upload,
    download,
    view,
    delete,
    update
  )

  /**
   * Both render endpoints delegate to renderCaseReport and differ only in their endpoint
   * definition.
   */
  val render: AuthCallableAction[dto.InputRenderCaseReport, dto.OutputRenderCaseReport] =
    withEndpoint.apply(CaseReportEndpoints.render).auth(implicit request => renderCaseReport(request.body))

  val renderGet: AuthCallableAction[dto.InputRenderCaseReport, dto.OutputRenderCaseReport] =
    withEndpoint.apply(CaseReportEndpoints.renderGet).auth(implicit request => renderCaseReport(request.body))

  /**
   * Steps run in order and the first Failure stops the chain. It checks the template is visible,
   * checks the case is visible and manageCaseReport is held on it, resolves the renderer, then
   * fetches data with no element limit (None).
   */
  val generate: AuthCallableAction[(EntityIdOrName, dto.InputGenerateCaseReport), dto.OutputCaseReport] =
    withEndpoint.apply(CaseReportEndpoints.generate).authTransaction(db) { implicit request => implicit graph =>
      val (caseId, input) = request.body
      for {
        template   <- caseReportTemplateSrv.get(input.caseReportTemplateId).visible.getOrFail("CaseReportTemplate")
        caze       <- caseSrv.get(caseId).visible.can(Permissions.manageCaseReport).getOrFail("Case")
        renderer   <- caseReportRenderers.getRendererTry(input.format)
        data       <- Try(caseReportDataSrv.fetchData(caze, template.definition, None))
        // Unlike previews, which pass sanitize = true, the stored output is rendered with sanitize
        // = false.
        output     <- Try(renderer.render(data, sanitize = false))
        filename   = generateFileName(caze, template, renderer)
        caseReport <- caseReportSrv.create(CaseReport(filename, renderer.contentType), caze, output)
      } yield caseReport.toOutput
    }

  val upload: AuthCallableAction[(EntityIdOrName, dto.InputUploadCaseReport), dto.OutputCaseReport] =
    withEndpoint
      .apply(CaseReportEndpoints.upload)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input) = request.body
        // Turns the uploaded multipart part into a file with a path, name and content type.
        val file            = TapirUtils.PartOps(input.file).toFFile
        // The source streams the temporary file. When its materialized read future completes,
        // whether it succeeds or fails, the file is deleted on the background execution context.
        val source = FileIO
          .fromPath(file.filepath)
          .mapMaterializedValue { r =>
            r.andThen { case _ => Files.deleteIfExists(file.filepath) }(backgroundExecutionContext)
          }
        for {
          caze <- caseSrv.get(caseId).visible.can(Permissions.manageCaseReport).getOrFail("Case")
          report <- caseReportSrv.create(
            CaseReport(file.filename, file.contentType),
            caze,
            source
          )
        } yield report.toOutput
      }

  val download: AuthCallableAction[EntityIdOrName, dto.OutputCaseReportDownload] =
    withEndpoint.apply(CaseReportEndpoints.download).authRoTransaction(db) { implicit request => implicit graph =>
      val reportId = request.body
      // The filename is encoded as a header parameter, so names with special characters survive in
      // the download headers.
      caseReportSrv.get(reportId).visible.getOrFail("CaseReport").map { caseReport =>
        val content = caseReportSrv.getContent(caseReport)
        dto.OutputCaseReportDownload(
          content,
          caseReport.contentType,
          caseReport.size,
          HttpHeaderParameterEncoding.encode("filename", caseReport.filename)
        )
      }
    }

  /**
   * Uses asyncAuth rather than a transaction wrapper. The lookup runs in a Future on the action
   * execution context, and its Try is flattened into that Future. HTML content is sanitized, which
   * yields a new size; other types keep the stored size. No filename is sent.
   */
  val view: AuthAction[EntityIdOrName, dto.OutputCaseReportDownload] = withEndpoint.apply(CaseReportEndpoints.view).asyncAuth { implicit request =>
    val reportId = request.body
    for {
      caseReport <- Future(db.roTransaction(implicit graph => caseReportSrv.get(reportId).visible.getOrFail("CaseReport")))(
        actionExecutionContext
      ).flatMap(Future.fromTry)
      rawContent = caseReportSrv.getContent(caseReport)
      (content, size) <-
        if (isHtml(caseReport.contentType)) HtmlSanitizer.sanitizeInputSource(rawContent)(mat, actionExecutionContext)
        else Future.successful((rawContent, caseReport.size))
    } yield dto.OutputCaseReportDownload(content, caseReport.contentType, size, "")
  }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint.apply(CaseReportEndpoints.delete).authTransaction(db) { implicit request => implicit graph =>
      val reportId = request.body
      for {
        // Requires the manageCaseReport permission on the report before it is deleted.
        caseReport <- caseReportSrv.get(reportId).can(Permissions.manageCaseReport).getOrFail("CaseReport")
        _          <- caseReportSrv.delete(caseReport)
      } yield ()
    }

  val update: AuthCallableAction[(EntityIdOrName, dto.InputUpdateCaseReport), Unit] = withEndpoint
    .apply(CaseReportEndpoints.update)
    .authTransaction(db) { implicit request => implicit graph =>
      val (reportId, input) = request.body
      for {
        caseReport <- caseReportSrv.get(reportId).can(Permissions.manageCaseReport).getOrFail("CaseReport")
        // Replaces the report's content with the uploaded file through patch, after the same
        // permission check as delete.
        _          <- caseReportSrv.patch(caseReport, TapirUtils.PartOps(input.file).toFFile)
      } yield ()
    }

  val listFormats: AuthCallableAction[Unit, dto.OutputCaseReportFormats] =
    withEndpoint.apply(CaseReportEndpoints.listFormats).auth { _ =>
      // Format names are sorted so the listing order does not depend on map iteration order.
      Success(dto.OutputCaseReportFormats(caseReportRenderers.renderersByFormat.keys.toSeq.sorted))
    }

  /**
   * Lowercases first and matches by prefix, so a content type with extra parameters, such as a
   * charset suffix, still matches a listed HTML type.
   */
  private def isHtml(contentType: String): Boolean =
    HtmlSanitizer.htmlContentTypes.exists(contentType.toLowerCase.startsWith)

  /**
   * An inline definition takes precedence over caseReportTemplateId. If neither is given,
   * fetchDefinition fails with BadRequestError.
   */
  private def renderCaseReport(input: dto.InputRenderCaseReport)(implicit authContext: AuthContext): Try[dto.OutputRenderCaseReport] = {
    // the definition comes either inline or from a stored template
    def fetchDefinition(implicit graph: Graph): Try[dto.CaseReportTemplateDefinition] =
      (input.definition, input.caseReportTemplateId) match {
        case (Some(d), _) => Success(d)
        case (None, Some(templateId)) =>
          caseReportTemplateSrv.get(templateId).visible.getOrFail("CaseReportTemplate").map(_.definition)
        case _ =>
          Failure(BadRequestError("Either provide `definition` or `caseReportTemplateId`"))
      }

    for {
      renderer <- caseReportRenderers.getRendererTry(input.format)
      // With a caseId, the definition and the visible case are loaded in a read-only transaction,
      // and maxElements limits the data. Without a case, an inline definition builds preview data
      // with no transaction. If neither is given, the template is looked up in a transaction, and
      // this fails as a bad request when there is no template id.
      data <- (input.caseId, input.definition) match {
        case (Some(caseId), _) =>
          db.roTransaction { implicit graph =>
            for {
              definition <- fetchDefinition
              `case`     <- caseSrv.get(caseId).visible.getOrFail("Case")
              data       <- Try(caseReportDataSrv.fetchData(`case`, definition, input.maxElements.map(_.value)))
            } yield data
          }
        case (None, Some(definition)) => Success(caseReportDataSrv.makePreviewData(definition))
        case (None, None) =>
          db.roTransaction { implicit graph =>
            fetchDefinition.map(definition => caseReportDataSrv.makePreviewData(definition))
          }
      }
      // Rendering errors thrown by the renderer are captured as a Failure instead of escaping the
      // action.
      output <- Try(renderer.render(data, sanitize = true))
    } yield dto.OutputRenderCaseReport(output, renderer.contentType)
  }

  /**
   * For case number 42, template title "Summary" and a renderer with extension pdf, this yields
   * "Case#42 Summary " followed by today's date as yyyy-MM-dd and ".pdf". A new SimpleDateFormat
   * is created per call because instances are not thread-safe, and it formats in the JVM's default
   * time zone.
   */
  private def generateFileName(`case`: Case with Entity, template: CaseReportTemplate, renderer: CaseReportRenderer): String = {
    val now       = new Date
    val formatter = new SimpleDateFormat("yyyy-MM-dd")
    s"Case#${`case`.number} ${template.title} ${formatter.format(now)}.${renderer.fileExtension}"
  }
}
