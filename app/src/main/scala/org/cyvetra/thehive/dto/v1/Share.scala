/*
 * Request bodies for the case-sharing endpoints: creating shares, adding organisations, removing
 * organisations, and changing a share's profile. Each case class pairs a tapir Schema, which
 * carries the field annotations into the API docs, with a Play JSON Format built by macro, so JSON
 * keys equal field names and a body missing a field fails to parse.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.String64
import play.api.libs.json.{Format, Json}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputCreateShares(
  @description("List of sharing configurations, each specifying an organization, permission profile, and sharing rules for tasks and observables.")
  shares: Seq[InputShare]
)

object InputCreateShares {
  implicit val schema: Schema[InputCreateShares] = Schema.derived
  /**
   * The macro needs an implicit Format for InputShare in scope; an empty shares array still
   * parses.
   */
  implicit val format: Format[InputCreateShares] = Json.format[InputCreateShares]
}

case class InputCreateShare(
  @description("""Names or IDs of the organizations to share with. Each must match an existing linked organization.
        |Use `GET /api/v1/organisation/{orgId}/links` to list linked organizations.""".stripMargin)
  @encodedExample(List("TheOrganization1", "TheOrganization2"))
  organisations: Seq[EntityIdOrName]
)

object InputCreateShare {
  implicit val schema: Schema[InputCreateShare] = Schema.derived
  /**
   * Each entry is decoded by EntityIdOrName's own Format, and nothing here rejects duplicates or
   * unknown organisations.
   */
  implicit val format: Format[InputCreateShare] = Json.format[InputCreateShare]
}

case class InputRemoveShares(
  @description("""Names or IDs of the organizations to remove from sharing.
        |Use `GET /api/v1/case/{caseId}/shares` to list current shares and identify organizations.""".stripMargin)
  @encodedExample(List("TheOrganization1", "TheOrganization2"))
  organisations: Seq[EntityIdOrName]
)

object InputRemoveShares {
  implicit val schema: Schema[InputRemoveShares] = Schema.derived
  /**
   * A body looks like {"organisations": ["TheOrganization1"]}, the same shape InputCreateShare
   * accepts.
   */
  implicit val format: Format[InputRemoveShares] = Json.format[InputRemoveShares]
}

case class InputUpdateShare(
  @description("""Profile that defines the permissions of the organization members on this case. Must match an existing profile.
        |Use `POST /api/v1/query` with `listProfile` to retrieve available permission profiles. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/).""".stripMargin)
  @encodedExample("analyst")
  profile: String64
)

object InputUpdateShare {
  implicit val schema: Schema[InputUpdateShare] = Schema.derived
  /**
   * Only the profile key is read, and String64's Format decides which values are accepted.
   */
  implicit val format: Format[InputUpdateShare] = Json.format[InputUpdateShare]
}
