/*
 * Describes the email-intake provider settings a client submits, with constructor defaults for the
 * IMAP connection settings. The companion derives a Tapir schema for API documentation and a Play
 * JSON format that reads and writes the same shape.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema

/**
 * The Schema default annotations only document values; on input the constructor defaults apply, so
 * {"name":"imap","host":"h"} yields protocol imap, port 993, ssl true, startTLS false and
 * checkServerIdentity true.
 */
case class InputEmailIntakeProvider(
    @Schema.annotations.description("Email provider type. Use `GET /api/v1/connector/email-intake/providers` to list available providers.")
    @Schema.annotations.encodedExample("imap")
    name: EmailIntakeProviderName,
    @Schema.annotations.description("Hostname of the IMAP server. Required when using a custom IMAP provider.")
    @Schema.annotations.encodedExample("outlook.office365.com")
    host: Option[String],
    @Schema.annotations.description("IMAP protocol variant to use.")
    @Schema.annotations.encodedExample("imap")
    @Schema.annotations.default("imap")
    protocol: String = "imap",
    @Schema.annotations.description("Port number for the IMAP server.")
    @Schema.annotations.encodedExample(993)
    @Schema.annotations.default("993")
    port: Int = 993,
    @Schema.annotations.description("Enables SSL for the IMAP connection.")
    @Schema.annotations.encodedExample(true)
    @Schema.annotations.default("true")
    ssl: Boolean = true,
    @Schema.annotations.description("Enables STARTTLS for the IMAP connection.")
    @Schema.annotations.encodedExample(false)
    @Schema.annotations.default("false")
    startTLS: Boolean = false,
    @Schema.annotations.description(
      "Turns off host name verification against the SSL certificate when set to `false`. Don't deactivate this in production environments."
    )
    @Schema.annotations.encodedExample(true)
    @Schema.annotations.default("true")
    checkServerIdentity: Boolean = true,
    @Schema.annotations.description(
      "PEM certificate authority certificates to trust for the IMAP server SSL connection. Required when the server uses a certificate from an internal CA or a self-signed certificate."
    )
    certificates: Option[List[InputEmailIntakeSSLCert]]
)

object InputEmailIntakeProvider {
  /**
   * Derived from the case class at compile time, so the field annotations supply its descriptions,
   * examples and documented defaults.
   */
  implicit val schema: Schema[InputEmailIntakeProvider] = Schema.derived[InputEmailIntakeProvider]

  /**
   * The use-defaults format fills an absent field that has a constructor default with that default
   * instead of failing, so short request bodies stay valid.
   */
  implicit val format: OFormat[InputEmailIntakeProvider] = Jsonx.formatCaseClassUseDefaults[InputEmailIntakeProvider]
}
