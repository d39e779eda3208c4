/*
 * Request and response payloads for a call that tests the connection to TheHive Flow. The input
 * carries a target URL and an optional signing key, and the output reports success, an optional
 * HTTP status and an optional error message. Each companion object derives a Play JSON OFormat and
 * a tapir Schema.
 */
package org.cyvetra.thehive.connector.flow.dto

import org.cyvetra.thehive.dto.StringBetween32And2048
import org.cyvetra.thehive.dto.HttpUrl
import play.api.libs.json.Json
import sttp.tapir.generic.auto._
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * When reading JSON, Json.format treats a missing or null signingKey as None.
 */
case class TestOrchestratorConnectionInput(
    @description("Base URL of TheHive Flow to test. Must start with `http://` or `https://`.")
    @encodedExample("http://localhost:8081")
    url: HttpUrl,
    @description(
      "JWT signing key to test, signed with HS256. Must be at least 32 characters long. If omitted, the currently configured signing key is used. If none is configured, the request fails with a bad request error."
    )
    @encodedExample("N7hT2pQmZ9xRkLaJ4vWbY6cEgUiOsDfHqMnXtBrVyC8=")
    signingKey: Option[StringBetween32And2048]
)

object TestOrchestratorConnectionInput {
  /**
   * The macro maps field names directly to JSON keys, so renaming a field changes the wire format.
   * It needs implicit formats for HttpUrl and StringBetween32And2048 in scope.
   */
  implicit val format: play.api.libs.json.OFormat[TestOrchestratorConnectionInput] = Json.format[TestOrchestratorConnectionInput]
  implicit val schema: sttp.tapir.Schema[TestOrchestratorConnectionInput]          = sttp.tapir.Schema.derived
}

/**
 * When writing, Json.format leaves out statusCode and message if they are None instead of emitting
 * null.
 */
case class TestOrchestratorConnectionOutput(
    @description("Whether TheHive Flow was reached and answered successfully with an HTTP 2xx status code.")
    @encodedExample(true) success: Boolean,
    @description("HTTP status code returned by TheHive Flow. Present when a response was received.")
    @encodedExample(200) statusCode: Option[Int],
    @description("Error detail when the connection to TheHive Flow fails, for example an unreachable host or a non-2xx status code.")
    @encodedExample("Connection refused: unable to reach http://localhost:8081")
    message: Option[String]
)

object TestOrchestratorConnectionOutput {
  implicit val format: play.api.libs.json.OFormat[TestOrchestratorConnectionOutput] = Json.format[TestOrchestratorConnectionOutput]
  implicit val schema: sttp.tapir.Schema[TestOrchestratorConnectionOutput]          = sttp.tapir.Schema.derived
}
