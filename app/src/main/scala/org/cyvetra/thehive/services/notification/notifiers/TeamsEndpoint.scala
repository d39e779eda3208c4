/*
 * Describes a Teams webhook: its URL, proxy settings, and organisations to include or exclude.
 * Missing fields take defaults when read, so every organisation is included by default.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.client.ClientProxyWSConfig
import play.api.libs.json._

case class TeamsEndpoint(
    name: String,
    url: String,
    wsConfig: ClientProxyWSConfig = ClientProxyWSConfig.empty,
    includedTheHiveOrganisations: Seq[String] = Seq("*"),
    excludedTheHiveOrganisations: Seq[String] = Nil
) extends Endpoint

object TeamsEndpoint {
  implicit val reads: Reads[TeamsEndpoint]    = Json.using[Json.WithDefaultValues].reads[TeamsEndpoint]
  /**
   * Adds "type": "teams" to the written JSON alongside the case class fields.
   */
  implicit val writes: OWrites[TeamsEndpoint] = Json.writes[TeamsEndpoint].transform(_ + ("type" -> JsString("teams")))
}
