/*
 * Request body carrying one new password as a String128, paired with a derived Play JSON codec and
 * Tapir schema.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.String128
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputSetUserPassword(
    @description("New password for the user account.")
    @encodedExample("Str0ngP@ssw0rd!")
    password: String128
)

object InputSetUserPassword {
  implicit val format: OFormat[InputSetUserPassword] = Json.format[InputSetUserPassword]
  /**
   * Derivation carries the field annotations into the API schema.
   */
  implicit val schema: Schema[InputSetUserPassword]  = Schema.derived
}
