package org.cyvetra.thehive.portal.controllers.v1

import org.cyvetra.scalligraph.{EntityId, EntityIdOrName}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.controllers.{HtmlSanitizer, HttpHeaderParameterEncoding}
import org.cyvetra.thehive.models.Attachment
import org.cyvetra.thehive.portal.dto.v1.{PortalOutputAttachmentContent, PortalOutputAttachmentDownload}
import org.cyvetra.thehive.portal.endpoints.v1.PortalAttachmentEndpoints
import org.cyvetra.thehive.services.{AttachmentSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}

import scala.util.matching.Regex

class PortalAttachmentUtils(
    attachmentSrv: AttachmentSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val httpContextConfig: HttpContextConfig
) extends TheHiveOps {
  private def isHtml(attachment: Attachment): Boolean =
    HtmlSanitizer.htmlContentTypes.exists(attachment.contentType.toLowerCase.startsWith) ||
      HtmlSanitizer.htmlExtensions.exists(attachment.name.toLowerCase.endsWith)
  private[controllers] def toOutputContent(attachment: Attachment with Entity, eTagOpt: Option[String]): PortalOutputAttachmentContent =
    if (eTagOpt.exists(etag => attachment.hashes.exists(_.toString == etag)))
      PortalOutputAttachmentContent.NotModified
    else {
      val (source, length) =
        if (isHtml(attachment)) HtmlSanitizer.sanitizeInputStream(attachmentSrv.stream(attachment))
        else (attachmentSrv.source(attachment), attachment.size)
      PortalOutputAttachmentContent.Found(source, attachment.contentType, length, attachment.hashes.headOption.map(_.toString))
    }

  private val forbiddenChars                                                  = Set('/', '\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', ';')
  private[controllers] def toOutputDownload(attachment: Attachment with Entity): PortalOutputAttachmentDownload = {
    val filename = attachment.name.map(c => if (forbiddenChars.contains(c)) '_' else c)
    PortalOutputAttachmentDownload(
      attachmentSrv.source(attachment),
      attachment.contentType,
      attachment.size,
      HttpHeaderParameterEncoding.encode("filename", filename)
    )
  }

  def getVisibleAttachmentIdsFromString(description: String)(implicit graph: Graph, authContext: AuthContext): Set[EntityId] =
    getAttachmentIdsFromString(description)
      .flatMap(attachmentId => attachmentSrv.get(attachmentId).visible._id.headOption)

  private val attachmentInOrgPathPattern: Regex =
    PortalAttachmentEndpoints
      .getInOrganisationPath("([a-zA-Z0-9-_~]+)")
      .r

  private def getAttachmentIdsFromString(description: String): Set[EntityIdOrName] =
    attachmentInOrgPathPattern
      .findAllMatchIn(description)
      .map(regexMatch => EntityIdOrName(regexMatch.group(1)))
      .toSet
}
