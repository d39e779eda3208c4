/*
 * Holds one organisation membership for a user: the organisation name, the profile granted there
 * and an optional default flag, with a Play JSON codec and a Tapir schema in the companion.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}

case class InputUserOrganisation(
    @description(
      "Organization name. Must match an existing organization. Use `POST /api/v1/query` with `listOrganisation` to retrieve available organizations."
    )
    @encodedExample("TheOrganization")
    organisation: String128,
    @description(
      "Permission profile for the user in this organization. Must match an existing profile. Use `GET /api/v1/profile` to list available profiles."
    )
    @encodedExample("analyst")
    profile: String64,
    @description(
      "Whether this is the user's default organization. On sign-in, the user's session starts in this organization's context. For API requests, this organization is used when the `X-Organisation` header isn't specified."
    )
    @default(Some(false))
    @encodedExample(true) default: Option[Boolean]
)

object InputUserOrganisation {
  implicit val format: OFormat[InputUserOrganisation] = Json.format[InputUserOrganisation]
  /**
   * Derivation reads the field annotations, so descriptions, examples and the default reach
   * generated API docs.
   */
  implicit val schema: Schema[InputUserOrganisation]  = Schema.derived
}
