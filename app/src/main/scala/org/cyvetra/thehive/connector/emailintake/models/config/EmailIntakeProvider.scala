/*
 * Mailbox server connection settings: a provider name plus optional host, protocol, port, TLS
 * flags and certificate list. Every field except the name may be absent from the JSON.
 */
package org.cyvetra.thehive.connector.emailintake.models.config

import play.api.libs.json.{Json, OFormat}

case class EmailIntakeProvider(
    name: EmailIntakeProviderName,
    host: Option[String],
    protocol: Option[String],
    port: Option[Int],
    ssl: Option[Boolean],
    startTLS: Option[Boolean],
    checkServerIdentity: Option[Boolean],
    certificates: Option[List[EmailIntakeSSLCert]]
)

object EmailIntakeProvider {
  implicit val format: OFormat[EmailIntakeProvider] = Json.format[EmailIntakeProvider]
}
