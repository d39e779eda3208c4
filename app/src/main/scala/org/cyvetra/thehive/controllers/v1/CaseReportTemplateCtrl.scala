/*
 * Provides the HTTP actions for case report templates: create, patch, read and delete, attachment
 * handling, and export and import as password-protected .thtp zip archives. Each action is bound
 * to its endpoint through withEndpoint and runs inside a database transaction, which is read-only
 * for reads. Steps are chained as Try values, so the first failure ends the action. Export writes
 * a _meta.json carrying the format version and a caseReportTemplate.json into a temporary zip,
 * then streams it and deletes it. Import reads those same two entries, checks the version against
 * the companion object, validates the definition and creates a new template.
 */
package org.cyvetra.thehive.controllers.v1

import cats.syntax.all._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity, UMapping}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, PublicPropertyListBuilder, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{ActionExecutionContext, BadRequestError, CreateError, EntityIdOrName, EntityIdOrNameQueryParam, NotFoundError, NotSupportedError, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.build.BuildInfo
import org.cyvetra.thehive.controllers.HttpHeaderParameterEncoding
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1._
import org.cyvetra.thehive.models.{Attachment, CaseReportTemplate}
import org.cyvetra.thehive.services.{AttachmentSrv, CaseReportTemplateSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}

import java.nio.file.{Files, Path}
import java.util.Date
import scala.util.{Failure, Success, Try}

class CaseReportTemplateCtrl(
    caseReportTemplateSrv: CaseReportTemplateSrv,
    withEndpoint: CapabilityEndpoint,
    db: Database,
    attachmentSrv: AttachmentSrv,
    val organisationSrv: OrganisationSrv,
    val customFieldSrv: CustomFieldSrv,
    attachmentUtils: AttachmentUtils,
    implicit val httpContextConfig: HttpContextConfig,
    implicit val actionExecutionContext: ActionExecutionContext
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOps {

  override val entityName: String = "caseReportTemplate"

  /**
   * All four exposed properties are marked readonly here. Field changes go through the update
   * action and modelUpdater instead.
   */
  override val publicProperties: PublicProperties = PublicPropertyListBuilder[CaseReportTemplate]
    .property("title", UMapping.string)(_.field.readonly)
    .property("description", UMapping.string)(_.field.readonly)
    .property("definition", UMapping.jsObject)(_.field.readonly)
    .property("version", UMapping.int)(_.field.readonly)
    .build

  override val initialQuery: Query =
    Query.init[CaseReportTemplate](caseReportTemplateSrv)

  /**
   * The range function returns the traversal unchanged. The total count is computed only when
   * extraData contains "total".
   */
  override def pageQuery: ParamQuery[_] = Query.page[OutputParam, Traversal.V[CaseReportTemplate]] {
    case OutputParam(from, to, extraData) =>
      RangeQuery(from, to, extraData.contains("total"))((traversal: Traversal.V[CaseReportTemplate], _: AuthContext) => traversal)
  }
  override val outputQuery: Query = Query.output[CaseReportTemplate with Entity]

  /**
   * A lookup by id or name is narrowed with visible for the caller's auth context, the same filter
   * the get action applies.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[CaseReportTemplate]](
    "getCaseReportTemplate",
    (idOrNameParam, graph, authContext) => caseReportTemplateSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  /**
   * Lets a query chain step from template vertices to their attachment vertices.
   */
  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query[Traversal.V[CaseReportTemplate], Traversal.V[Attachment]](
      "attachments",
      (caseReportTemplateSteps, _) => caseReportTemplateSteps.attachments
    )
  )

  /**
   * Declared lazy because the listed actions are vals defined further down the class body. A
   * strict val here would read them before they are initialised and hold nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(
    getInfo,
    create,
    update,
    get,
    delete,
    createAttachment,
    deleteAttachment,
    downloadAttachment,
    getAttachment,
    exportFile,
    importFile
  )

  val create: AuthCallableAction[InputCreateCaseReportTemplate, OutputCaseReportTemplate] =
    withEndpoint(CaseReportTemplateEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val input: InputCreateCaseReportTemplate = request.body
        for {
          // The template is created only if input.isValid succeeds. A Failure there short-circuits
          // the for-comprehension.
          _       <- input.isValid
          created <- caseReportTemplateSrv.create(input.toReportTemplate)
        } yield created.toOutput
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateCaseReportTemplate), Unit] =
    withEndpoint(CaseReportTemplateEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (id, caseReportTemplateUpdate): (EntityIdOrName, InputUpdateCaseReportTemplate) = request.body
        // modelUpdater, defined at the end of the class, turns the patch into updaters for title,
        // description, definition and version. It is read at request time, after construction has
        // finished.
        val propertyUpdaters = modelUpdater.fromPatch(caseReportTemplateUpdate)
        // The traversal passed to update is first narrowed with can(manageCaseReportTemplate). The
        // update result is then discarded, so the action answers with Unit.
        caseReportTemplateSrv
          .update(
            caseReportTemplateSrv
              .get(id)
              .can(Permissions.manageCaseReportTemplate),
            propertyUpdaters
          )
          .map(_ => ())
      }

  val get: AuthCallableAction[EntityIdOrName, OutputCaseReportTemplate] =
    withEndpoint(CaseReportTemplateEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // getOrFail turns an empty traversal, whether the template is missing or not visible, into
        // a failure labelled "CaseReportTemplate".
        caseReportTemplateSrv
          .get(request.body)
          .visible
          .getOrFail("CaseReportTemplate")
          .map(reportTemplate => reportTemplate.toOutput)
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(CaseReportTemplateEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // Deletion uses the same manageCaseReportTemplate filter as update, and the template must
        // be found before delete is called.
        caseReportTemplateSrv
          .get(request.body)
          .can(Permissions.manageCaseReportTemplate)
          .getOrFail("CaseReportTemplate")
          .flatMap(reportTemplate => caseReportTemplateSrv.delete(reportTemplate).map(_ => ()))
      }

  val createAttachment: AuthCallableAction[(EntityIdOrName, InputAttachmentsFile), OutputAttachments] =
    withEndpoint(AttachmentEndpoints.createInCaseReportTemplate)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseReportTemplateId, input): (EntityIdOrName, InputAttachmentsFile) = request.body
        // Every uploaded part is converted to a file before the template is looked up.
        val files                                                                 = input.attachments.map(_.toFFile)
        for {
          caseReportTemplate <- caseReportTemplateSrv
            .get(caseReportTemplateId)
            .can(Permissions.manageCaseReportTemplate)
            .getOrFail("CaseReportTemplate")
          // toTry applies createAttachment to each file and gathers the results into one Try.
          // canRename defaults to false when the request omits it.
          attachments <- files.toTry(caseReportTemplateSrv.createAttachment(caseReportTemplate, _, input.canRename.getOrElse(false)))
        } yield OutputAttachments(attachments.map(_.toOutput))
      }

  val deleteAttachment: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    withEndpoint(AttachmentEndpoints.deleteInCaseReportTemplate)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseReportTemplateId, attachmentId): (EntityIdOrName, EntityIdOrName) = request.body
        for {
          caseReportTemplate <- caseReportTemplateSrv
            .get(caseReportTemplateId)
            .can(Permissions.manageCaseReportTemplate)
            .getOrFail("CaseReportTemplate")
          // The attachment is searched only among this template's attachments, so an id belonging
          // to another template fails with "Attachment".
          attachment <- caseReportTemplateSrv
            .get(caseReportTemplate)
            .attachments
            .get(attachmentId)
            .getOrFail("Attachment")
          _ <- caseReportTemplateSrv.deleteAttachment(attachment)
        } yield ()
      }

  /**
   * Unlike getAttachment, this builds a download response through
   * attachmentUtils.toOutputDownload.
   */
  private val downloadAttachment: AuthCallableAction[(EntityIdOrName, EntityIdOrName), OutputAttachmentDownload] =
    withEndpoint(AttachmentEndpoints.downloadInCaseReportTemplate)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (caseReportTemplateId, attachmentId): (EntityIdOrName, EntityIdOrName) = request.body
        for {
          caseReportTemplate <- caseReportTemplateSrv
            .get(caseReportTemplateId)
            .visible
            .getOrFail("CaseReportTemplate")
          attachment <- caseReportTemplateSrv.get(caseReportTemplate).attachments.get(attachmentId).getOrFail("Attachment")
          // Even when the attachment vertex is linked, the action fails with NotFoundError naming
          // the requested id unless attachmentSrv.exists returns true.
          _          <- if (attachmentSrv.exists(attachment)) Success(()) else Failure(NotFoundError(s"Attachment $attachmentId not found"))
        } yield attachmentUtils.toOutputDownload(attachment)
      }

  val getAttachment: AuthCallableAction[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    withEndpoint(AttachmentEndpoints.getInCaseReportTemplate)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // The optional ETag from the request is passed on to toOutputContent along with the
        // attachment.
        val (caseReportTemplateId, attachmentId, eTagOpt): (EntityIdOrName, EntityIdOrName, Option[String]) = request.body
        for {
          caseReportTemplate <- caseReportTemplateSrv
            .get(caseReportTemplateId)
            .visible
            .getOrFail("CaseReportTemplate")
          attachment <- caseReportTemplateSrv.get(caseReportTemplate).attachments.get(attachmentId).getOrFail("Attachment")
          _          <- if (attachmentSrv.exists(attachment)) Success(()) else Failure(NotFoundError(s"Attachment $attachmentId not found"))
        } yield attachmentUtils.toOutputContent(attachment, eTagOpt)
      }

  /**
   * Needs authentication only, opens no transaction and always returns an empty
   * OutputCaseReportTemplateObjects.
   */
  private val getInfo: AuthCallableAction[Unit, OutputCaseReportTemplateObjects] =
    withEndpoint(CaseReportTemplateEndpoints.info).auth { _ =>
      Success(OutputCaseReportTemplateObjects())
    }

  val exportFile: AuthCallableAction[EntityIdOrName, OutputAttachmentDownload] =
    withEndpoint(CaseReportTemplateEndpoints.exportCaseReportTemplate)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val reportTemplateId: EntityIdOrName = request.body
        exportCaseReportTemplate(reportTemplateId)
          .map {
            case (zipPath, filename) =>
              // The size is read before the stream is built, while the temporary file is known to
              // exist.
              val filesize = Files.size(zipPath)
              // the temporary zip file is removed once the stream has completed
              val fileStream =
                // onComplete fires whether the stream succeeds or fails, and deleteIfExists does
                // not throw if the file is already gone.
                org.apache.pekko.stream.scaladsl.FileIO.fromPath(zipPath).mapMaterializedValue(_.onComplete(_ => Files.deleteIfExists(zipPath)))
              // The download name is encoded as a filename header parameter, so titles with
              // special characters survive in the response header.
              val filenameEncoded = HttpHeaderParameterEncoding.encode("filename", filename)
              OutputAttachmentDownload(fileStream, play.api.http.ContentTypes.BINARY, filesize, filenameEncoded)
          }
      }

  /**
   * Returns the temporary zip path together with the name offered for download. It fails if the
   * template is missing or not visible.
   */
  private def exportCaseReportTemplate(
      templateId: EntityIdOrName
  )(implicit graph: Graph, authContext: AuthContext): Try[(Path, String)] =
    for {
      template <- caseReportTemplateSrv
        .get(templateId)
        .visible
        .getOrFail("CaseReportTemplate")
      zipPath <- exportAsZip(
        CaseReportTemplateCtrl.reportPassword,
        ExportCaseReportTemplate(
          template.title,
          template.description,
          template.definition
        )
      )
      // A non-empty title is passed through slugify and given the .thtp suffix. An empty title
      // falls back to case-report-template-<id>.thtp.
      filename = if (template.title.isEmpty) s"case-report-template-${template._id}.thtp" else s"${org.cyvetra.scalligraph.utils.SanitizerUtils.slugify(template.title)}.thtp"
    } yield (zipPath, filename)

  private[v1] def exportAsZip(password: String, caseReportTemplate: ExportCaseReportTemplate): Try[Path] =
    // The archive is encrypted with the shared reportPassword. _meta.json is written first,
    // holding currentVersion, the current date and the build version, followed by the template
    // JSON. The path is returned only after both entries are added, and any failing step yields a
    // Failure.
    ZipUtils.createZipFile("export-case-report-template", ".thtp", password).flatMap { zipFile =>
      ZipUtils
        .addFileToZip(zipFile, Meta(CaseReportTemplateCtrl.currentVersion, new Date(), Some(BuildInfo.version)), "_meta.json")
        .flatMap { _ =>
          ZipUtils
            .addFileToZip(zipFile, caseReportTemplate, "caseReportTemplate.json")
            .map(_ => zipFile.getFile.toPath)
        }
    }

  val importFile: AuthCallableAction[ImportCaseReportTemplate, OutputCaseReportTemplate] =
    withEndpoint(CaseReportTemplateEndpoints.importCaseReportTemplateFromFile)
      .authTransaction(db) { implicit request => implicit graph =>
        // The checks run in order, and the first one that fails supplies the BadRequestError: no
        // file, a name not ending in .thtp, then an empty body.
        request.body.file
          .liftTo[Try](BadRequestError("No file provided to import case report template"))
          .ensure(BadRequestError("Provided file is not a .thtp case report template"))(part => part.fileName.exists(_.endsWith(".thtp")))
          .ensure(BadRequestError("Provided file is empty"))(part => part.body.length > 0)
          .flatMap { part =>
            // withZipFile wraps the inner Try in another Try, which is why .flatten follows the
            // block.
            ZipUtils.withZipFile(part.toFFile.filepath.toFile, CaseReportTemplateCtrl.reportPassword) { zipFile =>
              // The version is checked before the template entry is read. For example, a meta
              // version of 2 gives NotSupportedError listing "[1]".
              ZipUtils
                .readFromZip[Meta](zipFile, "_meta.json")
                .ensureOr(m =>
                  NotSupportedError(
                    s"Unsupported version of case report template. Got ${m.version}, supported: ${CaseReportTemplateCtrl.supportedVersions.mkString("[", ",", "]")}"
                  )
                )(m => CaseReportTemplateCtrl.isVersionSupported(m.version))
                .flatMap { meta =>
                  ZipUtils
                    .readFromZip[ExportCaseReportTemplate](zipFile, "caseReportTemplate.json")
                    .map(template => (meta, template, request.body.title.map(_.value).getOrElse(template.title)))
                    .ensureOr {
                      case (_, template, _) =>
                        CreateError(s"Cannot import case report template, invalid: ${template.definition.validationErrors.headOption.getOrElse("Unknown error")}")
                    } {
                      case (_, template, _) => template.definition.validationErrors.isEmpty
                    }
                }
            }.flatten
          }
          .map {
            // The group defaults to "default", and the description comes from the request or else
            // from the archive. The stored version is the archive's meta version, not
            // currentVersion.
            case (meta, template, title) =>
              CaseReportTemplate(
                title,
                request.body.group.map(_.value).getOrElse("default"),
                request.body.description.map(_.value).getOrElse(template.description),
                template.definition,
                meta.version
              )
          }
          .flatMap(caseReportTemplateSrv.create(_))
          .map(_.toOutput)
      }

  /**
   * Each withUpdateField pairs a model field with the matching optional field of the update input,
   * for title, description, definition and version.
   */
  private val modelUpdater: ModelUpdater[CaseReportTemplate, InputUpdateCaseReportTemplate] =
    ModelUpdaterBuilder[CaseReportTemplate, InputUpdateCaseReportTemplate]()
      .withUpdateField(_.title, _.title)
      .withUpdateField(_.description, _.description)
      .withUpdateField(_.definition, _.definition)
      .withUpdateField(_.version, _.version)
      .build
}

/**
 * reportPassword is used both to write and to open archives, so an archive encrypted with any
 * other password cannot be imported. currentVersion is written on export, and supportedVersions
 * governs import.
 */
object CaseReportTemplateCtrl {
  val reportPassword: String              = "examplecorp-case-report-template"
  val currentVersion: Int                 = 1
  val supportedVersions: Set[Int]         = Set(1)
  /**
   * Private to the companion object, but the class can still call it because companions share
   * private access.
   */
  private val isVersionSupported: Int => Boolean = supportedVersions.contains
}
