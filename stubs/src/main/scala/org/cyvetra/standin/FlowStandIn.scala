package org.cyvetra.standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json._

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.{Base64, UUID}
import java.util.concurrent.{ConcurrentHashMap, Executors}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * STAND-IN for the Flow orchestrator server (the outside workflow engine that runs playbooks for the
 * program), which can't be had here. A small HTTP server on 127.0.0.1 that answers the requests of
 * the flow connector under `/api/v1`, each signed with an HS256 token (`Authorization: Bearer …`)
 * made with the shared signing key; a request whose token doesn't verify with that key, is expired
 * or was made for another path (claim `requestPath`) gets 401:
 *   GET  /version                                   `{"version": …}`
 *   PUT  /config/mailer, /config/proxy, /config/llm-providers   the settings pushed, kept (204)
 *   POST /license                                   the licence token pushed, kept (204)
 *   GET, POST /playbooks; GET, PUT, DELETE /playbooks/{id}     playbooks of the token's organisation
 * Anything else gets 404.
 */
class FlowStandIn(signingKey: String, version: String = "1.0.0", port: Int = 0) {
  private val settings  = new ConcurrentHashMap[String, JsValue]()
  private val playbooks = new ConcurrentHashMap[(String, String), JsObject]()
  private val server    = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)

  server.setExecutor(Executors.newCachedThreadPool())
  server.createContext("/api/v1/", (exchange: HttpExchange) => Try(handle(exchange)).recover { case e => respond(exchange, 500, Some(Json.obj("message" -> e.toString))) })
  server.start()

  val url: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  /** The settings pushed so far, by name (`mailer`, `proxy`, `llm-providers`, `license`) */
  def setting(name: String): Option[JsValue] = Option(settings.get(name))

  def stop(): Unit = server.stop(0)

  private def respond(exchange: HttpExchange, status: Int, body: Option[JsValue]): Unit = {
    val bytes = body.fold(Array.emptyByteArray)(Json.stringify(_).getBytes(StandardCharsets.UTF_8))
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1L else bytes.length.toLong)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  /** The claims of the request's token if it is signed with the key, unexpired and made for this path */
  private def claims(exchange: HttpExchange, path: String): Option[JsObject] = {
    val decoder = Base64.getUrlDecoder
    Option(exchange.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("Bearer ").split('.')).collect {
      case Array(header, payload, signature) =>
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"))
        val expected = mac.doFinal(s"$header.$payload".getBytes(StandardCharsets.US_ASCII))
        (Try(decoder.decode(signature)).toOption.filter(MessageDigest.isEqual(expected, _)), Json.parse(decoder.decode(payload)).as[JsObject])
    }.collect {
      case (Some(_), c) if (c \ "exp").asOpt[Long].exists(_ * 1000 > System.currentTimeMillis()) && (c \ "requestPath").asOpt[String].contains(path) => c
    }
  }

  private def handle(exchange: HttpExchange): Unit = {
    val path     = exchange.getRequestURI.getRawPath
    lazy val body = exchange.getRequestBody.readAllBytes()
    claims(exchange, path) match {
      case None => respond(exchange, 401, Some(Json.obj("message" -> "Invalid or missing token")))
      case Some(c) =>
        val organisation = (c \ "organisation").as[String]
        (exchange.getRequestMethod, path.stripPrefix("/api/v1/").split('/').toList) match {
          case ("GET", List("version")) => respond(exchange, 200, Some(Json.obj("version" -> version)))
          case ("PUT", List("config", name @ ("mailer" | "proxy" | "llm-providers"))) =>
            settings.put(name, Json.parse(body))
            respond(exchange, 204, None)
          case ("POST", List("license")) =>
            settings.put("license", JsString(new String(body, StandardCharsets.UTF_8)))
            respond(exchange, 204, None)
          case ("GET", List("playbooks")) =>
            respond(exchange, 200, Some(JsArray(playbooks.asScala.collect { case ((`organisation`, _), p) => p }.toSeq)))
          case ("POST", List("playbooks")) =>
            val id       = UUID.randomUUID().toString
            val playbook = Json.parse(body).as[JsObject] ++ Json.obj("id" -> id, "createdBy" -> (c \ "sub").asOpt[String])
            playbooks.put(organisation -> id, playbook)
            respond(exchange, 201, Some(playbook))
          case ("GET", List("playbooks", id)) => respond(exchange, Option(playbooks.get(organisation -> id)).fold(404)(_ => 200), Option(playbooks.get(organisation -> id)))
          case ("PUT", List("playbooks", id)) if playbooks.containsKey(organisation -> id) =>
            val playbook = Json.parse(body).as[JsObject] ++ Json.obj("id" -> id)
            playbooks.put(organisation -> id, playbook)
            respond(exchange, 200, Some(playbook))
          case ("DELETE", List("playbooks", id)) => respond(exchange, Option(playbooks.remove(organisation -> id)).fold(404)(_ => 204), None)
          case (method, _)                       => respond(exchange, 404, Some(Json.obj("message" -> s"$method $path not found")))
        }
    }
  }
}

object FlowStandIn {

  /** Runs the stand-in for the program: `FlowStandIn signingKey [port]` (port 8081 by default) */
  def main(args: Array[String]): Unit = {
    val standIn = new FlowStandIn(args(0), port = args.lift(1).fold(8081)(_.toInt))
    println(s"Flow stand-in on ${standIn.url}")
    Thread.currentThread().join()
  }
}
