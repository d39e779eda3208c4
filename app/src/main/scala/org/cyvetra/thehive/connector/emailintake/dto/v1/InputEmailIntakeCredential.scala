/*
 * Defines the versioned API input for a mailbox credential: a login identifier plus optional
 * basic-auth and OAuth 2.0 blocks. The companion supplies a Tapir schema for API docs and a Play
 * JSON format for reading and writing the payload.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * The types accept both, one, or neither of basicAuth and oAuth2; nothing here checks which is
 * set.
 */
case class InputEmailIntakeCredential(
    @description("Email address or username for the mailbox account.")
    @encodedExample("emma@example.com")
    email: String,
    @description("HTTP Basic authentication credentials. Use for IMAP server providers with password-based authentication.")
    basicAuth: Option[InputEmailBasicAuthConfig],
    @description(
      "OAuth 2.0 credentials. Required for Google Workspace, Microsoft 365, and Microsoft Graph API providers. Requires a Platinum or One license."
    )
    oAuth2: Option[InputEmailIntakeOAuth2]
)

object InputEmailIntakeCredential {
  /**
   * Derivation reads the description and encodedExample annotations into the published schema.
   */
  implicit val schema: Schema[InputEmailIntakeCredential]  = Schema.derived
  implicit val format: OFormat[InputEmailIntakeCredential] = Jsonx.formatCaseClass[InputEmailIntakeCredential]
}
