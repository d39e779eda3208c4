/*
 * Builds the v1 OpenAPI YAML from the documented endpoints and checks both the YAML and the model
 * that ApiDocumentation.document produced, captured through the callback. The checks cover
 * required paths, code samples only on case creation, security and tag groups.
 */
package org.cyvetra.thehive.documentation.v1

import org.cyvetra.thehive.controllers.TapirUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json
import sttp.apispec.openapi.OpenAPI

class ApiDocumentationTest {
  @Test def documentsTheV1ApiWithCodeSamplesAndTagGroups(): Unit = {
    // Set by the callback passed to makeYaml; the assertions below rely on makeYaml having called
    // it before returning.
    var doc: OpenAPI = null
    val yaml = TapirUtils.makeYaml("API", "1.0.0", ApiDocumentation.documentedEndpoints, "/") { openApi =>
      doc = ApiDocumentation.document(openApi)
      doc
    }
    assertTrue(yaml.contains("/api/v1/case/{idOrName}:"))

    val paths = doc.paths.pathItems
    Seq("/api/v1/case", "/api/v1/alert", "/portal/api/v1/case", "/api/v1/connector/cortex/action", "/api/v1/connector/orchestrator/config")
      .foreach(path => assertTrue(paths.contains(path), s"$path is not documented"))

    val createCase = paths("/api/v1/case").post.get
    // The x-codeSamples extension holds JSON text, parsed here.
    val samples    = Json.parse(createCase.extensions("x-codeSamples").value)
    assertEquals(Seq("curl", "python"), (samples \\ "label").map(_.as[String]).toSeq)
    assertTrue((samples \ 0 \ "source").as[String].contains("/api/v1/case"))
    assertFalse(paths("/api/v1/case/{idOrName}").get.get.extensions.contains("x-codeSamples"))
    assertFalse(createCase.tags.contains("Authenticated"))
    // Case creation lists two security requirements.
    assertEquals(2, createCase.security.size)

    val groups = Json.parse(doc.extensions("x-tagGroups").value)
    // The tag groups in their display order.
    assertEquals(Seq("Standard Features", "Case Management", "User Management", "Entities", "Connectors", "Portal", "Admin", "Other"), (groups \\ "name").map(_.as[String]).toSeq)
    assertTrue((groups \ 1 \ "tags").as[Seq[String]].contains("Case"))
  }
}
