/*
 * Request body for changing a user's password, holding the new and current password, with a Play
 * JSON format and a Tapir schema derived from it.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String128
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto.schemaForCaseClass

case class InputChangeUserPassword(
    @description("New password for the user account.")
    @encodedExample("N3wStr0ngP@ss!")
    password: String128,
    @description("Current password for the user account.")
    @encodedExample("Str0ngP@ssw0rd!")
    currentPassword: String128
)

object InputChangeUserPassword {
  /**
   * The macro-derived format uses the field names as JSON keys, so requests must send password and
   * currentPassword.
   */
  implicit val format: OFormat[InputChangeUserPassword] = Json.format[InputChangeUserPassword]
  /**
   * The derived schema carries each field's description and encodedExample annotations into the
   * generated API docs.
   */
  implicit val schema: Schema[InputChangeUserPassword]  = Schema.derived
}
