/*
 * Holds the Google Workspace redirect URI and scope, which can be read either from JSON or from
 * the application configuration.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import play.api.Configuration
import play.api.libs.json.{Json, OFormat}

case class EmailIntakeGoogleWorkspace(redirectURI: String, scope: String)

object EmailIntakeGoogleWorkspace {
  implicit val format: OFormat[EmailIntakeGoogleWorkspace] = Json.format[EmailIntakeGoogleWorkspace]

  /**
   * Reads googleWorkspace.redirectURI and googleWorkspace.scope; config.get throws if either key
   * is missing or is not a string.
   */
  def apply(config: Configuration): EmailIntakeGoogleWorkspace =
    EmailIntakeGoogleWorkspace(
      redirectURI = config.get[String]("googleWorkspace.redirectURI"),
      scope = config.get[String]("googleWorkspace.scope")
    )
}
