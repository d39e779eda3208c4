/*
 * One group's organisation and profile, with a Play JSON reader and writer.
 */
package org.cyvetra.thehive.enterprise.services

import play.api.libs.json.{Json, OFormat}

case class GroupMapping(group: String, organisation: String, profile: String)

object GroupMapping {
  implicit val format: OFormat[GroupMapping] = Json.format[GroupMapping]
}
