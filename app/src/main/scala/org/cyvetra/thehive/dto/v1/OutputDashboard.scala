/*
 * Defines the JSON view of a dashboard, with a Play JSON format and a tapir Schema derived from
 * the same annotated fields. The layout and widgets travel as one free-form JSON object in
 * `definition`.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * The schema describes `definition` only as an object, whatever layout and widgets it holds;
 * `version` tells which definition version that object follows. `writable` reflects the current
 * user, so one dashboard can serialise differently for two users.
 */
case class OutputDashboard(
    @description("Internal unique identifier of the dashboard.")
    @encodedExample("~32768")
    _id: String,
    @description("Entity type, always `Dashboard`.")
    @encodedExample("Dashboard")
    _type: String,
    @description("Login of the user who created the dashboard.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the dashboard.")
    @encodedExample("lucas@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the dashboard was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the dashboard was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Title of the dashboard.")
    @encodedExample("SOC activity")
    title: String,
    @description("Group of the dashboard.")
    @encodedExample("SOC")
    group: Option[String] = None,
    @description("Description of the dashboard.")
    @encodedExample("Cases and alerts handled by the SOC this month.")
    description: String,
    @description("Visibility of the dashboard: `Private`, `Shared` or `Deleted`.")
    @encodedExample("Shared")
    status: String,
    @description("Definition of the dashboard: its layout and widgets.")
    definition: JsObject,
    @description("Whether the current user can edit the dashboard.")
    @encodedExample(true)
    writable: Boolean,
    @description("Version of the dashboard definition.")
    @encodedExample(1)
    version: Int,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputDashboard {
  /**
   * With defaults, absent `group`, `_updatedBy` and `_updatedAt` read as None and an absent
   * `extraData` as an empty object. `definition`, `writable` and `version` must be present.
   */
  implicit val format: OFormat[OutputDashboard] = Json.using[Json.WithDefaultValues].format[OutputDashboard]
  implicit val schema: Schema[OutputDashboard]  = Schema.derived
}
