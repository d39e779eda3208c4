/*
 * Request body carrying one new login, typed as EmailAddress, with a Play JSON codec and a Tapir
 * schema derived from it.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.EmailAddress
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputSetUserLogin(
    @description("New login for the user account. Must be a valid email address and must not already be in use by another account.")
    @encodedExample("lucas@example.com")
    login: EmailAddress
)

object InputSetUserLogin {
  /**
   * Macro-derived; reads and writes an object keyed login.
   */
  implicit val format: OFormat[InputSetUserLogin] = Json.format[InputSetUserLogin]
  implicit val schema: Schema[InputSetUserLogin]  = Schema.derived
}
