/*
 * Serves portal endpoints to read, download and add case attachments, each run in a database
 * transaction opened through the capability-checked endpoint wrapper. Reads and downloads both go
 * through getAttachment, which finds an attachment the caller can see and also requires
 * attachmentSrv.exists to hold for it. The portal attachment utilities then turn the attachment
 * into content or download output. Uploads look up the case under the update-case permission and
 * create every file in it. The query members plug attachments into the generic query layer:
 * listing starts from visible attachments and paging applies the requested range.
 */
package org.cyvetra.thehive.portal.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam, NotFoundError, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
import org.cyvetra.thehive.controllers.v1._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models.Attachment
import org.cyvetra.thehive.portal.controllers.v1.PortalConversion.{attachmentOutput, RendererOps}
import org.cyvetra.thehive.portal.dto.v1.{PortalInputAttachmentsFile, PortalOutputAttachmentContent, PortalOutputAttachmentDownload, PortalOutputAttachments}
import org.cyvetra.thehive.portal.endpoints.v1.PortalAttachmentEndpoints
import org.cyvetra.thehive.services.{AttachmentSrv, CaseSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}

import scala.util.{Failure, Success, Try}

class PortalAttachmentCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    attachmentSrv: AttachmentSrv,
    caseSrv: CaseSrv,
    properties: Properties,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    attachmentUtils: PortalAttachmentUtils,
    implicit val httpContextConfig: HttpContextConfig
) extends BaseCtrl
    with TheHiveOps
    with AttachmentRenderer
    with QueryableCtrl {

  override val entityName: String                 = "attachment"
  override val publicProperties: PublicProperties = properties.attachment

  override val initialQuery: Query =
    // Listing is filtered by the caller's auth context, so the query API sees the same visible set
    // as getQuery.
    Query.init[Traversal.V[Attachment]]("listAttachment", (graph, authContext) => attachmentSrv.startTraversal(graph).visible(authContext))

  override def pageQuery: ParamQuery[_] = Query.page[OutputParam, Traversal.V[Attachment]] { param =>
    // Paging only slices the traversal by from and to; the auth context is ignored because
    // visibility was already applied by the initial query.
    RangeQuery(param.from, param.to, false)((traversal: Traversal.V[Attachment], _: AuthContext) => traversal)
  }

  override val outputQuery: Query = Query.output[Attachment with Entity]

  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Attachment]](
    "getAttachment",
    (idOrName, graph, authContext) => attachmentSrv.get(idOrName.idOrName)(graph).visible(authContext)
  )

  /**
   * Lazy because get, createInCase and download are vals declared below; a strict val here would
   * be initialised first and capture nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(
    get,
    createInCase,
    download
  )

  val get: AuthCallableAction[(EntityIdOrName, Option[String]), PortalOutputAttachmentContent] =
    withEndpoint(PortalAttachmentEndpoints.getInOrganisation)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // The body pairs the attachment id with an optional ETag, which is passed on unchanged to
        // the content conversion.
        val (attachmentId, eTagOpt) = request.body
        getAttachmentContent(attachmentId, eTagOpt)
      }

  val createInCase: AuthCallableAction[(EntityIdOrName, PortalInputAttachmentsFile), PortalOutputAttachments] =
    withEndpoint(PortalAttachmentEndpoints.createInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input) = request.body
        val files           = input.attachments.map(_.toFFile)
        for {
          // The request fails unless the case is found with update-case permission for the caller.
          caze <- caseSrv.get(caseId).can(Permissions.updateCase).getOrFail(s"Case $caseId")
          // Any failing file makes the whole result a Failure; canRename defaults to false when
          // omitted, and each file is flagged as a portal attachment.
          attachments <- files.toTry { file =>
            caseSrv.createCaseAttachment(caze, file, input.canRename.getOrElse(false), isPortalAttachment = true)
          }
        } yield PortalOutputAttachments(attachments.map(_.toOutput))
      }

  val download: AuthCallableAction[EntityIdOrName, PortalOutputAttachmentDownload] =
    withEndpoint(PortalAttachmentEndpoints.download)
      .authRoTransaction(db) { implicit request => implicit graph =>
        getAttachmentDownload(request.body)
      }

  private def getAttachment(attachmentId: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[Attachment with Entity] =
    for {
      attachment <- attachmentSrv.get(attachmentId).visible.getOrFail(s"Attachment $attachmentId")
      // Finding the visible vertex is not enough: if attachmentSrv.exists returns false, the call
      // fails with NotFoundError, just as for a missing attachment.
      _          <- if (attachmentSrv.exists(attachment)) Success(()) else Failure(NotFoundError(s"Attachment $attachmentId not found"))
    } yield attachment

  private def getAttachmentContent(attachmentId: EntityIdOrName, eTagOpt: Option[String])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[PortalOutputAttachmentContent] =
    getAttachment(attachmentId).map(attachment => attachmentUtils.toOutputContent(attachment, eTagOpt))

  private def getAttachmentDownload(attachmentId: EntityIdOrName)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[PortalOutputAttachmentDownload] =
    getAttachment(attachmentId).map(attachment => attachmentUtils.toOutputDownload(attachment))
}
