/*
 * Defines the request bodies for creating and updating profiles. Each is paired with a Play JSON
 * format that reads and writes it, and with a tapir schema derived from the field annotations, so
 * the descriptions and examples in the API docs come from the same case classes that are decoded.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * Only name and permissions are required in the JSON; a missing or null type decodes to None.
 * Because permissions is a Set, a list with repeated entries collapses to distinct values.
 */
case class InputCreateProfile(
    @description(
        """Profile type:
        |- `Organisation`: for users in non-admin organizations.
        |- `Admin`: for users in the Admin organization.
        |- `External`: for [TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/) users. Requires a Platinum or One license.
        |
        |If omitted, TheHive infers the type from the provided permissions.""".stripMargin
    )
    @encodedExample("Organisation")
    `type`: Option[ProfileType] = None,
    @description("Name of the profile.")
    @encodedExample("SOC-Tier1-Analyst")
    name: String64,
    @description(
        """Permissions to assign to the profile.
        |Use `GET /api/v1/permission` to list all available permissions.""".stripMargin
    )
    @encodedExample("""["manageCase/create", "manageCase/update", "manageObservable", "manageTask"]""")
    permissions: Set[String64]
)

object InputCreateProfile {
  /**
   * The macro needs implicit formats for ProfileType and String64 in scope, which the dto wildcard
   * import supplies.
   */
  implicit val format: OFormat[InputCreateProfile] = Json.format[InputCreateProfile]
  implicit val schema: Schema[InputCreateProfile]  = Schema.derived
}

/**
 * Both fields are optional, so an empty object decodes to an update with neither field set.
 */
case class InputUpdateProfile(
    @description("New name for the profile.")
    @encodedExample("SOC-Tier1-Analyst")
    name: Option[String64] = None,
    @description(
        """Replaces all current permissions with this set.
        |Use `GET /api/v1/permission` to list all available permissions.""".stripMargin
    )
    @encodedExample("""["manageCase/create", "manageCase/update", "manageObservable", "manageTask"]""")
    permissions: Option[Set[String64]] = None
)

object InputUpdateProfile {
  implicit val format: OFormat[InputUpdateProfile] = Json.format[InputUpdateProfile]
  implicit val schema: Schema[InputUpdateProfile]  = Schema.derived
}
