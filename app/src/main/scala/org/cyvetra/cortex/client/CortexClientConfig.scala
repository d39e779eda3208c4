package org.cyvetra.cortex.client

import org.cyvetra.client.{Authentication, ClientProxyWSConfig, NoAuthentication}
import play.api.libs.json.{Json, OFormat}

/**
 * A Cortex server: `name` is the cortexId by which jobs and actions refer to it, `auth` is usually
 * `{"type": "bearer", "key": <API key>}`. At most `maxConcurrent` runs of analyzers or responders are
 * sent to it at a time.
 */
case class CortexClientConfig(
    name: String,
    url: String,
    auth: Authentication = NoAuthentication,
    wsConfig: ClientProxyWSConfig = ClientProxyWSConfig.empty,
    maxConcurrent: Int = 3
)

object CortexClientConfig {
  implicit val format: OFormat[CortexClientConfig] = Json.using[Json.WithDefaultValues].format[CortexClientConfig]
}
