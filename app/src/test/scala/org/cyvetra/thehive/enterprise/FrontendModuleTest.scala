/*
 * Checks that paths outside /api, the root and a nested page route, get the web page with API_URL
 * set to "/api", while an unknown /api path gets 404 rather than that page.
 */
package org.cyvetra.thehive.enterprise

import org.cyvetra.scalligraph.TestServer
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

class FrontendModuleTest {
  @Test def pagesOutsideTheApiGetTheWebInterface(): Unit = {
    for (path <- Seq("/", "/cases/some-page")) {
      val page = TestServer.request("GET", path)
      assertEquals(200, page.status)
      assertTrue(page.body.contains("window.API_URL=\"/api\""))
    }
    assertEquals(404, TestServer.request("GET", "/api/unknown").status)
  }
}
