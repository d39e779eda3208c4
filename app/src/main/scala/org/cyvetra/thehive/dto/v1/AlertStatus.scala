/*
 * Defines the v1 JSON and API-schema models for alert statuses: a stage enumeration used on input,
 * a create payload, a partial-update payload and the output record. Each companion supplies a Play
 * JSON OFormat for reading and writing and a tapir Schema whose documentation and examples come
 * from the field annotations. Input models use the constrained types String64, Description and
 * Color and the stage enum, while the output model carries plain strings.
 */
package org.cyvetra.thehive.dto.v1

import java.util.Date
import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import enumeratum.PlayInsensitiveJsonEnum
import enumeratum.Enum
import enumeratum.EnumEntry
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto.Color
import org.cyvetra.thehive.dto.Description
import org.cyvetra.thehive.dto.String64
import play.api.libs.json.JsObject
import play.api.libs.json.Json
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description
import sttp.tapir.Schema.annotations.encodedExample
import sttp.tapir.codec.enumeratum._

/**
 * PlayInsensitiveJsonEnum matches stage names without regard to case when reading JSON, so
 * "closed" and "Closed" both give Closed; the tapir enumeratum codec import provides the schema.
 */
sealed trait InputAlertStage extends EnumEntry

object InputAlertStage extends Enum[InputAlertStage] with PlayInsensitiveJsonEnum[InputAlertStage] {
  case object New        extends InputAlertStage
  case object InProgress extends InputAlertStage
  case object Closed     extends InputAlertStage
  case object Imported   extends InputAlertStage

  /**
   * findValues collects the case objects above in declaration order, so a new stage only needs a
   * new case object.
   */
  override def values: IndexedSeq[InputAlertStage] = findValues
}

/**
 * Only value and stage are required; the Option fields become None when absent.
 */
case class InputCreateAlertStatus(
    @description("Display name of the alert status. Immutable after creation.")
    @encodedExample("FalsePositive")
    value: String64,
    @description("Stage the status belongs to. Immutable after creation.")
    @encodedExample("Closed")
    stage: InputAlertStage,
    @description("Position of the status in the UI dropdown list. Lower values appear first.")
    @encodedExample(2)
    order: Option[Int],
    @description("Human-readable description of the status.")
    @encodedExample("Alert was analyzed and confirmed as a false positive.")
    description: Option[Description],
    @description("Hex color code used to display the status in the UI.")
    @encodedExample("#52c41a")
    colour: Option[Color],
    @description("When `true`, hides the status from the UI dropdown. Hidden statuses remain accessible through the API.")
    @encodedExample(false)
    hidden: Option[Boolean]
)

object InputCreateAlertStatus {
  implicit val format: OFormat[InputCreateAlertStatus] = Json.format[InputCreateAlertStatus]
  implicit val schema: Schema[InputCreateAlertStatus]  = Schema.derived
}

/**
 * Every field defaults to None, so an empty object decodes to an update that leaves the status
 * unchanged. For the first three fields, None means the field was not sent, and Some holds an
 * UpdateOrDelete. hidden is a plain Option[Boolean] with no delete form.
 */
case class InputUpdateAlertStatus(
    @description("New position in the UI dropdown list. Set to `null` to remove the custom ordering.")
    @encodedExample(2)
    order: Option[UpdateOrDelete[Int]] = None,
    @description("New description. Set to `null` to remove the existing description.")
    @encodedExample("Alert was analyzed and confirmed as a false positive.")
    description: Option[UpdateOrDelete[Description]] = None,
    @description("New hex color code. Set to `null` to remove the custom color.")
    @encodedExample("#52c41a")
    colour: Option[UpdateOrDelete[Color]] = None,
    @description("When `true`, hides the status from the UI dropdown. Hidden statuses remain accessible through the API.")
    @encodedExample(false)
    hidden: Option[Boolean] = None
)

object InputUpdateAlertStatus {
  // Missing fields fall back to the case class defaults; null values are dropped when writing
  implicit val format: OFormat[InputUpdateAlertStatus] = Jsonx.formatCaseClassUseDefaults[InputUpdateAlertStatus]
  implicit val schema: Schema[InputUpdateAlertStatus]  = Schema.derived
}

/**
 * stage is a plain String here rather than InputAlertStage. The Date fields use Play's default
 * Date format, which writes epoch milliseconds and so matches the millisecond examples.
 */
case class OutputAlertStatus(
    @description("Unique identifier of the alert status.")
    @encodedExample("~84123")
    _id: String,
    @description("Object type, always `AlertStatus`.")
    @encodedExample("AlertStatus")
    _type: String,
    @description("Date and time of the last update, as a Unix timestamp in milliseconds.")
    @encodedExample(1718723423000L)
    _updatedAt: Option[Date] = None,
    @description("Login of the user who last updated the status.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time the status was created, as a Unix timestamp in milliseconds.")
    @encodedExample(1718532000000L)
    _createdAt: Date,
    @description("Login of the user who created the status.")
    @encodedExample("emma@example.com")
    _createdBy: String,
    @description("Display name of the alert status.")
    @encodedExample("FalsePositive")
    value: String,
    @description("Stage the status belongs to. One of *New*, *In progress*, *Closed*, or *Imported*.")
    @encodedExample("Closed")
    stage: String,
    @description("Position of the status in the UI dropdown list.")
    @encodedExample(2)
    order: Option[Int],
    @description("Human-readable description of the status.")
    @encodedExample("Alert was analyzed and confirmed as a false positive.")
    description: Option[String],
    @description("Hex color code used to display the status in the UI.")
    @encodedExample("#52c41a")
    colour: Option[String],
    @description("Whether the status is hidden from the UI dropdown. Hidden statuses remain accessible through the API.")
    @encodedExample(false)
    hidden: Boolean,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputAlertStatus {
  implicit val format: OFormat[OutputAlertStatus]                 = Json.format[OutputAlertStatus]
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  implicit val schema: Schema[OutputAlertStatus]                  = Schema.derived
}
