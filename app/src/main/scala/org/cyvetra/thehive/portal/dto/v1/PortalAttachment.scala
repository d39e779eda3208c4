/*
 * Defines the request and response shapes for portal attachments: JSON attachment references,
 * stored attachment records, multipart upload bodies, and streamed download results. The
 * JSON-facing case classes each get a Play JSON format and a Tapir schema in their companion, so
 * one type drives both parsing and API documentation. Content lookups return a sealed result:
 * either a stream with type, length and optional ETag, or a not-modified marker that carries no
 * body.
 */
package org.cyvetra.thehive.portal.dto.v1

import org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream
import org.cyvetra.thehive.dto.v1.InputImportCase
import org.cyvetra.thehive.dto.String128
import play.api.libs.json.{Format, JsString, Json, OFormat, Reads, Writes}
import sttp.model.Part
import sttp.tapir.Schema.annotations.{default, description}
import sttp.tapir.{Schema, TapirFile}

case class PortalInputAttachment(
  name: String128,
  contentType: String128,
  id: String128
)

object PortalInputAttachment {
  implicit val format: OFormat[PortalInputAttachment] = Json.format[PortalInputAttachment]
  implicit val schema: Schema[PortalInputAttachment]  = Schema.derived
}

/**
 * Underscore-prefixed fields hold record metadata; the updater and update time default to None,
 * and the derived format leaves None fields out of the written JSON.
 */
case class PortalOutputAttachment(
  _id: String,
  id: String,
  _type: String,
  _createdBy: String,
  _updatedBy: Option[String] = None,
  _createdAt: java.util.Date,
  _updatedAt: Option[java.util.Date] = None,
  name: String,
  size: Long,
  contentType: String,
  path: String
)

object PortalOutputAttachment {
  implicit val format: OFormat[PortalOutputAttachment] = Json.format[PortalOutputAttachment]
  implicit val schema: Schema[PortalOutputAttachment]  = Schema.derived
}

case class PortalInputAttachmentsFile(
  attachments: List[Part[TapirFile]],
  @description("If set to `true`, the files can be renamed if they already exist with the same name.")
  @default(Some(false))
  canRename: Option[Boolean]
)

object PortalInputAttachmentsFile {
  implicit val schema: Schema[PortalInputAttachmentsFile]  = Schema.derived
  // Files are not read from JSON: a placeholder part is used and written back as a fixed string
  implicit val formatDummyFile: Format[Part[TapirFile]]    = Format(Reads.pure(InputImportCase.nullPart), Writes((_: Part[TapirFile]) => JsString("< file>")))
  /**
   * Must stay below formatDummyFile, because the derived format looks up the Part[TapirFile]
   * format in this object, and a later declaration would still be null here.
   */
  implicit val format: OFormat[PortalInputAttachmentsFile] = Json.format[PortalInputAttachmentsFile]
}

case class PortalOutputAttachments(attachments: Seq[PortalOutputAttachment])

object PortalOutputAttachments {
  implicit val format: OFormat[PortalOutputAttachments] = Json.format[PortalOutputAttachments]
  implicit val schema: Schema[PortalOutputAttachments]  = Schema.derived
}

sealed trait PortalOutputAttachmentContent

object PortalOutputAttachmentContent {
  case object NotModified extends PortalOutputAttachmentContent

  case class Found(content: BinaryStream, contentType: String, length: Long, etag: Option[String]) extends PortalOutputAttachmentContent
}

case class PortalOutputAttachmentDownload(
  content: BinaryStream,
  contentType: String,
  length: Long,
  filenameEncoded: String
)
