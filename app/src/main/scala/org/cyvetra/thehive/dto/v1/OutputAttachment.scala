/*
 * Defines the JSON view of an attachment's metadata, with a Jsonx-built Play JSON format and a
 * tapir Schema derived from the same annotated fields.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.{JsObject, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * Two identifiers coexist. `_id` is the attachment entity's ID, and the example `path` embeds it.
 * `id` is the stored content's ID, and in the examples it equals the value in `hashes`. `hashes`
 * has no default, so reading needs the key, though an empty array is accepted.
 */
case class OutputAttachment(
    @description("Internal unique identifier of the attachment.")
    @encodedExample("~41104")
    _id: String,
    @description("Entity type, always `Attachment`.")
    @encodedExample("Attachment")
    _type: String,
    @description("Login of the user who uploaded the attachment.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the attachment.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the attachment was uploaded. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the attachment was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("File name of the attachment.")
    @encodedExample("report.pdf")
    name: String,
    @description("Hashes of the content of the attachment.")
    @encodedExample("[\"5f3c1b0e0e7a2bd8a1d3a3f1d8f5e0b6f7c3c2a1e4d5b6a7c8d9e0f1a2b3c4d5\"]")
    hashes: Seq[String],
    @description("Size of the attachment, in bytes.")
    @encodedExample(24576L)
    size: Long,
    @description("MIME type of the attachment.")
    @encodedExample("application/pdf")
    contentType: String,
    @description("ID of the stored content of the attachment.")
    @encodedExample("5f3c1b0e0e7a2bd8a1d3a3f1d8f5e0b6f7c3c2a1e4d5b6a7c8d9e0f1a2b3c4d5")
    id: String,
    @description("Path to download the attachment.")
    @encodedExample("/api/v1/attachment/~41104/download")
    path: String,
    @description("Whether the attachment is accessible to external users through TheHive Portal.")
    @encodedExample(false)
    external: Boolean = false,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputAttachment {
  /**
   * Jsonx applies the defaults on read, so JSON without `external` yields false and JSON without
   * `extraData` an empty object. `size`, `contentType` and `path` must be present.
   */
  implicit val format: OFormat[OutputAttachment] = Jsonx.formatCaseClassUseDefaults[OutputAttachment]
  implicit val schema: Schema[OutputAttachment]  = Schema.derived
}
