/*
 * Represents a certificate in email intake API output, with a tapir schema for API documentation
 * and a Play JSON format for reading and writing it.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class OutputEmailIntakeSSLCert(
    @description("PEM-encoded certificate data.")
    @encodedExample("-----BEGIN CERTIFICATE-----\n...\n-----END CERTIFICATE-----")
    data: String,
    @description("Certificate type identifier.")
    @encodedExample("PEM")
    `type`: Option[String]
)
object OutputEmailIntakeSSLCert {
  /**
   * Derivation picks up the description and encodedExample annotations on each field.
   */
  implicit val schema: Schema[OutputEmailIntakeSSLCert] = Schema.derived
  /**
   * The backquoted `type` field is written under the JSON key "type".
   */
  implicit val format: OFormat[OutputEmailIntakeSSLCert] = Jsonx.formatCaseClassUseDefaults[OutputEmailIntakeSSLCert]
}
