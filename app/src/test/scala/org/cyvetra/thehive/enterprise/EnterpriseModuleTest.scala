/*
 * Exercises the enterprise features through TestServer requests against the running program: the
 * licence in force, the mailer, cortex, misp and forgotPassword settings, organisation
 * notifications, revoking admin sessions, and JavaScript functions. Admin calls go through
 * asAdmin, which adds the admin and json headers from AuthTestUtils, while user, notification and
 * function calls use V1Test.call. Some tests start their own local SMTP or cortex server and stop
 * it in a finally block. One test swaps the licence held by V1Test.module.capabilitySrv and puts
 * the trial and its token back afterwards, so later tests still run under the trial.
 */
package org.cyvetra.thehive.enterprise

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.controllers.v1.{AuthTestUtils, V1Test}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

import java.net.ServerSocket
import java.util.UUID

/** The enterprise module in the running program: licence, configuration, sessions, mails, archives, functions */
class EnterpriseModuleTest {
  import AuthTestUtils._
  /**
   * The admin and json header maps are merged with ++, and the body defaults to the empty string
   * for calls that send none.
   */
  private def asAdmin(method: String, path: String, body: String = ""): TestServer.Response = TestServer.request(method, path, body, admin ++ json)

  @Test def theLicenceInForceIsTheTrialAndNoOtherIsAccepted(): Unit = {
    // current is a def, so each assertion sends a fresh request, and passing its body as the
    // message shows the response when an assertion fails.
    def current() = asAdmin("GET", "/api/v1/license/current")
    assertEquals(200, current().status, current().body)
    // no licence key stored: the program's own 15-day trial stands in
    assertEquals(true, (current().json \ "notFound").as[Boolean], current().body)
    // When notFound is true, the licence in force is described under fallback, and kind, plan and
    // the organisations quota of 1 describe it.
    assertEquals("Trial", (current().json \ "fallback" \ "kind").as[String], current().body)
    assertEquals("Platinum", (current().json \ "fallback" \ "plan").as[String], current().body)
    assertEquals(1, (current().json \ "fallback" \ "quotas" \ "organisations").as[Int], current().body)

    // A token that is no licence must be refused; only a status of 400 or more is required, not a
    // particular code.
    val madeUp = asAdmin("POST", "/api/v1/license", """{"license": "made.up.token"}""")
    assertTrue(madeUp.status >= 400, madeUp.body)
    // asking the licence server: nothing comes back (no API key, no vendor key), the trial stays
    assertEquals(204, asAdmin("POST", "/api/v1/license/activate").status)
    assertEquals("Trial", (current().json \ "fallback" \ "kind").as[String], current().body)
    // After the refused add and the empty activation, the list of stored licences is still an
    // empty JSON array.
    assertEquals("[]", asAdmin("GET", "/api/v1/license").body)
  }

  @Test def theMailerIsSetTestedAndReadBackThenAPasswordChangeSendsItsMail(): Unit = {
    // Binding port 0 lets the system choose a free port, and the socket is closed at once so
    // GreenMail can bind the same port.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    // The SMTP server listens on loopback only, and smtp.stop in the finally block releases it
    // even when an assertion fails.
    val smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
    smtp.start()
    try {
      // With ssl, tls and mock all false, mails really go over plain SMTP to the GreenMail server
      // at that port.
      val mailer = Json.obj("host" -> "127.0.0.1", "port" -> port, "ssl" -> false, "tls" -> false, "tlsRequired" -> false, "debugMode" -> false, "mock" -> false, "from" -> "security@localhost")
      // The same settings with a from value that is not an address get 400, so the value is
      // checked before it is stored.
      assertEquals(400, asAdmin("PUT", "/api/v1/admin/config/mailer", (mailer + ("from" -> Json.toJson("not an address"))).toString).status)
      val set = asAdmin("PUT", "/api/v1/admin/config/mailer", mailer.toString)
      assertEquals(204, set.status, set.body)
      // Reading the port back shows that the PUT stored the settings.
      assertEquals(port, (asAdmin("GET", "/api/v1/admin/config/mailer").json \ "port").as[Int])
      val tested = asAdmin("POST", "/api/v1/admin/config/mailer/test", mailer.toString)
      assertEquals(200, tested.status, tested.body)
      // waitForIncomingEmail waits up to 20000 ms for a total of 1 received message, the mail sent
      // by the test endpoint.
      assertTrue(smtp.waitForIncomingEmail(20000, 1))
      assertEquals("SMTP Configuration Test - Email Delivery Status", smtp.getReceivedMessages.head.getSubject)

      // A random UUID keeps the login unique on the shared database across runs.
      val login   = s"analyst-${UUID.randomUUID()}@security.test"
      val created = V1Test.call("POST", "/api/v1/user", Json.obj("login" -> login, "name" -> "Analyst", "profile" -> "analyst").toString)
      assertEquals(201, created.status, created.body)
      assertEquals(204, V1Test.call("POST", s"/api/v1/user/$login/password/set", """{"password": "N3w-secret!"}""").status)
      // The count is cumulative: 2 means the test mail plus the mail of the password change, and
      // last is the newer one, whose first recipient must be the new login.
      assertTrue(smtp.waitForIncomingEmail(20000, 2), "the mail of the password change")
      assertEquals(login, smtp.getReceivedMessages.last.getAllRecipients.head.toString)
    } finally smtp.stop()
  }

