package org.cyvetra.thehive.connector.misp.services

import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{Authentication, ClientProxyWSConfig, NoAuthentication, ProxyWSConfigProvider}
import org.cyvetra.misp.client.MispClient
import play.api.libs.json.{Json, OFormat}

import scala.concurrent.ExecutionContext

/** A MISP server of the setting `misp.servers` */
case class TheHiveMispClientConfig(
    name: String,
    url: String,
    auth: Authentication = NoAuthentication,
    wsConfig: ClientProxyWSConfig = ClientProxyWSConfig.empty
)

object TheHiveMispClientConfig {
  implicit val format: OFormat[TheHiveMispClientConfig] = Json.using[Json.WithDefaultValues].format[TheHiveMispClientConfig]
}

/** The MISP client of one configured server, through the proxy settings of the application */
class TheHiveMispClientImpl(val config: TheHiveMispClientConfig, proxyWSConfigProvider: ProxyWSConfigProvider, ec: ExecutionContext, mat: Materializer)
    extends MispClient(config.name, config.url, config.auth, config.wsConfig.toProxyWsConfig(s"misp-${config.name}", proxyWSConfigProvider), mat)
