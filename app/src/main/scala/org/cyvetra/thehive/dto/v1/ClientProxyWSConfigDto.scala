package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat, OWrites, Reads}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description

/**
 * The HTTP client settings of one client (an alert feeder): the proxy its requests go through.
 * With the `state` `default` it uses the proxy of the server configuration, with `disabled` no
 * proxy and with `enabled` the one described here. No proxy object is the default proxy.
 */
case class ClientProxyWSConfigDto(
    @description("Proxy of the requests.")
    proxy: ProxyConfig = ProxyConfig(state = State.Default)
)

object ClientProxyWSConfigDto {
  implicit val proxyConfigFormat: OFormat[ProxyConfig] = Json.using[Json.WithDefaultValues].format[ProxyConfig]

  implicit val format: OFormat[ClientProxyWSConfigDto] = OFormat(
    Reads(json => (json \ "proxy").validateOpt[ProxyConfig].map(proxy => ClientProxyWSConfigDto(proxy.getOrElse(ProxyConfig(state = State.Default))))),
    OWrites((config: ClientProxyWSConfigDto) => Json.obj("proxy" -> config.proxy))
  )

  implicit val schema: Schema[ClientProxyWSConfigDto] = {
    implicit val stateSchema: Schema[State]             = State.schemaForStringEnumEntry[State](implicitly, State)
    implicit val proxyConfigSchema: Schema[ProxyConfig] = Schema.derived
    Schema.derived
  }
}
