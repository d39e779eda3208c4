/*
 * A named HTTP target holding the method, URL, headers, authentication and proxy settings that
 * notifiers can reuse. By default it includes every organisation through "*" and excludes none,
 * and reading fills any omitted field with these defaults.
 */
package org.cyvetra.thehive.services.notification.notifiers

import org.cyvetra.client.{Authentication, ClientProxyWSConfig, NoAuthentication}
import play.api.libs.json.{JsObject, JsString, Json, OWrites, Reads}

case class HttpRequestEndpoint(
    name: String,
    method: String,
    url: String,
    headers: Map[String, String] = Map.empty,
    auth: Authentication = NoAuthentication,
    wsConfig: ClientProxyWSConfig = ClientProxyWSConfig.empty,
    includedTheHiveOrganisations: Seq[String] = Seq("*"),
    excludedTheHiveOrganisations: Seq[String] = Seq()
) extends Endpoint

object HttpRequestEndpoint {
  implicit val reads: Reads[HttpRequestEndpoint] = Json.using[Json.WithDefaultValues].reads[HttpRequestEndpoint]
  implicit val writes: OWrites[HttpRequestEndpoint] =
    // The "type" field marks the JSON as an http endpoint and is added only on writing, since the
    // reads never looks at it.
    Json.writes[HttpRequestEndpoint].transform((o: JsObject) => o + ("type" -> JsString("http")))
}
