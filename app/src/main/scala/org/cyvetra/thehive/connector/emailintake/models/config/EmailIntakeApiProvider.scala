package org.cyvetra.thehive.connector.emailintake.models.config

import play.api.libs.json.{Json, OFormat}

/** The provider of an API mailbox: only its name. */
case class EmailIntakeApiProvider(name: EmailIntakeProviderName)

object EmailIntakeApiProvider {
  implicit val format: OFormat[EmailIntakeApiProvider] = Json.format[EmailIntakeApiProvider]
}
