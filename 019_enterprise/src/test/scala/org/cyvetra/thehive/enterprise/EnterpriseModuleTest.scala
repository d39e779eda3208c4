package org.cyvetra.thehive.enterprise

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.Json

import java.util.{Base64, UUID}

/** The enterprise module in the running program: licence status, JavaScript functions, sessions */
class EnterpriseModuleTest {
  private def asAdmin(method: String, path: String): TestServer.Response =
    TestServer.request(
      method,
      path,
      "",
      Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}", "X-Organisation" -> "admin")
    )

  /** The module runs once its controllers compile and it is listed in scalligraph.modules */
  @BeforeEach def enterpriseModule(): Unit =
    assumeTrue(TestServer.app.configuration.get[Seq[String]]("scalligraph.modules").contains(classOf[FrontendModule].getPackageName + ".EnterpriseModule"))

  @Test def theLicenceStatusShowsTheTrialOfAFreshDatabase(): Unit = {
    val status = asAdmin("GET", "/api/v1/license/current")
    assertEquals(200, status.status, status.body)
    // no licence key stored: the program's own 15-day trial stands in
    assertEquals(true, (status.json \ "notFound").as[Boolean], status.body)
    assertEquals("Trial", (status.json \ "fallback" \ "kind").as[String], status.body)
    assertEquals("Platinum", (status.json \ "fallback" \ "plan").as[String], status.body)
    assertEquals(1, (status.json \ "fallback" \ "quotas" \ "organisations").as[Int], status.body)
  }

  @Test def aJavaScriptFunctionIsCreatedAndRun(): Unit = {
    val name    = s"double-${UUID.randomUUID()}"
    val created = V1Test.call("POST", "/api/v1/function", Json.obj("name" -> name, "types" -> Seq("api"), "definition" -> "function handle(input, context) { return { doubled: input.n * 2, user: context.userId }; }").toString)
    assertEquals(201, created.status, created.body)
    val run = V1Test.call("POST", s"/api/v1/function/$name", """{"n": 21}""")
    assertEquals(200, run.status, run.body)
    assertEquals(42, (run.json \ "result" \ "doubled").as[Int], run.body)
    assertEquals("admin@security.local", (run.json \ "result" \ "user").as[String], run.body)
  }

  @Test def aFunctionWithoutHandleIsRefused(): Unit = {
    val created = V1Test.call("POST", "/api/v1/function", Json.obj("name" -> s"nohandle-${UUID.randomUUID()}", "types" -> Seq("api"), "definition" -> "var x = 1;").toString)
    assertEquals(400, created.status, created.body)
  }

  @Test def theAdministratorListsTheSessions(): Unit = {
    val sessions = asAdmin("GET", "/api/v1/admin/session")
    assertEquals(200, sessions.status, sessions.body)
    assertTrue(sessions.json.as[Seq[play.api.libs.json.JsObject]].forall(s => (s \ "userId").isDefined), sessions.body)
  }
}
