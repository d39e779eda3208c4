/*
 * Holds the OAuth 2.0 settings a client submits for email intake: two required credentials plus
 * optional fields that depend on the provider. The companion gives a Tapir schema, which takes its
 * descriptions and examples from the field annotations, and a Play JSON format built by Jsonx, so
 * one type drives both the API docs and request parsing.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * Only clientId and secret are required; the descriptions say which provider needs tenantId,
 * redirectUri or authorizationCode, but nothing here checks that. The scopes array becomes a Set,
 * so a duplicate scope is dropped when the JSON is read.
 */
case class InputEmailIntakeOAuth2(
    @description("OAuth 2.0 client ID from the identity provider.")
    @encodedExample("a1b2c3d4-e5f6-7890-abcd-ef1234567890")
    clientId: String,
    @description("Tenant ID from Microsoft Entra ID. Required for Microsoft 365 and Microsoft Graph API providers.")
    @encodedExample("f8a9b0c1-d2e3-4f56-7890-abcdef123456")
    tenantId: Option[String],
    @description("OAuth 2.0 client secret from the identity provider.")
    @encodedExample("~Q8Mxx-client-secret-placeholder")
    secret: String,
    @description("OAuth 2.0 authority URL. Defaults to the Microsoft identity platform endpoint when using Microsoft providers.")
    @encodedExample("https://login.microsoftonline.com/")
    authority: Option[String],
    @description("OAuth 2.0 permission scopes required by the application.")
    @encodedExample("""["https://mail.google.com/"]""")
    scopes: Option[Set[String]],
    @description("Redirect URI registered in the OAuth 2.0 application. Required for authorization code flows such as Google Workspace.")
    @encodedExample("https://thehive.example.com")
    redirectUri: Option[String],
    @description(
      "Authorization code from the OAuth 2.0 consent flow. Used only for Google Workspace configurations. Obtain this by calling `POST /api/v1/connector/email-intake/config/authorizationCode`."
    )
    @encodedExample("4/0AfJohXm-authorization-code-placeholder")
    authorizationCode: Option[String]
)

object InputEmailIntakeOAuth2 {
  /**
   * Derived at compile time from the case class, so adding or renaming a field changes the
   * documented request shape along with it.
   */
  implicit val schema: Schema[InputEmailIntakeOAuth2] = Schema.derived
  /**
   * Jsonx takes the JSON key names from the field names through the imported encoder, which must
   * stay in scope as an implicit for this line to compile.
   */
  implicit val format: OFormat[InputEmailIntakeOAuth2] = Jsonx.formatCaseClass[InputEmailIntakeOAuth2]
}