  @Test def serverListsForgotPasswordAndNotificationsAreSetTestedAndReadBack(): Unit = {
    // The local server is built with a single worker named a1 for the domain data type, and
    // cortex.stop in the finally block shuts it down.
    val cortex = new org.cyvetra.standin.CortexStandIn(Seq(org.cyvetra.standin.CortexStandIn.Worker("a1", "DomainInfo", "1.0", "d", Seq("domain"))))
    try {
      val server   = Json.obj("name" -> "local", "url" -> cortex.url)
      val settings = Json.obj("statusCheckInterval" -> "1 minute", "refreshDelay" -> "5 seconds", "maxRetryOnError" -> 3, "servers" -> Seq(server))
      assertEquals(204, asAdmin("PUT", "/api/v1/admin/config/cortex", settings.toString).status)
      val read = asAdmin("GET", "/api/v1/admin/config/cortex")
      assertEquals(Seq("local"), (read.json \ "servers").as[Seq[JsObject]].map(s => (s \ "name").as[String]), read.body)
      // The test endpoint connects to the given server and reports its health as ok.
      assertEquals("ok", (asAdmin("POST", "/api/v1/admin/config/cortex/test", server.toString).json \ "health").as[String])
      // Setting nbOfConcurrentSubmissions to 0 gets 400, so zero is refused.
      assertEquals(400, asAdmin("PATCH", "/api/v1/admin/config/cortex/nbOfConcurrentSubmissions/0").status)
      // An empty server list is put back, so no stored setting points at the server stopped below.
      assertEquals(204, asAdmin("PUT", "/api/v1/admin/config/cortex", (settings + ("servers" -> Json.arr())).toString).status)
    } finally cortex.stop()

    val misp = Json.obj("name" -> "closed", "url" -> "http://127.0.0.1:9")
    assertEquals(204, asAdmin("PUT", "/api/v1/admin/config/misp", Json.obj("interval" -> "1 hour", "servers" -> Json.arr()).toString).status)
    assertEquals("1 hour", (asAdmin("GET", "/api/v1/admin/config/misp").json \ "interval").as[String])
    // The assertion message notes that nothing answers at this url, so the connection test fails
    // with 400.
    assertEquals(400, asAdmin("POST", "/api/v1/admin/config/misp/test", misp.toString).status, "a server that doesn't answer")
    def setMisp(servers: JsObject*) = asAdmin("PUT", "/api/v1/admin/config/misp", Json.obj("interval" -> "1 hour", "servers" -> servers).toString).status
    // The same unreachable server is still stored under the trial, so saving does not run the
    // connection test.
    assertEquals(204, setMisp(misp), "a MISP server under the trial")
    val capabilitySrv = V1Test.module.capabilitySrv
    // The trial and its token are kept so the finally block can restore them; without that, later
    // tests would run with no licence.
    val (trial, token) = (capabilitySrv.getLicense, capabilitySrv.getLicenseToken)
    capabilitySrv.setLicense(org.cyvetra.thehive.licensing.License.noLicense)
    // Under License.noLicense a list of two servers is refused with 400.
    try assertEquals(400, setMisp(misp, misp + ("name" -> Json.toJson("other"))), "no MISP server under the plan No")
    finally capabilitySrv.setLicense(trial, token)
    // An empty list cleans up the setting for other tests.
    assertEquals(204, setMisp())

    assertEquals(204, asAdmin("PUT", "/api/v1/admin/config/forgotPassword", """{"expiration": "2 hours"}""").status)
    assertEquals("2 hours", (asAdmin("GET", "/api/v1/admin/config/forgotPassword").json \ "expiration").as[String])

    val name         = s"notification-${UUID.randomUUID()}"
    val notification = Json.obj("name" -> name, "trigger" -> Json.obj("name" -> "AlertObservableCreated"), "notifiers" -> Json.arr(Json.obj("name" -> "unknown-notifier")))
    // A notifier name that is not known makes the whole notification invalid, and it gets 400.
    assertEquals(400, V1Test.call("PUT", "/api/v1/notification/organisation", notification.toString).status)
    // Only the notifiers are replaced, so the name and trigger stay the same for the valid
    // version.
    val webhook = notification + ("notifiers" -> Json.arr(Json.obj("name" -> "HttpRequest", "url" -> "http://127.0.0.1:9/hook")))
    // names fetches the list again on each call, so the checks before and after the delete see
    // fresh state.
    def names() = V1Test.call("GET", "/api/v1/notification/organisation").json.as[Seq[JsObject]].map(n => (n \ "name").as[String])
    // Saving succeeds even though nothing answers at the hook url.
    assertEquals(204, V1Test.call("PUT", "/api/v1/notification/organisation", webhook.toString).status)
    assertTrue(names().contains(name))
    assertEquals(204, V1Test.call("DELETE", s"/api/v1/notification/organisation/$name").status)
    assertFalse(names().contains(name))
  }

