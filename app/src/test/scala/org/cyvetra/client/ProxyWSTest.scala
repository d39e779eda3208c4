/*
 * Tests ProxyWS, its JSON-read configuration and authentications, and ClientProxyWSConfig against
 * one embedded HTTP server that lives for the whole class. Each test builds a config, then sends
 * one GET through send. The recorded line shows which URL reached the server and which
 * Authorization value it carried. When the server acts as a proxy, the recorded URI is the
 * absolute URL; on a direct call it is only the path. The received queue is shared by all sends,
 * so send clears it first.
 */
package org.cyvetra.client

import com.sun.net.httpserver.HttpServer
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import play.api.Configuration
import play.api.libs.json.Json

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** A local server records the request line and the Authorization header of each request it gets. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProxyWSTest {
  private val system                                  = ActorSystem("ProxyWSTest")
  private val mat                                     = Materializer(system)
  private val received: ConcurrentLinkedQueue[String] = new ConcurrentLinkedQueue
  /**
   * Port 0 lets the system pick a free port, so the real one is read back from the server below.
   */
  private val server                                  = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  // The "/" context catches every path, so both proxied absolute URLs and direct paths land in
  // this one handler.
  server.createContext(
    "/",
    exchange => {
      // A missing Authorization header is recorded as "-", so the assertions can check that no
      // credentials were sent.
      received.add(s"${exchange.getRequestURI} ${Option(exchange.getRequestHeaders.getFirst("Authorization")).getOrElse("-")}")
      val body = """{"ok":true}""".getBytes
      exchange.sendResponseHeaders(200, body.length.toLong)
      exchange.getResponseBody.write(body)
      exchange.close()
    }
  )
  server.start()
  private val port = server.getAddress.getPort

  @AfterAll def stop(): Unit = {
    server.stop(0)
    Await.ready(system.terminate(), 10.seconds)
  }

  /** What the server received for one GET of url by a client of that config and authentication */
  private def send(config: ProxyWSConfig, auth: Authentication, url: String): String = {
    // A new client per call keeps each config's proxy and timeout apart; it is closed in finally
    // even when the assertion fails.
    val ws = new ProxyWS(config, mat)
    try {
      received.clear()
      val response = Await.result(auth(ws.url(url)).get(), 10.seconds)
      assertEquals(200, response.status)
      // poll returns the single line recorded for this request, or null if the server got nothing.
      received.poll()
    } finally ws.close()
  }

  @Test def aConfigReadFromJsonSendsTheConfiguredAuthentication(): Unit = {
    // Only name, the request timeout and followRedirects are given; the asserts check that the
    // duration string and the flag reach the client config.
    val config = Json.obj("name" -> "feeder", "timeout" -> Json.obj("request" -> "5 seconds"), "followRedirects" -> false).as[ProxyWSConfig]
    assertEquals(5.seconds, config.wsConfig.wsClientConfig.requestTimeout)
    assertFalse(config.wsConfig.wsClientConfig.followRedirects)

    val basic = Json.obj("type" -> "basic", "username" -> "alice", "password" -> "s:cret").as[Authentication]
    assertEquals("/alerts Basic YWxpY2U6czpjcmV0", send(config, basic, s"http://127.0.0.1:$port/alerts"))
    // The prefix is joined to the key as is, so its trailing space is what separates "Api-Key"
    // from "k3y".
    val key = Json.obj("type" -> "key", "key" -> "k3y", "prefix" -> "Api-Key ").as[Authentication]
    assertEquals("/alerts Api-Key k3y", send(config, key, s"http://127.0.0.1:$port/alerts"))
    assertEquals("/alerts Bearer t0k", send(config, Json.obj("type" -> "bearer", "key" -> "t0k").as[Authentication], s"http://127.0.0.1:$port/alerts"))

    // what a stored configuration holds is read back as it was
    Seq(basic, key, NoAuthentication).foreach(a => assertEquals(a, Json.toJson(a).as[Authentication]))
  }

  @Test def aClientConfigChoosesTheProxyOfItsRequests(): Unit = {
    // the default configuration goes through the local server as a proxy: it then gets the absolute url
    val provider = new ProxyWSConfigProvider(Configuration("wsConfig.proxy.host" -> "127.0.0.1", "wsConfig.proxy.port" -> port))
    def through(clientConfig: String, url: String) = send(Json.parse(clientConfig).as[ClientProxyWSConfig].toProxyWsConfig("test", provider), NoAuthentication, url)

    // "{}" falls back to the provider's proxy: the unresolvable host is never contacted, and the
    // server records the full URL.
    assertEquals("http://feeder.invalid/alerts -", through("{}", "http://feeder.invalid/alerts"))
    // A disabled proxy sends the request straight to the server, which then sees only the path.
    assertEquals("/alerts -", through("""{"proxy": {"state": "disabled"}}""", s"http://127.0.0.1:$port/alerts"))
    val custom = s"""{"proxy": {"state": "enabled", "host": "127.0.0.1", "port": $port}}"""
    // An enabled proxy with its own host and port works even when the provider has no defaults.
    assertEquals("http://other.invalid/x -", send(Json.parse(custom).as[ClientProxyWSConfig].toProxyWsConfig("test", new ProxyWSConfigProvider(Configuration.empty)), NoAuthentication, "http://other.invalid/x"))
    assertEquals(Json.parse(custom), Json.toJson(Json.parse(custom).as[ClientProxyWSConfig])(ClientProxyWSConfig.writes))
    // An enabled proxy without host and port is rejected when read.
    assertTrue(Json.parse("""{"proxy": {"state": "enabled"}}""").validate[ClientProxyWSConfig].isError)
  }

  @Test def onlyHttpUrlsWithAHostAreValid(): Unit = {
    val validator = new URLValidator {}
    assertTrue(validator.isValidURL("https://example.org/case?id=1"))
    // Each of these fails for a different reason: a non-http scheme, a missing host, a relative
    // path or no URL syntax at all.
    Seq("javascript:alert(1)", "file:///etc/passwd", "ftp://example.org/x", "http://", "/relative/path", "not a url").foreach(url =>
      assertFalse(validator.isValidURL(url), url)
    )
  }
}
