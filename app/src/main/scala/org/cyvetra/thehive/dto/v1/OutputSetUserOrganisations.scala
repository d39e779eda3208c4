/*
 * Response to a change of a user's organizations, listing each organization the account belongs to
 * afterwards with its profile.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description

case class OutputSetUserOrganisations(
    @description("Organizations the user account belongs to after the change, with the profile in each one.")
    organisations: Seq[OutputUserOrganisation]
)

object OutputSetUserOrganisations {
  /**
   * Needs OutputUserOrganisation's implicit format and schema in scope.
   */
  implicit val format: OFormat[OutputSetUserOrganisations] = Json.format[OutputSetUserOrganisations]
  implicit val schema: Schema[OutputSetUserOrganisations]  = Schema.derived
}