  @Test def aRevokedSessionIsRefused(): Unit = {
    // The ids are collected as a set, so the difference taken below holds only sessions that are
    // new.
    def sessionIds() = asAdmin("GET", "/api/v1/admin/session").json.as[Seq[JsObject]].map(s => (s \ "id").as[String]).toSet
    // The snapshot is taken before the login, so the new session can be found by difference.
    val before  = sessionIds()
    // login gives an optional cookie; .get fails the test if the login did not work.
    val session = Map("Cookie" -> login("admin@security.local", "secret").get)
    assertEquals(200, TestServer.request("GET", "/api/v1/user/current", headers = session).status)
    // The pattern Seq(id) throws a MatchError unless exactly one session appeared since the
    // snapshot.
    val Seq(id) = (sessionIds() -- before).toSeq
    assertEquals(204, asAdmin("DELETE", s"/api/v1/admin/session/$id").status)
    // After the revocation the same cookie is refused with 401.
    assertEquals(401, TestServer.request("GET", "/api/v1/user/current", headers = session).status)
    // A second delete of the same id gets 404, since that session is no longer known.
    assertEquals(404, asAdmin("DELETE", s"/api/v1/admin/session/$id").status)
  }

  @Test def aJavaScriptFunctionIsCreatedAndRun(): Unit = {
    val name    = s"double-${UUID.randomUUID()}"
    // The definition declares handle(input, context); it returns input.n doubled and
    // context.userId.
    val created = V1Test.call("POST", "/api/v1/function", Json.obj("name" -> name, "types" -> Seq("api"), "definition" -> "function handle(input, context) { return { doubled: input.n * 2, user: context.userId }; }").toString)
    assertEquals(201, created.status, created.body)
    val run = V1Test.call("POST", s"/api/v1/function/$name", """{"n": 21}""")
    assertEquals(200, run.status, run.body)
    // Input n = 21 gives doubled = 42, and user is the login V1Test.call sends requests as.
    assertEquals(42, (run.json \ "result" \ "doubled").as[Int], run.body)
    assertEquals("admin@security.local", (run.json \ "result" \ "user").as[String], run.body)
  }

  @Test def aFunctionWithoutHandleIsRefused(): Unit = {
    // The definition declares no handle function, so creation is refused with 400.
    val created = V1Test.call("POST", "/api/v1/function", Json.obj("name" -> s"nohandle-${UUID.randomUUID()}", "types" -> Seq("api"), "definition" -> "var x = 1;").toString)
    assertEquals(400, created.status, created.body)
  }
}
