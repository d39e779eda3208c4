/*
 * Reads the "mailer" application config item and offers it as optional configuration. Every update
 * of that item is forwarded to one callback, held in an atomic reference.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.adapters

import org.apache.commons.lang3.StringUtils
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.MailerConfiguration
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports.ForGettingMailerConfiguration
import org.cyvetra.thehive.services.MailerConfig

import java.util.concurrent.atomic.AtomicReference

/**
  * This code is an adapter of [[MailerConfig]] to [[ForGettingMailerConfiguration]] port.
  */
class MailerConfigurationService(applicationConfig: ApplicationConfig) extends ForGettingMailerConfiguration {
  private val mailerConfigItem = applicationConfig.item[MailerConfig]("mailer", "Mailer configuration")
  private val listener         = new AtomicReference[() => Unit](() => ())

  override def config: Option[MailerConfiguration] = {
    val mailer = mailerConfigItem.get
    // Gates on the host: a null, empty or whitespace-only host gives None. For example, host " "
    // gives None, while host "smtp" gives Some.
    Option.when(StringUtils.isNoneBlank(mailer.host))(mailer).map(Conversion.convertMailer)
  }

  override def onChange(callback: () => Unit): Unit =
    listener.set(callback)

  // Fires on every update whatever the old and new values, even when the host stays blank. Before
  // onChange is called, the default no-op swallows it.
  mailerConfigItem.onUpdate { (_, _) =>
    listener.get().apply()
  }
}
