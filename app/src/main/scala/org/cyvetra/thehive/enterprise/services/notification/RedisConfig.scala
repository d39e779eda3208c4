package org.cyvetra.thehive.enterprise.services.notification

import com.typesafe.sslconfig.ssl.SSLConfigSettings
import org.cyvetra.client.ProxyWSConfig._
import play.api.libs.json.{Json, Reads}

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

case class RedisConfig(
    channel: String,
    host: String,
    port: Int,
    username: String = "default", // default is the redis default username
    password: String = "",        // note : empty string means no password
    database: Int = 0,
    ssl: Boolean = false,
    sslConfig: SSLConfigSettings = SSLConfigSettings() // if the key ssl is set to false, this parameter will be ignored
) {
  lazy val protocol = if (ssl) "rediss" else "redis"
  lazy val url      = s"$protocol://${encodeUserInfo(username)}:${encodeUserInfo(password)}@$host:$port/$database"

  private def encodeUserInfo(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name).replace("+", "%20")
}

object RedisConfig {
  /**
   * Fields missing from the JSON take the case class defaults, so only channel, host and port are
   * required.
   */
  implicit val reads: Reads[RedisConfig] = Json.using[Json.WithDefaultValues].reads[RedisConfig]
}
