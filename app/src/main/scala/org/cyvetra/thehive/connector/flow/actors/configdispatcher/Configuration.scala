/*
 * Defines the payloads the config dispatcher carries: proxy, mailer, LLM provider list and license
 * token, each a case class of the sealed Configuration trait tagged with its fixed
 * DispatchConfigurationKind. Proxy and mailer get full Play JSON formats, the provider list only a
 * Writes, and the license none here.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher

import enumeratum.values.{StringEnum, StringEnumEntry, StringPlayJsonValueEnum}
import play.api.libs.json.{Format, Json, Writes}

final case class ProxyConfiguration(
    host: String,
    port: Int,
    protocol: Option[ProxyConfiguration.Protocol],
    user: Option[String],
    password: Option[String],
    nonProxyHosts: Seq[String]
) extends Configuration {
  override val kind: DispatchConfigurationKind.Proxy.type = DispatchConfigurationKind.Proxy
}

object ProxyConfiguration {
  /**
   * Each protocol reads and writes in JSON as its lowercase string value, so any string other than
   * http or https fails to parse.
   */
  sealed abstract class Protocol(val value: String) extends StringEnumEntry
  object Protocol extends StringEnum[Protocol] with StringPlayJsonValueEnum[Protocol] {
    case object Http  extends Protocol("http")
    case object Https extends Protocol("https")

    val values: IndexedSeq[Protocol] = IndexedSeq(Http, Https)
  }

  /**
   * The macro finds the Protocol format from StringPlayJsonValueEnum; Option fields may be missing
   * from the JSON.
   */
  implicit val format: Format[ProxyConfiguration] = Json.format[ProxyConfiguration]
}

final case class MailerConfiguration(
    host: String,
    port: Int,
    ssl: Option[Boolean],
    tls: Option[Boolean],
    tlsRequired: Option[Boolean],
    username: Option[String],
    password: Option[String],
    from: Option[String]
) extends Configuration {
  override val kind: DispatchConfigurationKind.Mailer.type = DispatchConfigurationKind.Mailer
}

object MailerConfiguration {
  implicit val format: Format[MailerConfiguration] = Json.format[MailerConfiguration]
}

final case class LlmProvidersConfiguration(providers: Seq[DispatchedLlmProvider]) extends Configuration {
  override val kind: DispatchConfigurationKind.LlmProviders.type = DispatchConfigurationKind.LlmProviders
}

object LlmProvidersConfiguration {
  implicit val writes: Writes[LlmProvidersConfiguration] = Json.writes[LlmProvidersConfiguration]
}

final case class LicenseConfiguration(token: String) extends Configuration {
  override val kind: DispatchConfigurationKind.License.type = DispatchConfigurationKind.License
}
/**
 * Sealed, so pattern matches over configurations are checked for exhaustiveness.
 */
sealed trait Configuration extends Product with Serializable {
  def kind: DispatchConfigurationKind
}
