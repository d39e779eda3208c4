/*
 * Describes the share of a case with an organization as the API returns it: audit fields, the case
 * ID, the organization, its profile on the case, its task and observable sharing rules, and
 * whether it owns the case. The companion derives a tapir schema from the annotations and a
 * play-json macro format.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Format, Json}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * The rules and the profile are plain strings that are not checked against any set of values here,
 * and unlike the other output types with audit fields, this one has no `extraData`.
 */
case class OutputShare(
    @description("Internal unique identifier of the share.")
    @encodedExample("~8364")
    _id: String,
    @description("Entity type, always `Share`.")
    @encodedExample("Share")
    _type: String,
    @description("Login of the user who created the share.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the share.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the share was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the share was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("ID of the shared case.")
    @encodedExample("~4123456789")
    caseId: String,
    @description("Name of the organization the case is shared with.")
    @encodedExample("TheOrganization2")
    organisationName: String,
    @description("Permission profile of the organization members on the case.")
    @encodedExample("analyst")
    profileName: String,
    @description("Task-sharing rule of the organization on the case.")
    @encodedExample("manual")
    taskRule: String,
    @description("Observable-sharing rule of the organization on the case.")
    @encodedExample("manual")
    observableRule: String,
    @description("Whether the organization owns the case.")
    @encodedExample(false)
    owner: Boolean
)

object OutputShare {
  implicit val schema: Schema[OutputShare] = Schema.derived
  /**
   * The field is typed as Format rather than OFormat, so callers see only the general format type
   * even though Json.format builds an object format.
   */
  implicit val format: Format[OutputShare] = Json.format[OutputShare]
}
