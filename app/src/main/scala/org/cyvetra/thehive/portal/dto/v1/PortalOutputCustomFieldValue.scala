/*
 * Models one custom field value sent out by the portal API, with Play JSON and tapir schema both
 * derived from the same case class.
 */
package org.cyvetra.thehive.portal.dto.v1

import play.api.libs.json.{JsObject, JsValue, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.generic.auto._
import sttp.tapir.json.play._

object PortalOutputCustomFieldValue {
  implicit val schemaJson: Schema[JsObject]                          = schemaForPlayJsObject
  /**
   * The macro format maps fields by name, so JSON uses the keys "_id" and "type" unchanged.
   */
  implicit val format: OFormat[PortalOutputCustomFieldValue]         = Json.format[PortalOutputCustomFieldValue]
  implicit val schema: Schema[PortalOutputCustomFieldValue]          = Schema.derived
}

case class PortalOutputCustomFieldValue(_id: String, name: String, `type`: String, value: JsValue, order: Int)
