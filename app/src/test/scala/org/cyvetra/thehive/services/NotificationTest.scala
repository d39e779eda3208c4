/*
 * Tests the notification service through the HTTP calls it makes, using a small local HTTP server
 * that records every request and answers with a status and JSON chosen by path. Each test writes
 * the organisation's notification items and endpoints, then creates alerts to fire the
 * AlertObservableCreated trigger and reads the recorded requests in order. Invalid notification
 * definitions are checked through the organisation's `notificationReads`. In `finally`, each test
 * puts back an empty notification list and stops the server, so later tests are not notified.
 */
package org.cyvetra.thehive.services

import com.sun.net.httpserver.HttpServer
import org.cyvetra.client.{OAuth2Authentication, OAuth2Config}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.{AuthenticationError, EntityName}
import org.cyvetra.thehive.controllers.v1.{AlertCtrlTest, V1Test}
import org.cyvetra.thehive.models.User
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, JsObject, JsValue, Json}

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

object NotificationTest {
  case class Received(path: String, authorization: String, body: String)

  /** A local HTTP service: it keeps the requests it gets and answers them with `answer(path)` (status, JSON) */
  class Receiver(answer: String => (Int, String) = _ => 200 -> "{}") extends AutoCloseable {
    /**
     * Requests in arrival order. The handler adds each one before answering, so once a caller has
     * its response, its request is already here.
     */
    val requests             = new LinkedBlockingQueue[Received]
    /**
     * Port 0 lets the system pick a free port; `url` reads back the one chosen.
     */
    private val server       = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext(
      "/",
      exchange => {
        val path = exchange.getRequestURI.getPath
        // A missing Authorization header is stored as an empty string.
        requests.add(Received(path, Option(exchange.getRequestHeaders.getFirst("Authorization")).getOrElse(""), new String(exchange.getRequestBody.readAllBytes(), UTF_8)))
        val (status, body) = answer(path)
        exchange.getResponseHeaders.add("Content-Type", "application/json")
        // The length is counted in UTF-8 bytes rather than characters, so bodies with multi-byte
        // characters are sent whole.
        exchange.sendResponseHeaders(status, body.getBytes(UTF_8).length.toLong)
        exchange.getResponseBody.write(body.getBytes(UTF_8))
        exchange.close()
      }
    )
    server.start()
    val url: String = s"http://127.0.0.1:${server.getAddress.getPort}"

    /**
     * Waits up to 20 seconds for the next request. `fail` throws, so a missing request ends the
     * test.
     */
    def next(): Received = Option(requests.poll(20, TimeUnit.SECONDS)).getOrElse(fail("no request received"))

    override def close(): Unit = server.stop(0)
  }

  lazy val module = V1Test.module

  /** Sets the notifications and the endpoints of the test organisation */
  def configure(notifications: JsValue, endpoints: JsValue = JsArray()): Unit = {
    import module._
    // Both values are written in one transaction as the init user of the test organisation; `.get`
    // rethrows a failure.
    AuthContext(localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get) { implicit authContext =>
      database.tryTransaction { implicit graph =>
        configSrv.organisation.setConfigValue(EntityName(V1Test.organisation), "notification.items", notifications)
        configSrv.organisation.setConfigValue(EntityName(V1Test.organisation), "notification.endpoints", endpoints)
      }
    }.get
    notificationSrv.invalidateConfigCache()
  }

  /** A notification of a new observable in an alert */
  def onAlertObservable(notifiers: JsObject*): JsObject =
    // A random name keeps each notification distinct from those of other tests.
    Json.obj("name" -> s"notification-${UUID.randomUUID()}", "trigger" -> Json.obj("name" -> "AlertObservableCreated"), "notifiers" -> notifiers)

  def newAlertWithObservable(data: String): String = AlertCtrlTest.newAlert(s"""[{"dataType": "ip", "data": "$data"}]""")

  def organisationId = module.database.roTransaction(implicit graph => module.organisationSrv.getByName(V1Test.organisation).head._id)
}

class NotificationTest {
  import NotificationTest._

  @Test def webhookPostsTheJsonOfItsTemplate(): Unit = {
    val receiver = new Receiver()
    try {
      val body = """{"action": "{{audit.action}}", "objectType": "{{audit.objectType}}", "data": "{{object.data}}", "organisation": "{{organisation.name}}"}"""
      val hook = Json.obj("name" -> "HttpRequest", "url" -> s"${receiver.url}/hook", "method" -> "POST", "templateFormat" -> "json", "bodyTemplate" -> body)
      // no trigger fires on the creation of a case: the closest, an observable created in a case, fires when a case is made from an alert
      val onCase = Json.obj("name" -> s"notification-${UUID.randomUUID()}", "trigger" -> Json.obj("name" -> "CaseObservableCreated"), "notifiers" -> Json.arr(hook))
      configure(Json.arr(onAlertObservable(hook), onCase))
      val alertId = newAlertWithObservable("10.9.8.7")
      def expected(data: String) = Json.obj("action" -> "create", "objectType" -> "Observable", "data" -> data, "organisation" -> V1Test.organisation)
      val received = receiver.next()
      assertEquals("/hook", received.path)
      assertEquals(expected("10.9.8.7"), Json.parse(received.body))
      AlertCtrlTest.newCase(alertId)
      assertEquals(expected("10.9.8.7"), Json.parse(receiver.next().body), "the case made from the alert")
      AlertCtrlTest.newAlert()
      // Nothing may arrive within 2 seconds: `poll` returns null when the queue stays empty.
      assertNull(receiver.requests.poll(2, TimeUnit.SECONDS), "an alert without observable doesn't fire the trigger")
      // Parsed with the reads of the organisation; CaseCreated is not a known trigger, so the
      // result is a JsError.
      val unknown = module.notificationSrv.notificationReads(organisationId).reads(Json.obj("name" -> "n", "trigger" -> Json.obj("name" -> "CaseCreated"), "notifiers" -> Json.arr(hook)))
      assertTrue(unknown.isError, "an unknown trigger is refused")
    } finally { configure(JsArray()); receiver.close() }
  }

