/*
 * Describes a permission profile as the API returns it: audit fields, its name, granted
 * permissions, whether it can be edited, whether it belongs to the admin organization, its type
 * and requested extra data. The companion derives a play-json format with default values and a
 * tapir schema from the annotated fields.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * `permissions` is an ordered Seq with no default, so it must be present on read; `type` is
 * backquoted because it is a Scala keyword, and it still appears as the JSON key `type`.
 */
case class OutputProfile(
    @description("Internal unique identifier of the profile.")
    @encodedExample("~4232")
    _id: String,
    @description("Entity type, always `Profile`.")
    @encodedExample("Profile")
    _type: String,
    @description("Login of the user who created the profile.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the profile.")
    @encodedExample("admin@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the profile was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the profile was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Name of the profile.")
    @encodedExample("SOC-Tier1-Analyst")
    name: String,
    @description("Permissions of the profile.")
    @encodedExample("""["manageCase/create", "manageCase/update", "manageObservable", "manageTask"]""")
    permissions: Seq[String],
    @description("Whether the profile can be edited; the built-in profiles can't.")
    @encodedExample(true)
    editable: Boolean,
    @description("Whether the profile is a profile of the admin organization.")
    @encodedExample(false)
    isAdmin: Boolean,
    @description("Type of the profile: `Organisation`, `Admin` or `External`.")
    @encodedExample("Organisation")
    `type`: String,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputProfile {
  /**
   * With WithDefaultValues, only `_updatedBy`, `_updatedAt` and `extraData` may be missing from
   * input; `editable`, `isAdmin` and `type` must be present.
   */
  implicit val format: OFormat[OutputProfile] = Json.using[Json.WithDefaultValues].format[OutputProfile]
  implicit val schema: Schema[OutputProfile]  = Schema.derived
}
