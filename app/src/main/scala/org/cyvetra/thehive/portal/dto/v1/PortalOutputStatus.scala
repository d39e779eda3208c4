/*
 * Pairs a version string with a raw JSON config object, serialized by Play JSON and documented by
 * Tapir.
 */
package org.cyvetra.thehive.portal.dto.v1

import sttp.tapir.json.play.schemaForPlayJsObject
import play.api.libs.json._
import sttp.tapir.Schema

case class PortalOutputStatus(version: String, config: JsObject)

object PortalOutputStatus {
  /**
   * Derivation relies on the imported schemaForPlayJsObject to describe the JsObject field.
   */
  implicit val schema: Schema[PortalOutputStatus] = Schema.derived
  implicit val format: OFormat[PortalOutputStatus] = Json.format[PortalOutputStatus]
}
