/*
 * Declares the request and response shapes for portal comments: input carries only a message,
 * output adds id, type, author, timestamps and an edit flag. Both get derived Play JSON formats
 * and Tapir schemas.
 */
package org.cyvetra.thehive.portal.dto.v1

import org.cyvetra.thehive.dto.Description
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema

import java.util.Date

case class PortalInputComment(message: Description)

object PortalInputComment {
  implicit val format: OFormat[PortalInputComment] = Json.format[PortalInputComment]
  implicit val schema: Schema[PortalInputComment]  = Schema.derived
}

case class PortalOutputComment(
    _id: String,
    _type: String,
    createdBy: String,
    createdAt: Date,
    updatedAt: Option[Date] = None,
    updatedBy: Option[String] = None,
    message: String,
    isEdited: Boolean
)

object PortalOutputComment {
  /**
   * Derived from the fields, so the optional update fields are omitted from JSON when None.
   */
  implicit val format: OFormat[PortalOutputComment] = Json.format[PortalOutputComment]
  implicit val schema: Schema[PortalOutputComment]  = Schema.derived
}
