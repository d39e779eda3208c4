/*
 * Mailbox login details: the email address, plus basic-auth and OAuth2 settings that may each be
 * absent.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import play.api.libs.json.{Json, OFormat}

case class EmailIntakeCredential(email: String, basicAuth: Option[EmailIntakeBasicAuth], oAuth2: Option[EmailIntakeOAuth2])
object EmailIntakeCredential {
  implicit val format: OFormat[EmailIntakeCredential] = Json.format[EmailIntakeCredential]
}
