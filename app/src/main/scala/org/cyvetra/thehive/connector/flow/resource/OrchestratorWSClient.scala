/*
 * Builds the orchestrator HTTP client by reading the flow.wsConfig setting and turning it into a
 * proxy-aware config named "orchestrator". That config and the materializer are then passed to
 * ProxyWS.
 */
package org.cyvetra.thehive.connector.flow.resource

import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{ClientProxyWSConfig, ProxyWS, ProxyWSConfig, ProxyWSConfigProvider}
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.services.config.ApplicationConfig._

object OrchestratorWSClient {

  /**
   * The setting is read once, when the client is built, so later changes to it do not reach a
   * client that already exists.
   */
  def wsConfig(applicationConfig: ApplicationConfig, proxyWSProvider: ProxyWSConfigProvider): ProxyWSConfig =
    applicationConfig
      .item[ClientProxyWSConfig]("flow.wsConfig", "HTTP client configuration for Orchestrator connector")
      .get
      .toProxyWsConfig("orchestrator", proxyWSProvider)
}

class OrchestratorWSClient(
    applicationConfig: ApplicationConfig,
    proxyWSProvider: ProxyWSConfigProvider,
    materializer: Materializer
) extends ProxyWS(OrchestratorWSClient.wsConfig(applicationConfig, proxyWSProvider), materializer)
