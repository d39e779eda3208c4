/*
 * Defines a portal request body for creating a case from a title and markdown description, with a
 * derived tapir schema and Play JSON codec.
 */
package org.cyvetra.thehive.portal.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description

case class PortalInputCreateCase(
    title: String512,
    @description("Description of the case, supports markdown") description: Description
)

object PortalInputCreateCase {
  implicit val schema: Schema[PortalInputCreateCase] = Schema.derived
  /**
   * Play's JSON macro reads and writes the keys "title" and "description", matching the field
   * names exactly.
   */
  implicit val format: OFormat[PortalInputCreateCase] = Json.format[PortalInputCreateCase]
}
