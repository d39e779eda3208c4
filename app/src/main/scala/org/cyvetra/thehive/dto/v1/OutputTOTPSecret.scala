/*
 * Defines the API response carrying a TOTP secret and its otpauth URI, with a Play JSON format and
 * a Tapir schema derived from the case class.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto._

case class OutputTOTPSecret(
    @description(
      "Base32-encoded secret used to generate time-based one-time passwords for your account. Send it back in the `secret` field of `POST /api/v1/auth/totp/set` to activate it."
    )
    @encodedExample("JBVGD3FQSBEY1QTX")
    secret: String,
    @description("otpauth URI containing `secret`, rendered as a QR code in TheHive interface for you to scan with an authenticator app.")
    @encodedExample("otpauth://totp/TheHive:user@company.example?secret=JBVGD3FQSBEY1QTX&issuer=TheHive")
    uri: String
)

object OutputTOTPSecret {
  /**
   * Json.format uses each field name as the JSON key, so renaming a field changes the wire format.
   */
  implicit val format: OFormat[OutputTOTPSecret] = Json.format[OutputTOTPSecret]
  implicit val schema: Schema[OutputTOTPSecret]  = Schema.derived
}
