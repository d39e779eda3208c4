/*
 * Declares the portal's attachment HTTP endpoints with tapir: listing and adding a case's
 * attachments, fetching one attachment's content, and downloading it as a file. Each endpoint
 * builds on the shared secureEndpoint, so its typed inputs and outputs are what server logic must
 * accept and return. Listing and adding use JSON bodies, while fetching and downloading stream
 * binary content through the two shared output definitions at the end. Fetching also sends back an
 * ETag and takes an If-None-Match header, so it can answer with an empty 304 instead.
 */
package org.cyvetra.thehive.portal.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.portal.dto.v1.{
  entityIdOrNameCodec,
  PortalInputAttachmentsFile,
  PortalOutputAttachmentContent,
  PortalOutputAttachmentDownload,
  PortalOutputAttachments
}
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Header, HeaderNames, StatusCode}
import sttp.tapir.{CodecFormat, EndpointIO, EndpointOutput}

object PortalAttachmentEndpoints extends PortalEndpoints {
  val tag = "Attachment (Portal)"
  val listForCase: AuthenticatedEndpoint[EntityIdOrName, PortalOutputAttachments] = secureEndpoint
    .tag(tag)
    .name("List Attachments in portal Case")
    .description("List all Attachments related to a specific portal Case")
    .in("case" / path[EntityIdOrName]("caseId") / "attachment")
    .get
    .out(jsonBody[PortalOutputAttachments])

  /**
   * The second input is the raw If-None-Match value, or None when the client omits it; server
   * logic can compare it with the stored ETag to pick the NotModified output.
   */
  val getInOrganisation: AuthenticatedEndpoint[(EntityIdOrName, Option[String]), PortalOutputAttachmentContent] = secureEndpoint
    .tag(tag)
    .name("Get Portal Attachment")
    .in("attachment" / path[EntityIdOrName]("attachmentId"))
    .in(header[Option[String]]("If-None-Match"))
    .get
    .out(outputAttachmentContentBody)

  def getInOrganisationPath(attachmentId: String)(implicit httpContextConfig: HttpContextConfig): String = {
    // Headers are not path parameters, so attachmentId is the only one and tapir passes it with
    // index 1; any other index means the template and this function disagree.
    val path = getInOrganisation.showPathTemplate {
      case (1, _) => attachmentId
      case _      => throw new IllegalArgumentException("Error while generating path: not enough params")
    }
    // For example, "abc" becomes "/attachment/abc" here, and buildFullPath then adds the
    // configured HTTP context.
    httpContextConfig.buildFullPath(path)
  }

  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, PortalInputAttachmentsFile), PortalOutputAttachments] = secureEndpoint
    .tag(tag)
    .name("Add Attachment to portal Case")
    .description("Add an Attachment to a Case visible in the portal")
    .requirePermission(Permissions.updateCase)
    .in("case" / path[EntityIdOrName]("caseId") / "attachment")
    .post
    .in(multipartBody[PortalInputAttachmentsFile])
    .out(statusCode(StatusCode.Created).and(jsonBody[PortalOutputAttachments]))

  val download: AuthenticatedEndpoint[EntityIdOrName, PortalOutputAttachmentDownload] = secureEndpoint
    .tag(tag)
    .name("Download portal Attachment")
    .description("Download specific Attachment related to a portal case")
    .in("attachment" / path[EntityIdOrName]("attachmentId") / "download")
    .get
    .out(outputAttachmentContentDownload)

  /**
   * Lazy because the vals above reference this before it appears in the object; a strict val would
   * still be null when they are initialized.
   */
  lazy val outputAttachmentContentDownload: EndpointOutput[PortalOutputAttachmentDownload] = {
    EndpointIO
      .StreamBodyWrapper(streamBinaryBody(PekkoStreams)(CodecFormat.OctetStream()))
      .and(statusCode(StatusCode.Ok))
      .and(header[String](HeaderNames.ContentType).description("the content-type of the file"))
      .and(header[Long](HeaderNames.ContentLength))
      .and(
        header[String](HeaderNames.ContentDisposition)
          .description("will be of kind attachment with the filename")
      )
      .and(header(Header("Content-Transfer-Encoding", "binary")))
      // the Content-Disposition value is prefixed with the "attachment" disposition type
      .map(PortalOutputAttachmentDownload.tupled)(od => (od.content, od.contentType, od.length, s"attachment; ${od.filenameEncoded}"))
  }

  lazy val outputAttachmentContentBody: EndpointOutput[PortalOutputAttachmentContent] = {
    val outbody = EndpointIO.StreamBodyWrapper(streamBinaryBody(PekkoStreams)(CodecFormat.OctetStream()))

    // The variant is chosen by the value's runtime class: the NotModified singleton gives an empty
    // 304, and Found gives a 200 with the stream, its headers, an optional ETag and fixed CSP and
    // Referrer-Policy headers.
    oneOf[PortalOutputAttachmentContent](
      oneOfVariantClassMatcher(
        StatusCode.NotModified,
        emptyOutputAs[PortalOutputAttachmentContent](PortalOutputAttachmentContent.NotModified),
        PortalOutputAttachmentContent.NotModified.getClass
      ),
      oneOfVariantClassMatcher(
        StatusCode.Ok,
        outbody
          .and(header[String](HeaderNames.ContentType))
          .and(header[Long](HeaderNames.ContentLength))
          .and(header[Option[String]](HeaderNames.Etag))
          .and(header(Header("Content-Security-Policy", "script-src 'none'")))
          .and(header(Header("Referrer-Policy", "no-referrer")))
          .map(PortalOutputAttachmentContent.Found.tupled)(found => (found.content, found.contentType, found.length, found.etag)),
        classOf[PortalOutputAttachmentContent.Found]
      )
    )
  }
}
