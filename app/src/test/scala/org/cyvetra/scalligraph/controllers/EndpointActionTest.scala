/*
 * Drives the test endpoints of EndpointTestModule over HTTP. It checks authentication through
 * X-User, permissions through X-Permissions, the capability check, input decoding and output
 * encoding, the legacy Entrypoint and multipart reading.
 */
package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EndpointActionTest {
  private val json = Map("Content-Type" -> "application/json")

  @Test def requestWithoutCredentialsIsRefused(): Unit = {
    // Without X-User, HeaderAuthSrv passes the request on, and it is refused as unauthenticated.
    val response = TestServer.request("GET", "/test/admin")
    assertEquals(401, response.status)
    assertEquals("AuthenticationError", (response.json \ "type").as[String])
  }

  @Test def missingPermissionIsRefused(): Unit = {
    // Being authenticated is not enough; X-Permissions must list "admin".
    assertEquals(403, TestServer.request("GET", "/test/admin", headers = Map("X-User" -> "bob")).status)
    assertEquals(200, TestServer.request("GET", "/test/admin", headers = Map("X-User" -> "bob", "X-Permissions" -> "admin")).status)
  }

  @Test def missingCapabilityIsRefused(): Unit = {
    // The licensed endpoint asks for the "unlicensed" capability, which the module never grants.
    val response = TestServer.request("GET", "/test/licensed", headers = Map("X-User" -> "bob", "X-Permissions" -> "admin"))
    assertEquals(403, response.status)
    assertEquals("Invalid license", (response.json \ "message").as[String])
  }

  @Test def inputsAreDecodedAndOutputEncoded(): Unit = {
    // The path segment, the count query parameter, the body and the X-User value each fill one
    // field of the output.
    val response = TestServer.request("POST", "/test/echo/alice?count=3", """{"value":"v"}""", json + ("X-User" -> "bob"))
    assertEquals(200, response.status)
    assertEquals("""{"name":"alice","count":3,"value":"v","user":"bob"}""", response.body)
  }

  @Test def undecodableInputIsABadRequest(): Unit = {
    // A body without "value" and a non-numeric count are both rejected with 400 before the handler
    // runs.
    assertEquals(400, TestServer.request("POST", "/test/echo/alice?count=3", """{"other":1}""", json + ("X-User" -> "bob")).status)
    val response = TestServer.request("POST", "/test/echo/alice?count=many", """{"value":"v"}""", json + ("X-User" -> "bob"))
    assertEquals(400, response.status)
    assertEquals("BadRequest", (response.json \ "type").as[String])
  }

  @Test def legacyActionReadsItsFields(): Unit = {
    assertEquals(401, TestServer.request("POST", "/test/legacy", """{"name":"n"}""", json).status)
    assertEquals("n", TestServer.request("POST", "/test/legacy", """{"name":"n"}""", json + ("X-User" -> "bob")).body)
    // A body missing "name" fails field extraction with AttributeCheckingError.
    assertEquals("AttributeCheckingError", (TestServer.request("POST", "/test/legacy", "{}", json + ("X-User" -> "bob")).json \ "type").as[String])
  }

  @Test def multipartPartsAreRead(): Unit = {
    val body =
      "--b\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n" +
        "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\nContent-Type: text/plain\r\n\r\ncontent\r\n--b--\r\n"
    val response = TestServer.request("POST", "/test/upload", body, Map("Content-Type" -> "multipart/form-data; boundary=b", "X-User" -> "bob"))
    // Parts come back in request order, joined with commas.
    assertEquals("a=1,f=content", response.body)
  }
}
