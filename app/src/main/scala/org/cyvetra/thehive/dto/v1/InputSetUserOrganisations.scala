/*
 * Request body carrying the full list of organisation memberships for a user account, with JSON
 * conversion and an API schema.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description

case class InputSetUserOrganisations(
    @description("Complete list of organizations the user account belongs to. Replaces all existing memberships for the user account.")
    organisations: Seq[InputUserOrganisation]
)

object InputSetUserOrganisations {
  /**
   * The JSON key is "organisations", and this needs an implicit format for InputUserOrganisation.
   */
  implicit val format: OFormat[InputSetUserOrganisations] = Json.format[InputSetUserOrganisations]
  implicit val schema: Schema[InputSetUserOrganisations]  = Schema.derived
}
