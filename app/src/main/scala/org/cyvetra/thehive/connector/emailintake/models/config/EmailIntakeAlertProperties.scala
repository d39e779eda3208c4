package org.cyvetra.thehive.connector.emailintake.models.config

import org.cyvetra.scalligraph.utils.SanitizerUtils.slugify
import play.api.libs.json.{Json, OFormat}

case class EmailIntakeAlertProperties(`type`: String, source: String, tags: List[String])
object EmailIntakeAlertProperties {

  /**
    * Define default values for alert properties related to a config
    *
    * @param name the config name
    * @param providerName the config provider
    */
  def apply(name: String, providerName: EmailIntakeProviderName): EmailIntakeAlertProperties = {
    val _type  = "email-intake"
    val source = slugify(name)
    // Source is the slugified config name. Tags are "email-intake", "source:<slug>" and the
    // provider entryName.
    EmailIntakeAlertProperties(
      _type,
      source,
      tags = List(_type, s"source:$source", providerName.entryName)
    )
  }

  implicit val format: OFormat[EmailIntakeAlertProperties] = Json.format
}
