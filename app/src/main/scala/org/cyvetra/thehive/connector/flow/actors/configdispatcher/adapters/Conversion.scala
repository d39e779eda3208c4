/*
 * Maps internal settings onto the dispatcher's configuration types: a Play WS proxy, the mailer
 * settings and an LLM provider. Each adapter service calls one of these pure functions after
 * reading its source.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.adapters

import cats.implicits.{catsSyntaxOption, catsSyntaxOptionId}
import org.cyvetra.thehive.connector.flow.actors.configdispatcher._
import org.cyvetra.thehive.flow.providers.LlmProvider
import org.cyvetra.thehive.services.MailerConfig
import play.api.libs.ws.WSProxyServer

object Conversion {

  def convertProxy(proxy: WSProxyServer): ProxyConfiguration =
    ProxyConfiguration(
      proxy.host,
      proxy.port,
      proxy.protocol match {
        // The match is exact and case-sensitive. Only Some("https") gives Https; None, "http" or
        // "HTTPS" all fall back to Http, so the protocol is always set.
        case Some("https") => Some(ProxyConfiguration.Protocol.Https)
        case _             => Some(ProxyConfiguration.Protocol.Http)
      },
      proxy.principal,
      proxy.password,
      proxy.nonProxyHosts.orEmpty
    )

  def convertMailer(mailer: MailerConfig): MailerConfiguration =
    MailerConfiguration(
      mailer.host,
      mailer.port,
      Some(mailer.ssl),
      Some(mailer.tls),
      Some(mailer.tlsRequired),
      mailer.user,
      mailer.password,
      mailer.from.some
    )

  def convertLlmProvider(provider: LlmProvider): DispatchedLlmProvider =
    // Unwraps the URL and key wrappers to their plain values. A provider without a key yields
    // None.
    DispatchedLlmProvider(provider.providerId, provider.baseUrl.value, provider.apiKey.map(_.value))
}
