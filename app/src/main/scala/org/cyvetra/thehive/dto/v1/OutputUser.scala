/*
 * Describes a user account as the API returns it for the current organization: audit fields, login
 * and name, email, whether it has an API key, password or multi-factor setup, its lock state, its
 * profile and permissions in the current organization, avatar path, its organizations with their
 * profiles, account type, default organization and requested extra data. The format is built with
 * Jsonx from play-json-extensions, using the imported encoder for field names, and the schema is
 * built from the annotations. Unlike the other output types with audit fields, it has no `_type`
 * field.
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
 * The has-flags only report presence, since no key, password or MFA secret is a field of this
 * class; `organisations` defaults to Nil and `permissions` is a Set, so a repeated permission is
 * kept once.
 */
case class OutputUser(
    @description("Internal unique identifier of the user account.")
    @encodedExample("~8248")
    _id: String,
    @description("Login of the user who created the account.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the account.")
    @encodedExample("admin@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the account was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the account was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Login of the user account.")
    @encodedExample("sami@example.com")
    login: String,
    @description("Display name of the user account.")
    @encodedExample("Sami Analyst")
    name: String,
    @description("Email address for notifications.")
    @encodedExample("sami@example.com")
    email: Option[String] = None,
    @description("Whether the account has an API key.")
    @encodedExample(false)
    hasKey: Boolean,
    @description("Whether the account has a password.")
    @encodedExample(true)
    hasPassword: Boolean,
    @description("Whether the account has multi-factor authentication set up.")
    @encodedExample(false)
    hasMFA: Boolean,
    @description("Whether the account is locked.")
    @encodedExample(false)
    locked: Boolean,
    @description("Permission profile of the user in the current organization.")
    @encodedExample("analyst")
    profile: String,
    @description("Permissions of the user in the current organization.")
    @encodedExample("[\"manageCase/create\", \"manageTask\"]")
    permissions: Set[String],
    @description("Current organization of the user.")
    @encodedExample("TheOrganization")
    organisation: String,
    @description("Path of the avatar image of the user.")
    @encodedExample("api/v1/user/~8248/avatar/4b2a4f1c")
    avatar: Option[String] = None,
    @description("Organizations of the user, with the profile in each one.")
    organisations: Seq[OutputUserOrganisation] = Nil,
    @description("Type of the user account: `Normal`, `Service` or `External`.")
    @encodedExample("Normal")
    `type`: String,
    @description("Default organization of the user.")
    @encodedExample("TheOrganization")
    defaultOrganisation: Option[String] = None,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputUser {
  /**
   * Keys with defaults, such as `organisations`, `avatar` or `defaultOrganisation`, are filled
   * when missing on read; a missing required key such as `profile`, `permissions` or `type` makes
   * the read fail.
   */
  implicit val format: OFormat[OutputUser] = Jsonx.formatCaseClassUseDefaults[OutputUser]
  /**
   * Needs OutputUserOrganisation's schema and format in scope for the `organisations` field.
   */
  implicit val schema: Schema[OutputUser]  = Schema.derived
}
