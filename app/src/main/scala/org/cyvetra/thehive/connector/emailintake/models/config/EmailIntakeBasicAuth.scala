/*
 * Basic-auth credentials that hold only a password, with a macro-derived JSON format.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import play.api.libs.json.{Json, OFormat}

case class EmailIntakeBasicAuth(password: String)
object EmailIntakeBasicAuth {
  implicit val format: OFormat[EmailIntakeBasicAuth] = Json.format[EmailIntakeBasicAuth]
}
