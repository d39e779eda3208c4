/*
 * Describes a task log as the API returns it: audit fields, message, date, attached files, an
 * optional timeline pin and requested extra data. The companion derives a play-json format and a
 * tapir schema from the case class and its annotations, so adding or renaming a field changes both
 * the JSON keys and the documented shape at once. Dates are written as millisecond numbers by
 * play-json's default Date writes.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * Fields with defaults may be left out when building one; `attachments` needs an implicit format
 * and schema for OutputAttachment in scope.
 */
case class OutputLog(
    @description("Internal unique identifier of the task log.")
    @encodedExample("~36896")
    _id: String,
    @description("Entity type, always `Log`.")
    @encodedExample("Log")
    _type: String,
    @description("Login of the user who created the task log.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the task log.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the task log was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    _createdAt: Date,
    @description("Date and time when the task log was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    _updatedAt: Option[Date] = None,
    @description("Content of the task log.")
    @encodedExample("Workstation disconnected from the network at 10:42.")
    message: String,
    @description("Date of the task log. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    date: Date,
    @description("Files attached to the task log.")
    attachments: Seq[OutputAttachment] = Nil,
    @description("Date at which the task log is pinned in the case timeline. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    includeInTimeline: Option[Date] = None,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputLog {
  /**
   * WithDefaultValues makes reads fill a missing key from its default, so a body without
   * `attachments` or `extraData` reads as Nil and an empty object instead of failing; None options
   * are left out on write.
   */
  implicit val format: OFormat[OutputLog] = Json.using[Json.WithDefaultValues].format[OutputLog]
  /**
   * The tapir play import above supplies the schema for the JsObject field.
   */
  implicit val schema: Schema[OutputLog]  = Schema.derived
}
