package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.{EntityId, EntityIdOrName}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.controllers.{HtmlSanitizer, HttpHeaderParameterEncoding}
import org.cyvetra.thehive.dto.v1.{OutputAttachmentContent, OutputAttachmentDownload}
import org.cyvetra.thehive.endpoints.v1.AttachmentEndpoints
import org.cyvetra.thehive.models.Attachment
import org.cyvetra.thehive.services.{AttachmentSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}

class AttachmentUtils(
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    attachmentSrv: AttachmentSrv
)(implicit val httpContextConfig: HttpContextConfig)
    extends TheHiveOps {

  private def isHtml(attachment: Attachment): Boolean =
    HtmlSanitizer.htmlContentTypes.exists(attachment.contentType.toLowerCase.startsWith) ||
      HtmlSanitizer.htmlExtensions.exists(attachment.name.toLowerCase.endsWith)

  def toOutputContent(attachment: Attachment with Entity, eTagOpt: Option[String]): OutputAttachmentContent =
    if (eTagOpt.exists(etag => attachment.hashes.exists(_.toString == etag)))
      OutputAttachmentContent.NotModified
    else {
      val (source, length) =
        if (isHtml(attachment)) HtmlSanitizer.sanitizeInputStream(attachmentSrv.stream(attachment))
        else (attachmentSrv.source(attachment), attachment.size)
      OutputAttachmentContent.Found(source, attachment.contentType, length, attachment.hashes.headOption.map(_.toString))
    }

  val forbiddenChars = Set('/', '\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', ';')

  def toOutputDownload(attachment: Attachment with Entity): OutputAttachmentDownload = {
    val filename = attachment.name.map {
      case c if forbiddenChars.contains(c) => '_'
      case c                               => c
    }
    OutputAttachmentDownload(
      attachmentSrv.source(attachment),
      attachment.contentType,
      attachment.size,
      HttpHeaderParameterEncoding.encode("filename", filename)
    )
  }

  // Captures the attachment id in links to attachments of the organisation
  private val attachmentInOrgPathPattern = AttachmentEndpoints.getInOrganisationPath("([a-zA-Z0-9-_~]+)").r

  def getAttachmentIdsFromString(description: String): Set[EntityIdOrName] =
    attachmentInOrgPathPattern
      .findAllMatchIn(description)
      .map(m => EntityIdOrName(m.group(1)))
      .toSet

  def getVisibleAttachmentIdsFromString(description: String)(implicit graph: Graph, authContext: AuthContext): Set[EntityId] =
    getAttachmentIdsFromString(description)
      .flatMap(id => attachmentSrv.get(id).visible._id.headOption)
}
