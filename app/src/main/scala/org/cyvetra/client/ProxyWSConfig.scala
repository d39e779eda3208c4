package org.cyvetra.client

import com.typesafe.config.{Config, ConfigFactory}
import com.typesafe.sslconfig.ssl.{SSLConfigFactory, SSLConfigSettings}
import play.api.Configuration
import play.api.libs.json._
import play.api.libs.ws.ahc.{AhcWSClientConfig, AhcWSClientConfigFactory}
import play.api.libs.ws.{DefaultWSProxyServer, WSProxyServer}

import scala.concurrent.duration.Duration
import scala.util.Try

/**
 * The configuration of a ProxyWS: its name (for the logs), the proxy its requests go through and the
 * settings of the underlying client (timeouts, TLS, connection pool).
 */
case class ProxyWSConfig(name: String = "default", proxyConfig: Option[WSProxyServer] = None, wsConfig: AhcWSClientConfig = AhcWSClientConfig())

object ProxyWSConfig {

  /**
   * A configuration as written in the application configuration: the keys of Play's `play.ws` section
   * (`timeout.connection`, `followRedirects`, `useragent`, `ssl.*`, `ahc.*`…), plus `name` and `proxy`
   * (`host`, `port`, `protocol`, `principal`, `password`, `ntlmDomain`, `encoding`, `nonProxyHosts`).
   * The keys not given have Play's defaults.
   */
  def fromConfig(config: Config): ProxyWSConfig = {
    val configuration = Configuration(config)
    ProxyWSConfig(
      configuration.getOptional[String]("name").getOrElse("default"),
      configuration.getOptional[Configuration]("proxy").map(proxy => Json.parse(proxy.underlying.root.render(renderJson)).as[WSProxyServer]),
      AhcWSClientConfigFactory.forConfig(config.withoutPath("name").withoutPath("proxy").atPath("play.ws").withFallback(ConfigFactory.defaultReference()), getClass.getClassLoader)
    )
  }

  private val renderJson = com.typesafe.config.ConfigRenderOptions.concise()

  private def jsonConfig(json: JsValue): JsResult[Config] =
    json match {
      case obj: JsObject => Try(ConfigFactory.parseString(obj.toString)).fold(error => JsError(error.getMessage), JsSuccess(_))
      case other         => JsError(s"Object expected, found $other")
    }

  implicit val wsProxyServerFormat: Format[WSProxyServer] = Format(
    Reads(json =>
      for {
        host          <- (json \ "host").validate[String]
        port          <- (json \ "port").validate[Int]
        protocol      <- (json \ "protocol").validateOpt[String]
        principal     <- (json \ "principal").validateOpt[String]
        password      <- (json \ "password").validateOpt[String]
        ntlmDomain    <- (json \ "ntlmDomain").validateOpt[String]
        encoding      <- (json \ "encoding").validateOpt[String]
        nonProxyHosts <- (json \ "nonProxyHosts").validateOpt[Seq[String]]
      } yield DefaultWSProxyServer(host, port, protocol, principal, password, ntlmDomain, encoding, nonProxyHosts)
    ),
    Writes(proxy =>
      JsObject(
        Seq("host" -> JsString(proxy.host), "port" -> JsNumber(proxy.port)) ++
          Seq(
            "protocol"   -> proxy.protocol,
            "principal"  -> proxy.principal,
            "password"   -> proxy.password,
            "ntlmDomain" -> proxy.ntlmDomain,
            "encoding"   -> proxy.encoding
          ).collect { case (k, Some(v)) => k -> JsString(v) } ++
          proxy.nonProxyHosts.map(hosts => "nonProxyHosts" -> Json.toJson(hosts))
      )
    )
  )

  /** TLS settings with the keys of ssl-config (`loose.acceptAnyCertificate`, `trustManager.stores`…); the others have its defaults */
  implicit val sslConfigReads: Reads[SSLConfigSettings] =
    Reads(jsonConfig(_).flatMap(config => Try(SSLConfigFactory.parse(config.withFallback(ConfigFactory.defaultReference().getConfig("ssl-config")))).fold(e => JsError(e.getMessage), JsSuccess(_))))

