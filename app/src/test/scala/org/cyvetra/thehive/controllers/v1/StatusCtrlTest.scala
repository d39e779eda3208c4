/*
 * Checks over HTTP the status endpoint in its verbose, plain, unauthenticated and public forms. It
 * also checks the served OpenAPI YAML and its HTML viewer, and administration endpoints for schema
 * operations, index counts, log levels and checks. Each test calls the shared test server
 * directly, with the admin headers from QueryCtrlTest where authentication is needed.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.controllers.v1.QueryCtrlTest.admin
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The status, the API documentation and the administration */
class StatusCtrlTest {
  /**
   * Only the verbose form lists schema statuses; without credentials the status answers 401, while
   * the public one answers 200.
   */
  @Test def servesTheStatusWithTheLicenceOfTheTrial(): Unit = {
    val status = TestServer.request("GET", "/api/v1/status?verbose=true", headers = admin)
    assertEquals(200, status.status, status.body)
    assertEquals("Platinum", (status.json \ "license" \ "plan").as[String])
    assertTrue((status.json \ "schemaStatus").as[Seq[play.api.libs.json.JsObject]].exists(s => (s \ "name").as[String] == "core"))
    assertTrue((TestServer.request("GET", "/api/v1/status", headers = admin).json \ "schemaStatus").isEmpty)
    assertEquals(401, TestServer.request("GET", "/api/v1/status").status)
    assertEquals(200, TestServer.request("GET", "/api/v1/status/public").status)
  }

  @Test def servesTheApiDocumentation(): Unit = {
    val yaml = TestServer.request("GET", "/api/v1/docs/docs.yaml")
    assertEquals(200, yaml.status)
    assertTrue(yaml.body.startsWith("openapi:"), yaml.body.take(100))
    assertTrue(yaml.body.contains("/api/v1/query:"))
    val html = TestServer.request("GET", "/api/v1/docs/index.html")
    assertEquals(Some("text/html"), html.header("Content-Type").map(_.takeWhile(_ != ';')))
    assertTrue(html.body.contains("<redoc spec-url='docs.yaml'"))
    // The bare docs path answers with a permanent redirect (308).
    assertEquals(308, TestServer.request("GET", "/api/v1/docs").status)
  }

  @Test def listsSchemaOperationsAndCountsEntities(): Unit = {
    // The indexes of the core schema's operations that the query string selects.
    def operations(query: String) = {
      val info = TestServer.request("POST", s"/api/v1/admin/schema/info/core?$query", headers = admin)
      assertEquals(200, info.status, info.body)
      (info.json \ "operations" \\ "index").map(_.as[Int]).toSeq
    }
    // select takes ranges and single indexes: 1-2,4 gives 1, 2 and 4.
    assertEquals(Seq(1, 2, 4), operations("select=1-2,4"))
    // Adding filter=!data leaves none of operations 1 and 2.
    assertEquals(Nil, operations("select=1-2&filter=!data"))
    assertEquals(404, TestServer.request("POST", "/api/v1/admin/schema/info/nothing", headers = admin).status)
    // A non-numeric range is a bad request.
    assertEquals(400, TestServer.request("POST", "/api/v1/admin/schema/info/core?select=a-b", headers = admin).status)
    // The index status counts entities per type, and at least one organisation exists.
    assertTrue((TestServer.request("GET", "/api/v1/admin/index/status", headers = admin).json \ "Organisation").as[Long] >= 1)
    assertEquals(404, TestServer.request("POST", "/api/v1/admin/index/Nothing/reindex", headers = admin).status)
    assertEquals(204, TestServer.request("PUT", "/api/v1/admin/log/set/org.cyvetra.test/DEBUG", headers = admin).status)
    assertEquals(204, TestServer.request("POST", "/api/v1/admin/check/cancel", headers = admin).status)
    assertEquals(200, TestServer.request("GET", "/api/v1/admin/check/stats", headers = admin).status)
  }
}
