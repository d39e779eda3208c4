/*
 * Exposes HTTP actions that add files to alerts, cases, the current organisation or the current
 * user's temporary area, and that read, download, update or delete them. Each action runs inside a
 * transaction opened by authTransaction or authRoTransaction. It unpacks the request tuple,
 * resolves the parent entity with a permission or visibility check, and hands the work to the
 * matching service. Most reads go through getAttachment, which combines a visibility-filtered
 * lookup with an attachmentSrv.exists check before AttachmentUtils renders content or a download.
 * An observable download can instead be packed into a password-protected zip in a temporary file.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.{CompressionLevel, EncryptionMethod}
import org.cyvetra.scalligraph.auth.{AuthContext, Permission}
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, ModelUpdater, ModelUpdaterBuilder}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{ActionExecutionContext, AuthorizationError, BadRequestError, EntityIdOrName, NotFoundError, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.HttpHeaderParameterEncoding
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputAttachmentsFile, InputUpdateAttachment, OutputAttachmentContent, OutputAttachmentDownload, OutputAttachments}
import org.cyvetra.thehive.endpoints.v1.AttachmentEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._

import java.io.InputStream
import java.nio.file.{Files, Path}
import scala.util.{Failure, Success, Try}

/**
 * organisationSrv and customFieldSrv are declared as overrides because the mixed-in traits expect
 * those members. httpContextConfig and actionExecutionContext are implicit, so they are in scope
 * for the endpoint builders used below.
 */
class AttachmentCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    attachmentSrv: AttachmentSrv,
    caseSrv: CaseSrv,
    alertSrv: AlertSrv,
    observableSrv: ObservableSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    userSrv: UserSrv,
    attachmentUtils: AttachmentUtils,
    zipUtils: ZipUtils,
    implicit val httpContextConfig: HttpContextConfig,
    implicit val actionExecutionContext: ActionExecutionContext
) extends BaseCtrl
    with TheHiveOps
    with AttachmentRenderer
    with WithEntityProperties {

  /**
   * This is lazy because it refers to action vals defined further down. A strict val would read
   * them before their initialisers run, since class vals are initialised in declaration order, and
   * would capture nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(
    createInAlert,
    getInAlert,
    deleteInAlert,
    downloadInAlert,
    createInCase,
    deleteInCase,
    downloadInCase,
    getInCase,
    downloadInLog,
    getInLog,
    getInObservable,
    downloadInObservable,
    createInOrganisation,
    deleteInOrganisation,
    updateInCase,
    downloadInOrganisation,
    getInOrganisation,
    createTemporary
  )

  /**
   * Names the entity kind that these controller queries work on, and publicProperties takes the
   * attachment properties from the shared Properties instance.
   */
  override val entityName: String                 = "attachment"
  override val publicProperties: PublicProperties = properties.attachment

  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query.page[OutputParam, Traversal.V[Attachment]] {
      case OutputParam(from, to, extraData) =>
        // The "total" key only tells RangeQuery to compute a total count. It is removed before the
        // remaining keys reach the stats renderer, so extraData Set("total", "x") enables counting
        // and the renderer receives Set("x").
        RangeQuery(from, to, extraData.contains("total"))((traversal, authContext) =>
          traversal.attachmentWithCustomRenderer(attachmentStatsRenderer(extraData - "total")(authContext))
        )
    },
    Query.output[Attachment with Entity]
  )

  val createInAlert: AuthCallableAction[(EntityIdOrName, InputAttachmentsFile), OutputAttachments] =
    // The caller must hold updateAlert on the alert. Each uploaded file becomes an alert
    // attachment, and the per-file results are combined into one Try. canRename defaults to false
    // when the input omits it.
    withEndpoint(AttachmentEndpoints.createInAlert)
      .authTransaction(db) { implicit request => implicit graph =>
        val (alertId, input) = request.body
        val files            = input.attachments.map(_.toFFile)
        alertSrv
          .get(alertId)
          .can(Permissions.updateAlert)
          .getOrFail("Alert")
          .flatMap { alert =>
            files
              .toTry(file => alertSrv.createAlertAttachment(alert, file, input.canRename.getOrElse(false)))
              .map(attachments => OutputAttachments(attachments.map(_.toOutput)))
          }
      }

  val getInAlert: AuthCallableAction[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    // The alert id from the path is ignored. Access depends only on getAttachment's visibility and
    // existence checks on the attachment itself, and the optional ETag is passed on to the content
    // renderer.
    withEndpoint(AttachmentEndpoints.getInAlert)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (_, attachmentId, eTagOpt) = request.body
        getAttachmentContent(attachmentId, eTagOpt)
      }

  val downloadInAlert: AuthCallableAction[(EntityIdOrName, EntityIdOrName), OutputAttachmentDownload] =
    // As with getInAlert, only the attachment id is used. The alert in the path is not checked.
    withEndpoint(AttachmentEndpoints.downloadInAlert)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (_, attachmentId) = request.body
        getAttachmentDownload(attachmentId)
      }

  val deleteInAlert: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    withEndpoint(AttachmentEndpoints.deleteInAlert)
      .authTransaction(db) { implicit request => implicit graph =>
        val (alertId, attachmentId) = request.body
        // The ascription widens the permission to Permission, so Some(...) matches the
        // Option[Permission] parameter of getAlertAttachment.
        getAlertAttachment(alertId, attachmentId, Some(Permissions.updateAlert: Permission)).flatMap {
          // Deletion goes through the alert service with both the alert and the attachment, so the
          // link is removed in the alert's context.
          case (alert, attachment) => alertSrv.deleteAlertAttachment(alert, attachment)
        }
      }

  /**
   * Resolves the alert with canOrVisible using maybePermission, then looks up the attachment only
   * among that alert's attachments. An id attached elsewhere therefore fails with a not-found
   * error.
   */
  private def getAlertAttachment(alertId: EntityIdOrName, attachmentId: EntityIdOrName, maybePermission: Option[Permission])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[(Alert with Entity, Attachment with Entity)] =
    for {
      alert      <- alertSrv.get(alertId).canOrVisible(maybePermission).getOrFail("Alert")
      attachment <- alertSrv.get(alert).attachments.get(attachmentId).getOrFail("Attachment")
      // An attachment that is linked but reported absent by attachmentSrv.exists is turned into a
      // NotFoundError that names the requested id.
      _          <- if (attachmentSrv.exists(attachment)) Success(()) else Failure(NotFoundError(s"Attachment $attachmentId not found"))
    } yield (alert, attachment)

  val createInCase: AuthCallableAction[(EntityIdOrName, InputAttachmentsFile), OutputAttachments] =
    // Requires updateCase on the target case. Otherwise it works like createInAlert, with case
    // attachments and the same canRename default.
    withEndpoint(AttachmentEndpoints.createInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input) = request.body
        val files           = input.attachments.map(_.toFFile)
        caseSrv
          .get(caseId)
          .can(Permissions.updateCase)
          .getOrFail("Case")
          .flatMap { caze =>
            files
              .toTry(file => caseSrv.createCaseAttachment(caze, file, input.canRename.getOrElse(false)))
              .map(attachments => OutputAttachments(attachments.map(_.toOutput)))
          }
      }

  val deleteInCase: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    // Requires updateCase, and the attachment must belong to that case. Unlike alert deletion,
    // there is no attachmentSrv.exists check before deleting.
    withEndpoint(AttachmentEndpoints.deleteInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, attachmentId) = request.body
        for {
          caze       <- caseSrv.get(caseId).can(Permissions.updateCase).getOrFail("Case")
          attachment <- caseSrv.get(caze).attachments.get(attachmentId).getOrFail("Attachment")
          _          <- caseSrv.deleteCaseAttachment(caze, attachment)
        } yield ()
      }

  val downloadInCase: AuthCallableAction[(EntityIdOrName, EntityIdOrName), OutputAttachmentDownload] =
    // The case id is ignored. The download depends only on the attachment's visibility and
    // existence.
    withEndpoint(AttachmentEndpoints.downloadInCase)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (_, attachmentId) = request.body
        getAttachmentDownload(attachmentId)
      }

  val getInCase: AuthCallableAction[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    withEndpoint(AttachmentEndpoints.getInCase)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (_, attachmentId, eTagOpt) = request.body
        getAttachmentContent(attachmentId, eTagOpt)
      }

  val downloadInLog: AuthCallableAction[(EntityIdOrName, EntityIdOrName), OutputAttachmentDownload] =
    // Log downloads and reads work the same way. The first id in the path is not used.
    withEndpoint(AttachmentEndpoints.downloadInLog)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (_, attachmentId) = request.body
        getAttachmentDownload(attachmentId)
      }

  val getInLog: AuthCallableAction[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    withEndpoint(AttachmentEndpoints.getInLog)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (_, attachmentId, eTagOpt) = request.body
        getAttachmentContent(attachmentId, eTagOpt)
      }

  val createInOrganisation: AuthCallableAction[InputAttachmentsFile, OutputAttachments] =
    // Attachments go to the caller's current organisation, and no extra permission check is made
    // here beyond the authenticated transaction.
    withEndpoint(AttachmentEndpoints.createInOrganisation)
      .authTransaction(db) { implicit request => implicit graph =>
        val input = request.body
        val files = input.attachments.map(_.toFFile)
        organisationSrv
          .current
          .getOrFail("Organisation")
          .flatMap { organisation =>
            files
              .toTry(file => organisationSrv.createAttachment(organisation, file, input.canRename.getOrElse(false)))
              .map(attachments => OutputAttachments(attachments.map(_.toOutput)))
          }
      }

  val updateInCase: AuthCallableAction[(EntityIdOrName, EntityIdOrName, InputUpdateAttachment), Unit] =
    // The case must grant updateCase, and the attachment must be linked to it.
    withEndpoint(AttachmentEndpoints.updateInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, attachmentId, patch) = request.body
        for {
          caze       <- caseSrv.get(caseId).can(Permissions.updateCase).getOrFail(s"Case $caseId")
          attachment <- caseSrv.get(caze).attachments.get(attachmentId).getOrFail(s"Attachment $attachmentId")
          _ <-
            if (!caze.isExternal && patch.external.contains(true))
              Failure(BadRequestError("Cannot change attachment visibility, case visibility is not compatible"))
            else Success(())
          // The updaters depend on the parent case, because the external flag is turned into that
          // case's access values by modelUpdater.
          updaters = modelUpdater(caze).fromPatch(patch)
          _ <- caseSrv.updateCaseAttachment(caze, attachment, updaters)
        } yield ()
      }

  val deleteInOrganisation: AuthCallableAction[EntityIdOrName, Unit] =
    // Only attachments of the current organisation are searched, so an id from another
    // organisation fails with not-found.
    withEndpoint(AttachmentEndpoints.deleteInOrganisation)
      .authTransaction(db) { implicit request => implicit graph =>
        val attachmentId = request.body
        for {
          attachment <- organisationSrv.current.attachments.get(attachmentId).getOrFail("Attachment")
          _          <- organisationSrv.deleteAttachment(attachment)
        } yield ()
      }

  val getInObservable: AuthCallableAction[(EntityIdOrName, EntityIdOrName, Option[String]), OutputAttachmentContent] =
    // Visibility is checked on the observable, not on the attachment. The attachment must be
    // linked to that observable and pass attachmentSrv.exists before it is rendered with the
    // optional ETag.
    withEndpoint(AttachmentEndpoints.getInObservable)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (observableId, attachmentId, eTagOpt) = request.body
        for {
          observable <- observableSrv.get(observableId).visible.getOrFail("Observable")
          attachment <- observableSrv.get(observable).attachments.get(attachmentId).getOrFail("Attachment")
          _          <- if (attachmentSrv.exists(attachment)) Success(()) else Failure(NotFoundError(s"Attachment $attachmentId not found"))
        } yield attachmentUtils.toOutputContent(attachment, eTagOpt)
      }

  val downloadInObservable: AuthCallableAction[(EntityIdOrName, EntityIdOrName, Boolean), OutputAttachmentDownload] =
    // Uses the same observable and link checks as getInObservable. asZip picks between the plain
    // download and an encrypted zip.
    withEndpoint(AttachmentEndpoints.downloadInObservable)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (observableId, attachmentId, asZip) = request.body
        for {
          observable <- observableSrv.get(observableId).visible.getOrFail("Observable")
          attachment <- observableSrv.get(observable).attachments.get(attachmentId).getOrFail("Attachment")
          _          <- if (attachmentSrv.exists(attachment)) Success(()) else Failure(NotFoundError(s"Attachment $attachmentId not found"))
        } yield
          if (asZip) {
            val (zipSource, filename, length) = createZipFile(attachment)
            // The zip is sent as application/zip. Its length comes from the finished archive on
            // disk, and ".zip" is appended to the sanitised name before it is encoded as a header
            // filename parameter.
            OutputAttachmentDownload(zipSource, "application/zip", length, HttpHeaderParameterEncoding.encode("filename", s"$filename.zip"))
          } else attachmentUtils.toOutputDownload(attachment)
      }

  val downloadInOrganisation: AuthCallableAction[EntityIdOrName, OutputAttachmentDownload] =
    // Looks up the attachment by id through the visibility-checked getAttachment. The organisation
    // link is not checked here.
    withEndpoint(AttachmentEndpoints.downloadInOrganisation)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val attachmentId = request.body
        getAttachmentDownload(attachmentId)
      }

  val getInOrganisation: AuthCallableAction[(EntityIdOrName, Option[String]), OutputAttachmentContent] =
    withEndpoint(AttachmentEndpoints.getInOrganisation)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (attachmentId, eTagOpt) = request.body
        getAttachmentContent(attachmentId, eTagOpt)
      }

  val createTemporary: AuthCallableAction[InputAttachmentsFile, OutputAttachments] =
    // Stores the uploads as temporary attachments of the current user.
    withEndpoint(AttachmentEndpoints.createTemporary)
      .authTransaction(db) { implicit request => implicit graph =>
        // A user with an empty permission set counts as read-only and is rejected before any file
        // is converted or stored.
        if (request.permissions.isEmpty)
          Failure(AuthorizationError("You cannot create an attachment as read-only user"))
        else {
          val input = request.body
          val files = input.attachments.map(_.toFFile)
          userSrv
            .current
            .getOrFail("User")
            .flatMap { user =>
              files
                .toTry(file => userSrv.createTemporaryAttachment(user, file, input.canRename.getOrElse(false)))
                .map(attachments => OutputAttachments(attachments.map(_.toOutput)))
            }
        }
      }

  // Builds a password-protected zip in a temporary file; the file is removed once it has been streamed
  private def createZipFile(attachment: Attachment with Entity): (Source[ByteString, _], String, Long) = {
    // Each character listed in forbiddenChars becomes '_', and the rest are kept. For example, if
    // c is forbidden, "ac" becomes "a_". The result is used both inside the archive and in the
    // download name.
    val filename  = attachment.name.map(c => if (attachmentUtils.forbiddenChars.contains(c)) '_' else c)
    // The temporary file exists only to reserve a unique path that contains the attachment id. It
    // is deleted at once, so zip4j creates the archive at that path and does not open an existing
    // empty file.
    val f: Path   = Files.createTempFile("downloadzip-", attachment._id.toString)
    val _         = Files.delete(f)
    val zipFile   = new ZipFile(f.toFile, zipUtils.passwordConfig.get.toCharArray)
    val zipParams = new ZipParameters

    // Uses the fastest compression with standard ZIP encryption. The entry is stored under the
    // sanitised name, and the password comes from zipUtils.
    zipParams.setCompressionLevel(CompressionLevel.FASTEST)
    zipParams.setEncryptFiles(true)
    zipParams.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD)
    zipParams.setFileNameInZip(filename)
    // The attachment stream is always closed. If reading or zipping fails, the partly written
    // archive is removed and the original error is rethrown.
    try {
      val is: InputStream = attachmentSrv.stream(attachment)
      try zipFile.addStream(is, zipParams)
      finally is.close()
    } catch {
      case t: Throwable =>
        val _ = Files.deleteIfExists(f)
        throw t
    }
    // The file is deleted when the stream's materialised IO result completes, whether streaming
    // succeeded or failed. The size is read before that, while the complete archive is still on
    // disk.
    val source: Source[ByteString, _] = FileIO.fromPath(f).mapMaterializedValue(_.andThen { case _ => Files.delete(f) })
    (source, filename, Files.size(f))
  }

  /**
   * A shared lookup for the read and download actions. It finds the attachment by id, keeps it
   * only if it is visible to the caller, and then requires attachmentSrv.exists.
   */
  private def getAttachment(attachmentId: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[Attachment with Entity] =
    for {
      attachment <- attachmentSrv.get(attachmentId).visible.getOrFail("Attachment")
      _          <- if (attachmentSrv.exists(attachment)) Success(()) else Failure(NotFoundError(s"Attachment $attachmentId not found"))
    } yield attachment

  /**
   * Passes the optional ETag to attachmentUtils along with the resolved attachment. Lookup
   * failures come back as the Try failure.
   */
  private def getAttachmentContent(attachmentId: EntityIdOrName, eTagOpt: Option[String])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[OutputAttachmentContent] =
    getAttachment(attachmentId).map(attachment => attachmentUtils.toOutputContent(attachment, eTagOpt))

  /**
   * Builds the download output from the checked attachment. Any lookup or existence failure is
   * returned unchanged.
   */
  private def getAttachmentDownload(attachmentId: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[OutputAttachmentDownload] =
    getAttachment(attachmentId).map(attachmentUtils.toOutputDownload(_))

  // The "external" flag of the patch is translated into the access rights of the parent case
  private val modelUpdater: Case with Entity => ModelUpdater[Attachment, InputUpdateAttachment] = parentCaze =>
    // Both fields read the same external flag. accessForEntity(external) returns a pair, with the
    // first half used for access and the second for accessUsers. A patch without external maps to
    // None for both fields.
    ModelUpdaterBuilder[Attachment, InputUpdateAttachment]()(Attachment.model)
      .withUpdateField(
        _.external.map { external =>
          val (accessInCase, _) = parentCaze.accessForEntity(external)
          accessInCase
        },
        _.access
      )
      .withUpdateField(
        _.external.map { external =>
          val (_, accessUsersInCase) = parentCaze.accessForEntity(external)
          accessUsersInCase
        },
        _.accessUsers
      )
      .build
}
