/*
 * Shape of a notifier's HTTP request settings read from JSON; omitted fields take the defaults
 * declared here, so logErrors is true unless sent as false.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.client.{Authentication, ClientProxyWSConfig}
import play.api.libs.json.{Json, Reads}

case class HttpRequestConfig(
    endpoint: Option[String] = None,
    method: Option[String],
    url: Option[String],
    headers: Option[Map[String, String]] = None,
    bodyTemplate: Option[String] = None,
    auth: Option[Authentication] = None,
    wsConfig: Option[ClientProxyWSConfig] = None,
    logErrors: Boolean = true,
    templateFormat: Option[String] = None
)

object HttpRequestConfig {
  implicit val reads: Reads[HttpRequestConfig] = Json.using[Json.WithDefaultValues].reads[HttpRequestConfig]
}
