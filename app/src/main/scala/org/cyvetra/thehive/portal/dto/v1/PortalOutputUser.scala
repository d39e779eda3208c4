/*
 * Shapes a user as the portal returns it; Play JSON and tapir both derive from the case class
 * fields, so renaming a field changes its JSON name and schema.
 */
package org.cyvetra.thehive.portal.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.json.play.schemaForPlayJsObject

case class PortalOutputUser(
    _id: String,
    login: String,
    name: String,
    @Schema.annotations.description("Path of the avatar image of the user")
    avatar: Option[String] = None,
    extraData: JsObject = JsObject.empty
)

object PortalOutputUser {
  implicit val format: OFormat[PortalOutputUser] = Json.format[PortalOutputUser]
  implicit val schema: Schema[PortalOutputUser]  = Schema.derived
}
