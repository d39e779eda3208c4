/*
 * Request and response shapes for the attachment endpoints: a JSON update input, a multipart
 * upload input, the list returned after an upload, and binary download results. The update and
 * upload-result types pair a Play JSON format with a derived tapir schema. The multipart input
 * derives only a schema, because its file parts are not JSON. Downloaded content is either a found
 * stream with its metadata or a not-modified marker.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.v1.CustomSchemaImplicits._
import play.api.libs.json.{Json, OFormat}
import sttp.model.Part
import sttp.tapir.{Schema, TapirFile}
import sttp.tapir.Schema.annotations.{default, description, encodedExample}

case class InputUpdateAttachment(
    @description(
      "Whether the attachment is accessible to external users with [TheHive Portal](https://docs.vendor.example/thehive-portal/). Requires a Platinum or One license. If absent, the current value is unchanged."
    )
    @encodedExample(true)
    external: Option[Boolean] = None
)

object InputUpdateAttachment {
  /**
   * With the macro format, an absent external key decodes to None.
   */
  implicit val format: OFormat[InputUpdateAttachment]  = Json.format[InputUpdateAttachment]
  implicit val schema: Schema[InputUpdateAttachment]   = Schema.derived
}

/**
 * canRename has no Scala default, so callers must pass it; the default annotation only shapes the
 * schema.
 */
case class InputAttachmentsFile(
    @description("Files to attach. Each part is a multipart form file field.")
    attachments: List[Part[TapirFile]] = List.empty,
    @description("When `true`, renames files that already exist with the same name.")
    @default(Some(false))
    @encodedExample(false)
    canRename: Option[Boolean]
)
object InputAttachmentsFile {
  implicit val schema: Schema[InputAttachmentsFile] = Schema
    .derived[InputAttachmentsFile]
}

case class OutputAttachments(
    @description("List of attachments created by the upload.")
    attachments: Seq[OutputAttachment]
)
object OutputAttachments {
  implicit val format: OFormat[OutputAttachments]   = Json.format[OutputAttachments]
  implicit val schema: Schema[OutputAttachments]    = Schema.derived
}
sealed trait OutputAttachmentContent

object OutputAttachmentContent {
  case class Found(
      content: org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream,
      contentType: String,
      length: Long,
      etag: Option[String]
  ) extends OutputAttachmentContent

  /**
   * Unlike Found, this case carries no stream, length or etag.
   */
  case object NotModified extends OutputAttachmentContent
}

case class OutputAttachmentDownload(
    content: org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream,
    contentType: String,
    length: Long,
    filenameEncoded: String
)
