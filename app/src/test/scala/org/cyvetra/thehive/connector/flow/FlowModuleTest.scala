/*
 * Tests the flow connector inside the running TestServer against a FlowStandIn holding a
 * 40-character signing key. The tests run in a fixed order, each building on the state the
 * previous one left. Test 1 checks that without the orchestrator capability the connection and llm
 * provider routes are refused and forwarded routes are unknown; test 2 grants it, activates the
 * Orchestrator feature and stores the connection. Tests 3 and 4 use that connection for forwarded
 * playbook routes and for llm, mailer, proxy and licence settings, which eventually reads back
 * from the FlowStandIn; test 5 deletes the connection.
 */
package org.cyvetra.thehive.connector.flow

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.standin.FlowStandIn
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.{LicenseConfiguration, ProxyConfiguration}
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports.OrchestratorConnectionConfiguration
import org.cyvetra.thehive.connector.flow.models.OrchestratorConnectionStatus
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, MethodOrderer, Order, Test, TestInstance, TestMethodOrder}
import play.api.libs.json.JsValue

import java.util.Base64
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The flow connector in the running program, against the Flow stand-in */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class FlowModuleTest {
  /**
   * Forty characters are accepted, while the key too-short is refused with 400.
   */
  private val key  = "k" * 40
  private val flow = new FlowStandIn(key)

  /**
   * Deactivates the feature so the shared TestServer is left with it off, then stops the server.
   */
  @AfterAll def stop(): Unit = {
    admin("POST", "feature/Orchestrator/deactivate")
    flow.stop()
  }

  private val asAdmin = Map(
    "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}",
    "X-Organisation" -> "admin",
    "Content-Type"   -> "application/json"
  )
  /**
   * Sends method and body to /api/v1/ plus path with the admin headers.
   */
  private def admin(method: String, path: String, body: String = "") = TestServer.request(method, s"/api/v1/$path", body, asAdmin)
  private def connection(url: String, signingKey: String)             = s"""{"url":"$url","signingKey":"$signingKey"}"""
  /**
   * Probes a connection without storing it; the signing key defaults to the accepted one.
   */
  private def testConnection(url: String, signingKey: String = key)   = admin("POST", "connector/orchestrator/config/test", connection(url, signingKey))
  /**
   * Polls every 100 ms, for at most 15 seconds, the value the FlowStandIn received for setting,
   * then asserts, showing the last value received on failure.
   */
  private def eventually(setting: String)(check: JsValue => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 15000
    while (!flow.setting(setting).exists(check) && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertTrue(flow.setting(setting).exists(check), s"$setting pushed: ${flow.setting(setting)}")
  }

  @Test @Order(1) def startsWithoutOrchestratorAndRefusesTheJobsWithoutTheLicenceCapability(): Unit = {
    val module = TestServer.app.getModule[FlowModule]
    // the feature is off and no url is set: nothing is probed
    assertTrue(Set[OrchestratorConnectionStatus](OrchestratorConnectionStatus.NotConfigured, OrchestratorConnectionStatus.Disabled)(module.orchestratorRefreshableResource.value))
    // the trial's plan (Platinum) lacks the orchestrator capability (One only)
    for (response <- Seq(testConnection(flow.url), admin("POST", "connector/orchestrator/config", connection(flow.url, key)), admin("GET", "providers/llm")))
      // Any 4xx response is accepted for each of the three calls.
      assertTrue(response.status >= 400 && response.status < 500, response.toString)
    // the forwarded routes answer as unknown while the feature is off
    assertEquals(404, admin("GET", "connector/orchestrator/version").status)
  }

  @Test @Order(2) def connectsToFlowAndReadsItsVersion(): Unit = {
    // the capability of the plan One, granted in test code only
    TestServer.app.getModule[TheHiveModule].capabilitySrv.registerCapabilities(_ => Set(OrchestratorCapabilitiesDefs.orchestrator))
    // A too-short signing key is refused with 400 both when saving and when testing.
    assertEquals(400, admin("POST", "connector/orchestrator/config", connection(flow.url, "too-short")).status)
    assertEquals(400, testConnection(flow.url, "too-short").status)

    // The probe reports success and the server's status code: 200 with the right key, 401 with
    // another 40-character key, and no statusCode when nothing answers on port 1.
    val ok = testConnection(flow.url).json
    assertEquals((true, 200), ((ok \ "success").as[Boolean], (ok \ "statusCode").as[Int]))
    val wrongKey = testConnection(flow.url, "w" * 40).json
    assertEquals((false, 401), ((wrongKey \ "success").as[Boolean], (wrongKey \ "statusCode").as[Int]))
    val unreachable = testConnection("http://127.0.0.1:1").json
    assertEquals((false, None), ((unreachable \ "success").as[Boolean], (unreachable \ "statusCode").asOpt[Int]))

    // The feature is activated before the connection is stored, after which the version route is
    // forwarded and answers.
    assertEquals(204, admin("POST", "feature/Orchestrator/activate").status)
    assertEquals(204, admin("POST", "connector/orchestrator/config", connection(flow.url, key)).status)
    val config = admin("GET", "connector/orchestrator/config").json
    // The config shows only whether a signing key is set, never the key.
    assertEquals((flow.url, true), ((config \ "url").as[String], (config \ "signingKeyConfigured").as[Boolean]))
    val version = admin("GET", "connector/orchestrator/version")
    assertEquals((200, "1.0.0"), (version.status, (version.json \ "version").as[String]))
  }

  @Test @Order(3) def forwardsThePlaybookRoutesWithTheirPermissions(): Unit = {
    // The V1Test user, not the admin, creates the playbook through the forwarded route; the
    // response carries a Deprecation header set to true.
    val created = V1Test.call("POST", "/api/v1/connector/orchestrator/playbooks", """{"name":"triage"}""")
    assertEquals(201, created.status, created.body)
    assertEquals(Some("true"), created.header("Deprecation"))
    val id = (created.json \ "id").as[String]
    assertEquals("triage", (V1Test.call("GET", s"/api/v1/connector/orchestrator/playbooks/$id").json \ "name").as[String])
    // the administration profile has no workflow permission
    assertEquals(403, admin("GET", "connector/orchestrator/playbooks").status)
    // only the allowlisted routes are forwarded
    assertEquals(404, V1Test.call("GET", "/api/v1/connector/orchestrator/secrets").status)
  }

  @Test @Order(4) def managesTheLlmProvidersAndPushesTheSettings(): Unit = {
    // A provider with a 32-character apiKey and a base url on port 1.
    val created = admin("POST", "providers/llm", s"""{"providerName":"Local","description":"d","baseUrl":"http://127.0.0.1:1/v1","apiKey":"${"a" * 32}"}""")
    assertEquals(201, created.status, created.body)
    val id = (created.json \ "id").as[String]
    assertTrue(admin("GET", "providers/llm").json.as[Seq[JsValue]].exists(p => (p \ "id").as[String] == id))
    // The models route answers 200 although nothing listens at the base url.
    assertEquals(200, admin("GET", s"providers/llm/$id/models").status)
    val updated = admin("PUT", s"providers/llm/$id", """{"providerName":"Renamed","description":"d","baseUrl":"http://127.0.0.1:2/v1"}""").json
    // without apiKey the key is kept
    assertEquals(("Renamed", true), ((updated \ "providerName").as[String], (updated \ "apiKeyConfigured").as[Boolean]))
    // The updated provider reaches the server in the llm-providers setting, with its url under
    // base_url.
    eventually("llm-providers")(s => (s \ "providers").as[Seq[JsValue]].exists(p => (p \ "id").as[String] == id && (p \ "base_url").as[String] == "http://127.0.0.1:2/v1"))
    // The mailer setting is pushed too, with host 127.0.0.1.
    eventually("mailer")(m => (m \ "host").as[String] == "127.0.0.1")
    // the settings are pushed once the connection is up, which the status shows
    val status = admin("GET", "status").json \ "connectors" \ "orchestrator"
    assertEquals(("Connected", flow.url), ((status \ "status").as[String], (status \ "url").as[String]))

    // Deleting the provider removes it from the listing and from the pushed llm-providers setting.
    assertEquals(200, admin("DELETE", s"providers/llm/$id").status)
    assertFalse(admin("GET", "providers/llm").json.as[Seq[JsValue]].exists(p => (p \ "id").as[String] == id))
    eventually("llm-providers")(s => !(s \ "providers").as[Seq[JsValue]].exists(p => (p \ "id").as[String] == id))

    // the test program has no proxy and no licence token: those settings go through the same dispatcher
    val dispatcher = TestServer.app.getModule[FlowModule].sharedConfigurationDispatcher
    val connected  = OrchestratorConnectionConfiguration(flow.url, key)
    // dispatch takes the connection and a setting and yields the server's status code, 204 for
    // each; the proxy has port 3128 and no other options.
    assertEquals(204, Await.result(dispatcher.dispatch(connected, ProxyConfiguration("127.0.0.1", 3128, None, None, None, Nil)), 10.seconds))
    assertEquals(204, Await.result(dispatcher.dispatch(connected, LicenseConfiguration("token")), 10.seconds))
    eventually("proxy")(p => (p \ "port").as[Int] == 3128)
    eventually("license")(_.as[String] == "token")
  }

  @Test @Order(5) def deletesTheConnection(): Unit = {
    // After deletion the config has no url and reports no signing key.
    assertEquals(204, admin("DELETE", "connector/orchestrator/config").status)
    val config = admin("GET", "connector/orchestrator/config").json
    assertEquals((None, false), ((config \ "url").asOpt[String], (config \ "signingKeyConfigured").as[Boolean]))
  }
}
