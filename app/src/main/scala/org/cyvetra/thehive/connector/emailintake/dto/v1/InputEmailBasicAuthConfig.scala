/*
 * Holds a mailbox password for basic authentication, with a Play JSON format and a tapir schema
 * both derived from the case class.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputEmailBasicAuthConfig(
    @description("Password for the mailbox account.")
    @encodedExample("P@ssw0rd!")
    password: String
)

object InputEmailBasicAuthConfig {
  /**
   * The derived format reads and writes an object whose single key is password.
   */
  implicit val format: OFormat[InputEmailBasicAuthConfig] = Jsonx.formatCaseClass[InputEmailBasicAuthConfig]
  /**
   * Schema.derived picks up the field annotations for the API documentation.
   */
  implicit val schema: Schema[InputEmailBasicAuthConfig]  = Schema.derived
}
