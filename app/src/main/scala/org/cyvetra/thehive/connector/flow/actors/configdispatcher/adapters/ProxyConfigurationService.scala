/*
 * Supplies the proxy settings of the default WS configuration, converted for dispatch.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.adapters

import org.cyvetra.client.ProxyWSConfigProvider
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ProxyConfiguration
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports.ForGettingProxyConfiguration

/**
  * This code is an adapter of [[ProxyWSConfigProvider]] to [[ForGettingProxyConfiguration]] port.
  */
class ProxyConfigurationService(proxyWSProvider: ProxyWSConfigProvider) extends ForGettingProxyConfiguration {
  /**
   * Returns None when the default WS configuration has no proxy. This class does not override
   * onChange.
   */
  override def config: Option[ProxyConfiguration] = proxyWSProvider.defaultConfig.proxyConfig.map(Conversion.convertProxy)
}
