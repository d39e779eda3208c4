/*
 * Output model for a mailbox credential: an email or username plus optional basic-auth and OAuth
 * 2.0 settings, with a Tapir schema for API docs and a Play JSON format for serialization.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class OutputEmailIntakeCredential(
  @description("Email address or username for the mailbox account.")
  @encodedExample("emma@example.com")
  email: String,
  @description("HTTP Basic authentication credentials when basic auth is configured.")
  basicAuth: Option[OutputEmailIntakeBasicAuth],
  @description("OAuth 2.0 credentials when OAuth 2.0 is configured.")
  oAuth2: Option[OutputEmailIntakeOAuth2]
)

object OutputEmailIntakeCredential {
  /**
   * The derived schema picks up the field annotations as descriptions and examples.
   */
  implicit val schema: Schema[OutputEmailIntakeCredential] = Schema.derived
  /**
   * Option fields set to None are left out when written, and missing keys read back as None.
   */
  implicit val format: OFormat[OutputEmailIntakeCredential] = Json.format[OutputEmailIntakeCredential]
}
