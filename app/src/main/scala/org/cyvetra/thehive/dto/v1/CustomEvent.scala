/*
 * Defines the v1 API payloads for custom events: a creation body, a partial-update body and a
 * response body. Each companion object pairs a Play JSON format with a tapir Schema derived from
 * the same case class. The format handles parsing and rendering, while the derived schema picks up
 * the field annotations to produce the documented descriptions and examples. Creation requires a
 * date and a title, the update body makes every field optional, and the output adds
 * underscore-prefixed entity metadata.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema

import java.util.Date

/**
 * Creation body: date and title are required, while an absent endDate or description parses as
 * None.
 */
case class InputCustomEvent(
    @Schema.annotations.description("Start date of the custom event. Expected format: Unix timestamp in milliseconds.")
    @Schema.annotations.encodedExample(1737020400000L) date: Date,
    @Schema.annotations.description("End date of the custom event. Expected format: Unix timestamp in milliseconds.")
    @Schema.annotations.encodedExample(1737025800000L) endDate: Option[Date],
    @Schema.annotations.description("Title of the custom event, visible on the timeline.")
    @Schema.annotations.encodedExample("Ransom demand received via email") title: String128,
    @Schema.annotations.description("Brief description of the custom event. Visible when users select **Preview** in the timeline.")
    @Schema.annotations.encodedExample(
      "Attacker sent a ransom demand to the security team requesting payment in exchange for the decryption key."
    ) description: Option[Description]
)

object InputCustomEvent {
  /**
   * The macro format reads Option fields as nullable, so either a missing key or a JSON null gives
   * None.
   */
  implicit val format: OFormat[InputCustomEvent] = Json.format[InputCustomEvent]
  implicit val schema: Schema[InputCustomEvent]  = Schema.derived
}

/**
 * Partial-update body. A None field means the request leaves that value alone. For endDate and
 * description, the wrapped UpdateOrDelete value is what lets a client unset the field with null,
 * as the field docs describe.
 */
case class InputUpdateCustomEvent(
    @Schema.annotations.description("New start date of the custom event. Expected format: Unix timestamp in milliseconds.")
    @Schema.annotations.encodedExample(1737020400000L) date: Option[Date] = None,
    @Schema.annotations.description(
      "New end date of the custom event. Expected format: Unix timestamp in milliseconds. Send `null` to unset."
    )
    @Schema.annotations.encodedExample(1737025800000L) endDate: Option[UpdateOrDelete[Date]] = None,
    @Schema.annotations.description("New title of the custom event.")
    @Schema.annotations.encodedExample("Ransom demand received via email") title: Option[String128] = None,
    @Schema.annotations.description("New description of the custom event. Send `null` to unset.")
    @Schema.annotations.encodedExample(
      "Attacker sent a ransom demand to the security team requesting payment in exchange for the decryption key."
    ) description: Option[UpdateOrDelete[Description]] = None
)

object InputUpdateCustomEvent {
  // missing fields fall back to their default values
  implicit val format: OFormat[InputUpdateCustomEvent] = Jsonx.formatCaseClassUseDefaults[InputUpdateCustomEvent]
  /**
   * The derived schema marks all fields optional because each one is an Option with a default.
   */
  implicit val schema: Schema[InputUpdateCustomEvent]  = Schema.derived
}

/**
 * Response body. Title and description are plain Strings here, unlike the String128 and
 * Description types used on input.
 */
case class OutputCustomEvent(
    @Schema.annotations.description("Internal unique identifier of the custom event.")
    @Schema.annotations.encodedExample("~24568324") _id: String,
    @Schema.annotations.description("Entity type, always `CustomEvent`.")
    @Schema.annotations.encodedExample("CustomEvent") _type: String,
    @Schema.annotations.description("Login of the user who created the custom event.")
    @Schema.annotations.encodedExample("lucas@example.com") _createdBy: String,
    @Schema.annotations.description("Login of the user who last updated the custom event.")
    @Schema.annotations.encodedExample("emma@example.com") _updatedBy: Option[String] = None,
    @Schema.annotations.description(
      "Date and time when the custom event was created. Returned as a Unix timestamp in milliseconds."
    )
    @Schema.annotations.encodedExample(1737020400000L) _createdAt: Date,
    @Schema.annotations.description(
      "Date and time when the custom event was last updated. Returned as a Unix timestamp in milliseconds."
    )
    @Schema.annotations.encodedExample(1737025800000L) _updatedAt: Option[Date] = None,
    @Schema.annotations.description("Start date of the custom event. Returned as a Unix timestamp in milliseconds.")
    @Schema.annotations.encodedExample(1737020400000L) date: Date,
    @Schema.annotations.description("End date of the custom event. Returned as a Unix timestamp in milliseconds.")
    @Schema.annotations.encodedExample(1737025800000L) endDate: Option[Date],
    @Schema.annotations.description("Title of the custom event.")
    @Schema.annotations.encodedExample("Ransom demand received via email") title: String,
    @Schema.annotations.description("Brief description of the custom event.")
    @Schema.annotations.encodedExample(
      "Attacker sent a ransom demand to the security team requesting payment in exchange for the decryption key."
    ) description: Option[String]
)

object OutputCustomEvent {
  /**
   * Although named writes, this val is a full OFormat, so the same value can also parse a
   * response. When writing, None options such as _updatedBy are left out of the JSON object.
   */
  implicit val writes: OFormat[OutputCustomEvent] = Json.format[OutputCustomEvent]
  /**
   * Derived from the annotated fields, so the encodedExample values appear as examples in the
   * generated API documentation.
   */
  implicit val schema: Schema[OutputCustomEvent]  = Schema.derived
}
