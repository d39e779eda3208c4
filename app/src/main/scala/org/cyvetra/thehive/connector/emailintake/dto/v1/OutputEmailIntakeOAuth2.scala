/*
 * Defines the OAuth 2.0 credential block returned by the email intake API. Tapir annotations on
 * each field supply the API documentation text and examples, and the companion object provides
 * both the documentation schema and a Play JSON format for reading and writing it.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations._

/**
 * Only clientId and secret are required; the other four fields are Options, so a client needs to
 * send only the ones its provider uses.
 */
case class OutputEmailIntakeOAuth2(
    @description("OAuth 2.0 client ID.")
    @encodedExample("a1b2c3d4-e5f6-7890-abcd-ef1234567890")
    clientId: String,
    @description("Tenant ID from Microsoft Entra ID. Present for Microsoft 365 and Microsoft Graph API providers.")
    @encodedExample("f8a9b0c1-d2e3-4f56-7890-abcdef123456")
    tenantId: Option[String],
    @description("OAuth 2.0 client secret.")
    @encodedExample("~Q8Mxx-client-secret-placeholder")
    secret: String,
    @description("OAuth 2.0 authority URL.")
    @encodedExample("https://login.microsoftonline.com/")
    authority: Option[String],
    @description("OAuth 2.0 permission scopes.")
    @encodedExample("""["https://mail.google.com/"]""")
    scopes: Option[Set[String]],
    @description("Authorization code from the Google Workspace OAuth 2.0 consent flow.")
    @encodedExample("4/0AfJohXm-authorization-code-placeholder")
    authorizationCode: Option[String]
)

object OutputEmailIntakeOAuth2 {
  implicit val schema: Schema[OutputEmailIntakeOAuth2]  = Schema.derived
  /**
   * The JSON keys are the field names as written, for example clientId and authorizationCode.
   */
  implicit val format: OFormat[OutputEmailIntakeOAuth2] = Jsonx.formatCaseClass[OutputEmailIntakeOAuth2]
}
