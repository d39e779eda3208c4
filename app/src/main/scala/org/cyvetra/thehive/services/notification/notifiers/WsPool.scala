/*
 * Keeps one proxy-aware WS client for each pair of client config and name, builds it on first
 * request, and closes it whenever the cache drops it.
 */
package org.cyvetra.thehive.services.notification.notifiers

import com.github.benmanes.caffeine.cache.RemovalCause
import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{ClientProxyWSConfig, ProxyWS, ProxyWSConfigProvider}
import play.api.Logger

import java.util.concurrent.TimeUnit

class WsPool(proxyWSProvider: ProxyWSConfigProvider, mat: Materializer) {
  import WsPool.Key

  private val logger = Logger(getClass)

  // Clients unused for 15 minutes are evicted and closed
  private val clients = com.github.benmanes.caffeine.cache.Caffeine
    .newBuilder()
    .expireAfterAccess(15, TimeUnit.MINUTES)
    .removalListener((key: Key, value: ProxyWS, cause: RemovalCause) => {
      logger.debug(s"Closing ws client due to $cause")
      value.close()
    })
    .build[Key, ProxyWS]()

  /**
   * Keys use case-class equality, so calls with an equal config and the same name share one
   * client, and the builder runs only when no entry exists.
   */
  def getWsClient(clientConfig: ClientProxyWSConfig, name: String): ProxyWS =
    clients.get(
      Key(clientConfig, name),
      k => {
        val config = k.clientConfig.toProxyWsConfig(k.name, proxyWSProvider)
        logger.debug(s"Creating ws client for ${k.name}")
        new ProxyWS(config, mat)
      }
    )

  /**
   * Each invalidated entry goes through the removal listener, so this closes every pooled client.
   */
  def close(): Unit = clients.invalidateAll()
}

object WsPool {
  private case class Key(clientConfig: ClientProxyWSConfig, name: String)
}
