/*
 * Settings for one Teams notifier: the endpoint it uses and optional text or adaptive card
 * templates. Missing fields read as None.
 */
package org.cyvetra.thehive.services.notification.notifiers

import play.api.libs.json._

case class TeamsConfig(
    endpoint: String,
    textTemplate: Option[String] = None,
    adaptiveCardTemplate: Option[String] = None
)

object TeamsConfig {
  implicit val reads: Reads[TeamsConfig] = Json.using[Json.WithDefaultValues].reads[TeamsConfig]
}
