/*
 * Models the JSON bodies and API documentation schemas for case statuses: a stage enumeration, a
 * create payload, a partial-update payload and the view returned to clients. Each model's
 * companion pairs a Play JSON OFormat for reading and writing with a tapir Schema derived from the
 * case class. The tapir annotations on the fields supply the descriptions, examples and defaults
 * that appear in the generated API docs. Inputs carry typed, validated values such as String64 and
 * Color, while the output exposes plain strings.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto.{formatColor, formatDescription, formatString64, schemaColor, schemaDescription, schemaString64, Color, Description, String64}
import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.codec.enumeratum._

import java.util.Date

/**
 * Sealed, so the only stages are the three case objects below and matches on a stage can be
 * checked for completeness.
 */
sealed trait InputCaseStage extends EnumEntry
/**
 * PlayInsensitiveJsonEnum ignores case when reading an entry name, so "inprogress" and
 * "InProgress" both decode to InProgress. Any other name fails to decode.
 */
object InputCaseStage extends Enum[InputCaseStage] with PlayInsensitiveJsonEnum[InputCaseStage] {
  case object New        extends InputCaseStage
  case object InProgress extends InputCaseStage
  case object Closed     extends InputCaseStage

  /**
   * findValues gathers the case objects in the order they are declared (New, InProgress, Closed).
   * Adding a stage only needs a new case object here.
   */
  override def values: IndexedSeq[InputCaseStage] = findValues
}

/**
 * Create payload: value and stage are required, and every optional field may be missing or null.
 */
case class InputCreateCaseStatus(
    @description("Display name of the case status. Immutable after creation.")
    @encodedExample("Contained")
    value: String64,
    @description("Stage the status belongs to. Immutable after creation.")
    @encodedExample("InProgress")
    stage: InputCaseStage,
    @description("Position of the status in the UI dropdown list. Lower values appear first.")
    @encodedExample(2) order: Option[Int],
    @description("Human-readable description of the status.")
    @encodedExample("Case has been contained but investigation continues.")
    description: Option[Description],
    @description("Hex color code used to display the status in the UI.")
    @encodedExample("#ffa940")
    colour: Option[Color],
    @description("When `true`, hides the status from the UI dropdown. Hidden statuses remain accessible through the API.")
    @encodedExample(false) hidden: Option[Boolean],
    @description(
      "When `true`, closing a case with this status requires an `impactStatus`. Only a status in the *Closed* stage can require an impact."
    )
    @default(None, Some(false))
    @encodedExample(false) requiresImpact: Option[Boolean]
)

object InputCreateCaseStatus {
  /**
   * Json.format maps each Option field to a nullable field. A missing or null order, description,
   * colour, hidden or requiresImpact reads as None. A missing value or stage fails the read.
   */
  implicit val format: OFormat[InputCreateCaseStatus] = Json.format[InputCreateCaseStatus]
  implicit val schema: Schema[InputCreateCaseStatus]  = Schema.derived
}

/**
 * Every field defaults to None, so a body like {"hidden": true} changes only hidden and leaves the
 * other fields as None.
 */
case class InputUpdateCaseStatus(
    @description("New position in the UI dropdown list. Set to `null` to remove the custom ordering.")
    @encodedExample(2) order: Option[UpdateOrDelete[Int]] = None,
    @description("New description. Set to `null` to remove the existing description.")
    @encodedExample("Case has been contained but investigation continues.")
    description: Option[UpdateOrDelete[Description]] = None,
    @description("New hex color code. Set to `null` to remove the custom color.")
    @encodedExample("#ffa940")
    colour: Option[UpdateOrDelete[Color]] = None,
    @description("When `true`, hides the status from the UI dropdown. Hidden statuses remain accessible through the API.")
    @encodedExample(false) hidden: Option[Boolean] = None,
    @description(
      "When `true`, closing a case with this status requires an `impactStatus`. Only a status in the *Closed* stage can require an impact, and you can't turn it off for the predefined `TruePositive` status."
    )
    @encodedExample(true) requiresImpact: Option[Boolean] = None
)

object InputUpdateCaseStatus {
  // missing fields fall back to their default values
  implicit val format: OFormat[InputUpdateCaseStatus] = Jsonx.formatCaseClassUseDefaults[InputUpdateCaseStatus]
  /**
   * Derived from the same annotated fields, so the docs list every field of the update as
   * optional.
   */
  implicit val schema: Schema[InputUpdateCaseStatus]  = Schema.derived
}

/**
 * Read-only view of a stored status. The underscore fields carry the record's identity and audit
 * data.
 */
case class OutputCaseStatus(
    @description("Unique identifier of the case status.")
    @encodedExample("~84123")
    _id: String,
    @description("Object type, always `CaseStatus`.")
    @encodedExample("CaseStatus")
    _type: String,
    @description("Date and time of the last update, as a Unix timestamp in milliseconds.")
    @encodedExample(1718723423000L) _updatedAt: Option[Date] = None,
    @description("Login of the user who last updated the status.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time the status was created, as a Unix timestamp in milliseconds.")
    @encodedExample(1718532000000L) _createdAt: Date,
    @description("Login of the user who created the status.")
    @encodedExample("emma@example.com")
    _createdBy: String,
    @description("Display name of the case status.")
    @encodedExample("Contained")
    value: String,
    @description("Stage the status belongs to. One of *New*, *In progress*, or *Closed*.")
    @encodedExample("InProgress")
    stage: String,
    @description("Position of the status in the UI dropdown list.")
    @encodedExample(2) order: Option[Int],
    @description("Human-readable description of the status.")
    @encodedExample("Case has been contained but investigation continues.")
    description: Option[String],
    @description("Hex color code used to display the status in the UI.")
    @encodedExample("#ffa940")
    colour: Option[String],
    @description("Whether the status is hidden from the UI dropdown. Hidden statuses remain accessible through the API.")
    @encodedExample(false) hidden: Boolean,
    @description("Whether closing a case with this status requires an `impactStatus`.")
    @encodedExample(false) requiresImpact: Boolean,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)
object OutputCaseStatus {
  /**
   * Plain Json.format is used here, so the defaults of _updatedAt, _updatedBy and extraData are
   * not applied when reading. The two Option fields still read as None when missing.
   */
  implicit val format: OFormat[OutputCaseStatus]          = Json.format[OutputCaseStatus]
  /**
   * Schema.derived needs a Schema for the extraData field's JsObject type. This declaration must
   * come before the schema val below, because vals in an object are initialised in order.
   */
  private implicit val schemaForJsObject: Schema[JsObject] = Schema.anyObject
  implicit val schema: Schema[OutputCaseStatus]           = Schema.derived
}
