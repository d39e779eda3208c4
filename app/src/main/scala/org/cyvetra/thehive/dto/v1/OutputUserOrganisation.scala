/*
 * Describes one of a user's organisation memberships as returned by the API, with Play JSON
 * conversion and a tapir schema that carries the field annotations into API docs.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.generic.auto._
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class OutputUserOrganisation(
    @description("Organization name.")
    @encodedExample("TheOrganization")
    organisation: String,
    @description("Permission profile of the user in this organization.")
    @encodedExample("analyst")
    profile: String,
    @description(
      "Whether this is the user's default organization, used when signing in and when the `X-Organisation` header is not specified in API requests."
    )
    @encodedExample(true)
    default: Boolean
)

object OutputUserOrganisation {
  /**
   * The macro maps each field to a JSON key of the same name, so renaming a field changes the wire
   * format.
   */
  implicit val format: OFormat[OutputUserOrganisation] = Json.format[OutputUserOrganisation]
  /**
   * Derivation reads the description and example annotations above, so they appear in the
   * generated schema.
   */
  implicit val schema: Schema[OutputUserOrganisation]  = Schema.derived
}
