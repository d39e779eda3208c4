/*
 * Checks that errors reach clients as a status and a JSON body with type and message, both through
 * the running TestServer and through ErrorHandler.toErrorResult.
 */
package org.cyvetra.scalligraph

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ErrorHandlerTest {
  @Test def unknownPathIsA404InTheErrorJson(): Unit = {
    val response = TestServer.request("GET", "/api/v1/nothing")
    assertEquals(404, response.status)
    assertEquals("NotFoundError", (response.json \ "type").as[String])
    assertTrue((response.json \ "message").as[String].contains("/api/v1/nothing"))
  }

  @Test def failuresBecomeTheirStatusAndJson(): Unit = {
    assertEquals(403, ErrorHandler.toErrorResult(AuthorizationError("no"))._1)
    // A CompletionException is unwrapped to its cause, so BadRequestError gives 400.
    assertEquals(400, ErrorHandler.toErrorResult(new java.util.concurrent.CompletionException(BadRequestError("bad")))._1)
    // An unrecognised exception falls back to 500 with type InternalError.
    val (status, json) = ErrorHandler.toErrorResult(new IllegalStateException("boom"))
    assertEquals(500, status)
    assertEquals("InternalError", (json \ "type").as[String])
  }
}
