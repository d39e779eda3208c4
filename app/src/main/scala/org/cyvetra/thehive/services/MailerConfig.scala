/*
 * Reads mailer settings into a MailerConfig, with the caller's configuration taking priority over
 * the application's "mailer" section for any key both define. apply does the merge, decodes the
 * keys and sets the sender address, wrapping the whole process in a Try. A JSON format is also
 * provided for the same class.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.utils.ConfigJson._
import play.api.libs.json.{Json, OFormat}
import play.api.Configuration

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration
import scala.util.Try

object MailerConfig {

  /**
   * Keys host, port, ssl, tls, tlsRequired, debugMode and mock are required, and a missing one throws.
   * Keys user, password, timeout, connectionTimeout and props become None when absent or
   * unreadable. Timeouts are milliseconds, so 5000 becomes 5 seconds.
   */
  private def fromConfig(config: com.typesafe.config.Config): MailerConfig =
    // from is left empty here and is set by apply through copy.
    MailerConfig(
      host = config.getString("host"),
      port = config.getInt("port"),
      ssl = config.getBoolean("ssl"),
      tls = config.getBoolean("tls"),
      tlsRequired = config.getBoolean("tlsRequired"),
      user = Try(config.getString("user")).toOption,
      password = Try(config.getString("password")).toOption,
      debugMode = config.getBoolean("debugMode"),
      timeout = Try(config.getInt("timeout")).toOption.map(FiniteDuration(_, TimeUnit.MILLISECONDS)),
      connectionTimeout = Try(config.getInt("connectionTimeout")).toOption.map(FiniteDuration(_, TimeUnit.MILLISECONDS)),
      props = Try(config.getConfig("props")).toOption,
      mock = config.getBoolean("mock"),
      from = ""
    )

  implicit val format: OFormat[MailerConfig] = Json.format[MailerConfig]
  /**
   * A missing "mailer" section, a missing required key or a mistyped value becomes a Failure. For
   * example, a caller that gives only host and port still receives ssl, tls and the other flags
   * from the application's section.
   */
  def apply(config: Configuration, appConfig: ApplicationConfig, from: String): Try[MailerConfig] = Try {
    fromConfig(config.withFallback(appConfig.configuration.get[Configuration]("mailer")).underlying).copy(from = from)
  }
}

case class MailerConfig(
    host: String,
    port: Int,
    ssl: Boolean,
    tls: Boolean,
    tlsRequired: Boolean,
    user: Option[String],
    password: Option[String],
    debugMode: Boolean,
    timeout: Option[FiniteDuration],
    connectionTimeout: Option[FiniteDuration],
    props: Option[com.typesafe.config.Config],
    mock: Boolean,
    from: String
)
