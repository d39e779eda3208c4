/*
 * Ports that read an optional configuration of each kind; the mailer, license and LLM-provider
 * ports also take a change callback, which the proxy port lacks.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports

import org.cyvetra.thehive.connector.flow.actors.configdispatcher._

/**
 * Covariant in T, so any specific port fits where ForGettingConfiguration[Configuration] is
 * expected; being sealed, its direct subtypes must live in this file.
 */
sealed trait ForGettingConfiguration[+T <: Configuration] {
  def config: Option[T]
}

trait ForGettingProxyConfiguration   extends ForGettingConfiguration[ProxyConfiguration]
trait ForGettingMailerConfiguration  extends ForGettingConfiguration[MailerConfiguration]     { def onChange(callback: () => Unit): Unit }
trait ForGettingLicenseConfiguration extends ForGettingConfiguration[LicenseConfiguration]    { def onChange(callback: () => Unit): Unit }
trait ForGettingLlmProvidersConfiguration
    extends ForGettingConfiguration[LlmProvidersConfiguration] { def onChange(callback: () => Unit): Unit }
