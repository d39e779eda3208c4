/*
 * Defines the v1 JSON shapes for comments: InputComment for what a client sends and OutputComment
 * for what the API returns. Each companion derives a Play JSON OFormat and a tapir Schema from its
 * case class, so the field annotations feed the generated API docs while JSON keys follow the
 * field names.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{formatDescription, schemaDescription, Description}
import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * The tapir default documents false for external, while the Scala value stays None when the key is
 * absent.
 */
case class InputComment(
    @description("Text of the comment.")
    @encodedExample("Confirmed as ransomware. Containment measures initiated.")
    message: Description,
    @description(
      "Whether the comment is visible to external users through [TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/). Set to `true` to share the comment with external portal users. Requires a Platinum or One license and the case to be shared through TheHive Portal. Has no effect on alert comments, which are always internal."
    )
    @default(None, Some(false))
    @encodedExample(false)
    external: Option[Boolean] = None
)

object InputComment {
  /**
   * The imported formatDescription must be in scope for this macro to handle message; a missing
   * external key reads as None.
   */
  implicit val format: OFormat[InputComment] = Json.format[InputComment]
  /**
   * Needs the imported schemaDescription for message, and picks up the field annotations as schema
   * metadata.
   */
  implicit val schema: Schema[InputComment]  = Schema.derived
}

case class OutputComment(
    @description("Unique identifier of the comment.")
    @encodedExample("~843456789")
    _id: String,
    @description("Entity type, always `Comment`.")
    @encodedExample("Comment")
    _type: String,
    @description("Login of the user who created the comment.")
    @encodedExample("lucas@example.com")
    createdBy: String,
    @description("Date and time when the comment was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1747214591000L)
    createdAt: Date,
    @description("Date and time when the comment was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1747218191000L)
    updatedAt: Option[Date] = None,
    @description("Login of the user who last updated the comment.")
    @encodedExample("emma@example.com")
    updatedBy: Option[String] = None,
    @description("Text of the comment.")
    @encodedExample("Confirmed as ransomware. Containment measures initiated.")
    message: String,
    @description("Whether the comment has been edited since it was created.")
    @encodedExample(false)
    isEdited: Boolean,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject,
    @description("Whether the comment is visible to external users through TheHive Portal.")
    @encodedExample(false)
    external: Boolean
)

object OutputComment {
  /**
   * Play writes each Date as epoch milliseconds, matching the examples, omits updatedAt and
   * updatedBy when None, and embeds extraData unchanged.
   */
  implicit val format: OFormat[OutputComment] = Json.format[OutputComment]
  implicit val schema: Schema[OutputComment]  = Schema.derived
}