  /**
   * Writes the name, the proxy, the timeouts, the redirect and user agent settings and the loose TLS
   * checks; the other settings are not written, they have their defaults when read back.
   */
  implicit val format: Format[ProxyWSConfig] = Format(
    Reads(jsonConfig(_).flatMap(config => Try(fromConfig(config)).fold(e => JsError(e.getMessage), JsSuccess(_)))),
    Writes { config =>
      val ws = config.wsConfig.wsClientConfig
      def duration(d: Duration): JsValue = if (d.isFinite) JsString(d.toString) else JsString("infinite")
      Json.obj(
        "name" -> config.name,
        "timeout" -> Json.obj(
          "connection" -> duration(ws.connectionTimeout),
          "idle"       -> duration(ws.idleTimeout),
          "request"    -> duration(ws.requestTimeout)
        ),
        "followRedirects"    -> ws.followRedirects,
        "useProxyProperties" -> ws.useProxyProperties,
        "useragent"          -> ws.userAgent,
        "ssl" -> Json.obj(
          "loose" -> Json.obj(
            "acceptAnyCertificate"        -> ws.ssl.loose.acceptAnyCertificate,
            "disableHostnameVerification" -> ws.ssl.loose.disableHostnameVerification
          )
        )
      ) ++ JsObject(config.proxyConfig.map(p => "proxy" -> wsProxyServerFormat.writes(p)).toSeq)
    }
  )
}

/**
 * The HTTP settings that a user gives to one client (an alert feeder, a notification endpoint): its
 * requests go through the proxy of the default configuration, through no proxy or through their own.
 * The other settings are those of the default configuration.
 */
case class ClientProxyWSConfig(proxy: ClientProxyWSConfig.Proxy = ClientProxyWSConfig.DefaultProxy) {
  import ClientProxyWSConfig._

  def toProxyWsConfig(name: String, proxyWSConfigProvider: ProxyWSConfigProvider): ProxyWSConfig = {
    val default = proxyWSConfigProvider.defaultConfig
    proxy match {
      case DefaultProxy        => default.copy(name = name)
      case NoProxy             => default.copy(name = name, proxyConfig = None)
      case CustomProxy(server) => default.copy(name = name, proxyConfig = Some(server))
    }
  }
}

object ClientProxyWSConfig {
  sealed trait Proxy
  case object DefaultProxy                      extends Proxy
  case object NoProxy                           extends Proxy
  case class CustomProxy(server: WSProxyServer) extends Proxy

  val empty: ClientProxyWSConfig = ClientProxyWSConfig()

  /**
   * `{"proxy": {"state": "default"}}`, `{"proxy": {"state": "disabled"}}` or
   * `{"proxy": {"state": "enabled", "host": …, "port": …, "principal": …, …}}`; no proxy object is the
   * default proxy.
   */
  val reads: Reads[ClientProxyWSConfig] = Reads { json =>
    (json \ "proxy").validateOpt[JsObject].flatMap {
      case None => JsSuccess(empty)
      case Some(proxy) =>
        (proxy \ "state").validate[String].flatMap {
          case "default"  => JsSuccess(ClientProxyWSConfig(DefaultProxy))
          case "disabled" => JsSuccess(ClientProxyWSConfig(NoProxy))
          case "enabled"  => ProxyWSConfig.wsProxyServerFormat.reads(proxy).map(server => ClientProxyWSConfig(CustomProxy(server))).repath(JsPath \ "proxy")
          case other      => JsError(JsPath \ "proxy" \ "state", s"Unknown proxy state $other")
        }
    }
  }

  val writes: OWrites[ClientProxyWSConfig] = OWrites { config =>
    Json.obj("proxy" -> (config.proxy match {
      case DefaultProxy        => Json.obj("state" -> "default")
      case NoProxy             => Json.obj("state" -> "disabled")
      case CustomProxy(server) => Json.obj("state" -> "enabled") ++ ProxyWSConfig.wsProxyServerFormat.writes(server).as[JsObject]
    }))
  }

  implicit val format: OFormat[ClientProxyWSConfig] = OFormat(reads, writes)
}

/** The configuration of the clients that have none of their own: the `wsConfig` section of the configuration */
class ProxyWSConfigProvider(configuration: Configuration) {
  lazy val defaultConfig: ProxyWSConfig =
    configuration.getOptional[Configuration]("wsConfig").fold(ProxyWSConfig())(c => ProxyWSConfig.fromConfig(c.underlying))
}
