/*
 * Defines the JSON request and response shapes for setting and reading the TheHive Flow connection
 * settings, each paired with a Play JSON format and a tapir schema for API documentation. The
 * input carries a URL and an optional signing key. The output reports the URL, if any, and only a
 * boolean for the key, so the key value has no field to be returned in.
 */
package org.cyvetra.thehive.connector.flow.dto

// API Input
import org.cyvetra.thehive.dto._ // needed for the derivation of Schema for API documentation
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * A missing or null signingKey reads as None, which the description says means keeping the
 * currently configured key.
 */
case class SetOrchestratorConfigurationInput(
    @description("Base URL of TheHive Flow. Must start with `http://` or `https://`.")
    @encodedExample("http://localhost:8081")
    url: HttpUrl,
    @description(
      "JWT signing key used to authenticate requests to TheHive Flow, signed with HS256. Must be at least 32 characters long. If omitted, the currently configured signing key is used. If none is configured, the request fails with a bad request error."
    )
    @encodedExample("N7hT2pQmZ9xRkLaJ4vWbY6cEgUiOsDfHqMnXtBrVyC8=")
    signingKey: Option[StringBetween32And2048]
)

object SetOrchestratorConfigurationInput {
  /**
   * The Json.format macro maps each field name to a JSON key of the same name, so renaming a field
   * changes the wire format.
   */
  implicit val format: OFormat[SetOrchestratorConfigurationInput] = Json.format[SetOrchestratorConfigurationInput]
  /**
   * The derived schema picks up the description and encodedExample annotations shown in the API
   * documentation.
   */
  implicit val schema: sttp.tapir.Schema[SetOrchestratorConfigurationInput] =
    sttp.tapir.Schema.derived[SetOrchestratorConfigurationInput]
}

// API Output

case class GetOrchestratorConfigurationOutput(
    @description("Base URL of TheHive Flow. Absent if TheHive Flow hasn't been configured yet.")
    @encodedExample("http://localhost:8081")
    url: Option[String],
    @description(
      "Whether a signing key is configured for the connection to TheHive Flow. TheHive never returns the signing key value itself."
    )
    @encodedExample(true)
    signingKeyConfigured: Boolean
)

object GetOrchestratorConfigurationOutput {
  /**
   * With Json.format, url = None is written as an absent key rather than null.
   */
  implicit val format: OFormat[GetOrchestratorConfigurationOutput] = Json.format[GetOrchestratorConfigurationOutput]
  implicit val schema: sttp.tapir.Schema[GetOrchestratorConfigurationOutput] =
    sttp.tapir.Schema.derived[GetOrchestratorConfigurationOutput]
}
