/*
 * One certificate, held as a data string with an optional type, mapped to JSON by a macro.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import play.api.libs.json.{Json, OFormat}

case class EmailIntakeSSLCert(data: String, `type`: Option[String])
object EmailIntakeSSLCert {
  implicit val format: OFormat[EmailIntakeSSLCert] = Json.format[EmailIntakeSSLCert]
}
