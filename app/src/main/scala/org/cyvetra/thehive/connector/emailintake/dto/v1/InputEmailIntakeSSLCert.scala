/*
 * JSON input holding a certificate's PEM data and an optional type. The companion derives a tapir
 * schema, whose annotations supply the description and examples, and a Play JSON format.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputEmailIntakeSSLCert(
    @description("PEM-encoded certificate data.")
    @encodedExample("-----BEGIN CERTIFICATE-----\n...\n-----END CERTIFICATE-----")
    data: String,
    @description("Certificate type identifier.")
    @encodedExample("PEM")
    `type`: Option[String] = None
)

object InputEmailIntakeSSLCert {
  implicit val schema: Schema[InputEmailIntakeSSLCert]  = Schema.derived
  /**
   * When type is absent from the JSON it takes its default None instead of failing the parse.
   */
  implicit val format: OFormat[InputEmailIntakeSSLCert] = Jsonx.formatCaseClassUseDefaults[InputEmailIntakeSSLCert]
}
