package org.cyvetra.thehive.connector.flow

import com.sun.net.httpserver.HttpServer
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.LicenseConfiguration
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports.OrchestratorConnectionConfiguration
import org.cyvetra.thehive.connector.flow.models.OrchestratorConnectionStatus
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, MethodOrderer, Order, Test, TestInstance, TestMethodOrder}

import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The flow connector in the running program, its connection test against a local receiver standing in for the orchestrator */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class FlowModuleTest {
  private val received = new ConcurrentLinkedQueue[(String, Option[String])]
  @volatile private var answer = 200
  private val receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  receiver.createContext(
    "/",
    { exchange =>
      received.add(s"${exchange.getRequestMethod} ${exchange.getRequestURI.getPath}" -> Option(exchange.getRequestHeaders.getFirst("Authorization")))
      val body = """{"version":"1.0.0"}""".getBytes
      exchange.sendResponseHeaders(answer, body.length.toLong)
      exchange.getResponseBody.write(body)
      exchange.close()
    }
  )
  receiver.start()
  private val receiverUrl = s"http://127.0.0.1:${receiver.getAddress.getPort}"

  @AfterAll def stop(): Unit = receiver.stop(0)

  private val asAdmin = Map(
    "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}",
    "X-Organisation" -> "admin",
    "Content-Type"   -> "application/json"
  )

  private def testConnection(url: String) =
    TestServer.request("POST", "/api/v1/connector/orchestrator/config/test", s"""{"url":"$url","signingKey":"${"k" * 40}"}""", asAdmin)

  @Test @Order(1) def startsWithoutOrchestratorAndRefusesTheTestWithoutTheLicenceCapability(): Unit = {
    val flow = TestServer.app.getModule[FlowModule]
    // the feature is off and no url is set: nothing is probed
    assertTrue(Set[OrchestratorConnectionStatus](OrchestratorConnectionStatus.NotConfigured, OrchestratorConnectionStatus.Disabled)(flow.orchestratorRefreshableResource.value))
    val refused = testConnection(receiverUrl)
    assertTrue(refused.status >= 400 && refused.status < 500, refused.toString)
    // the forwarded routes answer as unknown while the feature is off
    assertEquals(404, TestServer.request("GET", "/api/v1/connector/orchestrator/version", headers = asAdmin).status)
    assertTrue(received.isEmpty)
  }

  @Test @Order(2) def testsTheConnectionWithASignedVersionRequest(): Unit = {
    TestServer.app.getModule[TheHiveModule].capabilitySrv.registerCapabilities(_ => Set(OrchestratorCapabilitiesDefs.orchestrator))
    val ok = testConnection(receiverUrl)
    assertEquals(200, ok.status, ok.body)
    assertEquals(true, (ok.json \ "success").as[Boolean])
    assertEquals(200, (ok.json \ "statusCode").as[Int])
    val (path, auth) = received.poll()
    assertEquals("GET /api/v1/version", path)
    assertTrue(auth.exists(_.startsWith("Bearer ")), auth.toString)

    answer = 503
    val failing = testConnection(receiverUrl).json
    assertEquals(false, (failing \ "success").as[Boolean])
    assertEquals(503, (failing \ "statusCode").as[Int])

    val unreachable = testConnection("http://127.0.0.1:1").json
    assertEquals(false, (unreachable \ "success").as[Boolean])
    assertTrue((unreachable \ "statusCode").asOpt[Int].isEmpty)
  }

  @Test @Order(3) def dispatchesTheLicenceTokenSigned(): Unit = {
    answer = 204
    received.clear()
    val dispatcher = TestServer.app.getModule[FlowModule].sharedConfigurationDispatcher
    val status     = dispatcher.dispatch(OrchestratorConnectionConfiguration(receiverUrl, "k" * 40), LicenseConfiguration("token"))
    assertEquals(204, Await.result(status, 10.seconds))
    val (request, auth) = received.poll()
    assertEquals("POST /api/v1/license", request)
    assertTrue(auth.exists(_.startsWith("Bearer ")), auth.toString)
  }
}
