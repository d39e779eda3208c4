/*
 * Builds a self-signed certificate with keytool while being constructed, so a failing keytool run
 * throws from the constructor. It copies that certificate alone into a separate trust store for
 * the clients and answers token and discovery requests over HTTPS on a cached thread pool. Any
 * exception thrown while handling a request becomes a 500 JSON body.
 */
package org.cyvetra.standin

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import play.api.libs.json._

import java.io.FileOutputStream
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import scala.sys.process._
import scala.util.{Try, Using}

/**
 * STAND-IN for the Microsoft identity platform's token service (login.microsoftonline.com), which
 * can't be had here. An HTTPS server on 127.0.0.1 (the Microsoft authentication library only takes
 * https authorities) answering the client-credentials grant of one application:
 *   POST /{tenant}/oauth2/v2.0/token   grant_type=client_credentials, client_id, client_secret, scope
 *   GET  /{tenant}/v2.0/.well-known/openid-configuration
 * A right id and secret get `accessToken`; a wrong secret gets 401 `invalid_client` with the
 * service's AADSTS7000215 description. Its certificate is made at start (the JDK's keytool) for
 * 127.0.0.1; the clients trust it through `trustStore` (a PKCS12 store, password `password`).
 */
class MicrosoftTokenStandIn(clientId: String, secret: String, val accessToken: String, port: Int = 0) {
  private val dir                = Files.createTempDirectory("token-standin")
  private val keyStore: Path     = dir.resolve("key.p12")
  val trustStore: Path           = dir.resolve("trust.p12")
  val password: String           = "password"

  Seq(
    s"${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.toString, "-storepass", password, "-keypass", password
  ).!!
  private val keys = KeyStore.getInstance("PKCS12")
  Using.resource(Files.newInputStream(keyStore))(keys.load(_, password.toCharArray))
  private val trusted = KeyStore.getInstance("PKCS12")
  trusted.load(null, null)
  trusted.setCertificateEntry("standin", keys.getCertificate("standin"))
  Using.resource(new FileOutputStream(trustStore.toFile))(trusted.store(_, password.toCharArray))

  private val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  private val sslContext = {
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(keys, password.toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(kmf.getKeyManagers, null, null)
    context
  }
  server.setHttpsConfigurator(new HttpsConfigurator(sslContext))
  server.setExecutor(Executors.newCachedThreadPool())
  server.createContext("/", (exchange: HttpExchange) => Try(handle(exchange)).recover { case e => respond(exchange, 500, Json.obj("error" -> e.toString)) })
  server.start()

  /** The authority host to configure (`oAuth2.authority`) */
  val url: String = s"https://127.0.0.1:${server.getAddress.getPort}"

  def stop(): Unit = server.stop(0)

  private def respond(exchange: HttpExchange, status: Int, body: JsValue): Unit = {
    val bytes = Json.stringify(body).getBytes(StandardCharsets.UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def handle(exchange: HttpExchange): Unit =
    (exchange.getRequestMethod, exchange.getRequestURI.getPath.split('/').toList.filter(_.nonEmpty)) match {
      case ("POST", List(tenant, "oauth2", "v2.0", "token")) =>
        val form = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8).split('&').toSeq.flatMap {
          _.split('=') match {
            case Array(k, v) => Some(k -> URLDecoder.decode(v, StandardCharsets.UTF_8))
            case _           => None
          }
        }.toMap
        // Any mismatch here, a wrong client_id or grant_type as well as a wrong secret, gets this
        // invalid-secret answer, whereas the real service reports an unknown application or an
        // unsupported grant type with other error codes.
        if (form.get("grant_type").contains("client_credentials") && form.get("client_id").contains(clientId) && form.get("client_secret").contains(secret))
          respond(exchange, 200, Json.obj("token_type" -> "Bearer", "expires_in" -> 3599, "ext_expires_in" -> 3599, "access_token" -> accessToken))
        else
          respond(
            exchange,
            401,
            Json.obj(
              "error"             -> "invalid_client",
              "error_description" -> s"AADSTS7000215: Invalid client secret provided. Ensure the secret being sent in the request is the client secret value, not the client secret ID, for a secret added to app '${form.getOrElse("client_id", "")}'.",
              "error_codes"       -> Seq(7000215),
              "tenant"            -> tenant
            )
          )
      // The discovery document carries only these three fields; the real one also lists jwks_uri,
      // the supported response types and more.
      case ("GET", List(tenant, "v2.0", ".well-known", "openid-configuration")) =>
        respond(
          exchange,
          200,
          Json.obj(
            "token_endpoint"         -> s"$url/$tenant/oauth2/v2.0/token",
            "authorization_endpoint" -> s"$url/$tenant/oauth2/v2.0/authorize",
            "issuer"                 -> s"$url/$tenant/v2.0"
          )
        )
      case (method, _) => respond(exchange, 404, Json.obj("error" -> "not_found", "error_description" -> s"$method ${exchange.getRequestURI} not found"))
    }
}