  @Test def slackAndTeamsPostTheMessageToTheirEndpoint(): Unit = {
    val receiver = new Receiver(_ => 200 -> """{"ok": true}""")
    try {
      val suffix    = UUID.randomUUID().toString
      val endpoints = Json.arr(
        Json.obj("type" -> "slack", "name" -> s"slack-$suffix", "token" -> "xoxb-test", "url" -> s"${receiver.url}/slack"),
        Json.obj("type" -> "teams", "name" -> s"teams-$suffix", "url" -> s"${receiver.url}/teams")
      )
      val slack = Json.obj("name" -> "Slack", "endpoint" -> s"slack-$suffix", "channel" -> "#soc", "text" -> "New {{object.data}}")
      val teams = Json.obj("name" -> "Teams", "endpoint" -> s"teams-$suffix", "textTemplate" -> "Seen {{object.data}}")
      configure(Json.arr(onAlertObservable(slack, teams)), endpoints)
      newAlertWithObservable("10.9.8.6")
      // The two notifiers may post in either order, so the requests are keyed by path.
      val received = Seq(receiver.next(), receiver.next()).map(r => r.path -> r).toMap
      // The token of the Slack endpoint is sent as a bearer token.
      assertEquals("Bearer xoxb-test", received("/slack").authorization)
      assertEquals(Json.obj("channel" -> "#soc", "text" -> "New 10.9.8.6"), Json.parse(received("/slack").body))
      assertTrue(received("/teams").body.contains("Seen 10.9.8.6"), received("/teams").body)

      // The Slack notifier pointed at endpoint `none`, which the configured endpoints don't
      // define.
      val unknown = module.notificationSrv.notificationReads(organisationId).reads(onAlertObservable(slack + ("endpoint" -> Json.toJson("none"))))
      assertTrue(unknown.isError, "a notifier of an unknown endpoint is refused")
    } finally { configure(JsArray()); receiver.close() }
  }

  @Test def oAuth2TokenIsFetchedKeptUntilItExpiresAndSent(): Unit = {
    val issued   = new AtomicInteger
    val receiver = new Receiver({
      // Each token request gets the next number. Only the first token lasts 3600 seconds; later
      // ones come with expires_in 0. This is why the direct calls below get token-2 and then
      // token-3.
      case "/token" | "/short" =>
        val n = issued.incrementAndGet()
        200 -> s"""{"access_token": "token-$n", "token_type": "Bearer", "expires_in": ${if (n == 1) 3600 else 0}}"""
      case "/denied" => 401 -> """{"error": "invalid_client"}"""
      case _         => 200 -> "{}"
    })
    try {
      val auth = Json.obj("type" -> "oauth2", "clientId" -> "client", "clientSecret" -> "secret", "tokenUrl" -> s"${receiver.url}/token")
      configure(Json.arr(onAlertObservable(Json.obj("name" -> "HttpRequest", "url" -> s"${receiver.url}/hook", "auth" -> auth))))
      newAlertWithObservable("10.9.8.5")
      val tokenRequest = receiver.next()
      assertEquals("/token", tokenRequest.path)
      assertTrue(tokenRequest.body.contains("grant_type=client_credentials") && tokenRequest.body.contains("client_id=client"), tokenRequest.body)
      // The hook call carries the token just fetched, and its body is empty since the notifier
      // sets no body template.
      assertEquals(Received("/hook", "Bearer token-1", ""), receiver.next())
      newAlertWithObservable("10.9.8.4")
      // No new /token request comes first: the very next request is the hook, still with token-1.
      assertEquals(Received("/hook", "Bearer token-1", ""), receiver.next(), "the token is kept until it expires")

      def token(path: String) =
        // Asks the OAuth2 service directly, with the same credentials but the token URL replaced
        // by `path`; the second element of the result is the access token.
        Try(Await.result(module.oAuth2Srv.getClientCredentialsAuthToken(OAuth2Authentication(OAuth2Config.format.reads(auth + ("tokenUrl" -> Json.toJson(s"${receiver.url}$path"))).get)), 10.seconds))
      assertEquals(token("/short").get._2, "token-2")
      // token-2 came with expires_in 0, so this call fetches again and gets token-3.
      assertEquals(token("/short").get._2, "token-3", "an expired token is fetched again")
      // A 401 from the token URL surfaces as AuthenticationError.
      assertTrue(token("/denied").failed.toOption.exists(_.isInstanceOf[AuthenticationError]))
    } finally { configure(JsArray()); receiver.close() }
  }
}
