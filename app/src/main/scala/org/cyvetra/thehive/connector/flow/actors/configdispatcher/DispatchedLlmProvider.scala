/*
 * Carries one LLM provider's id, base URL and optional API key for JSON output.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher

import play.api.libs.json.JsonNaming.SnakeCase
import play.api.libs.json.{Json, JsonConfiguration, Writes}

final case class DispatchedLlmProvider(
    id: String,
    baseUrl: String,
    apiKey: Option[String]
)

object DispatchedLlmProvider {
  /**
   * Keys become base_url and api_key; a None apiKey is omitted entirely.
   */
  implicit private val jsonConfiguration: JsonConfiguration = JsonConfiguration(SnakeCase)
  implicit val writes: Writes[DispatchedLlmProvider]        = Json.writes[DispatchedLlmProvider]
}
