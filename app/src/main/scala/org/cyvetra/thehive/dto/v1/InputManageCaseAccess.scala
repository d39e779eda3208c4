/*
 * Request body holding one Access value, with a derived tapir schema and Play JSON format, so it
 * reads as an object with an access field.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema

case class InputManageCaseAccess(access: org.cyvetra.thehive.dto.Access)

object InputManageCaseAccess {
  implicit val schema: Schema[InputManageCaseAccess]  = Schema.derived
  implicit val format: OFormat[InputManageCaseAccess] = Json.format[InputManageCaseAccess]
}
