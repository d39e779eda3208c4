/*
 * OAuth2 client settings for a mailbox: a required client id and secret, with optional tenant,
 * authority, scopes and authorization code, mapped to JSON by a macro.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import play.api.libs.json.{Json, OFormat}

case class EmailIntakeOAuth2(
    clientId: String,
    tenantId: Option[String],
    secret: String,
    authority: Option[String],
    scopes: Option[Set[String]],
    authorizationCode: Option[String]
)
object EmailIntakeOAuth2 {
  implicit val format: OFormat[EmailIntakeOAuth2] = Json.format[EmailIntakeOAuth2]
}
