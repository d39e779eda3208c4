/*
 * Request and response shapes for managing third-party LLM provider connections over the v1 API.
 * Each case class pairs a tapir Schema, which turns the field annotations into API documentation,
 * with a Play JSON OFormat, which reads and writes the same fields by name. The two input classes
 * use constrained wrapper types for their fields, while the output uses plain values and exposes
 * only whether a key exists, never the key.
 */
package org.cyvetra.thehive.dto.v1.llm

import org.cyvetra.thehive.dto.{HttpUrl, String512NonBlank, StringBetween32And2048}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample, format}

/**
 * A missing or null apiKey in the JSON body reads as None, because Json.format treats Option
 * fields as optional.
 */
case class InputCreateLlmProvider(
    @description("Name of the LLM provider.")
    @encodedExample("OpenAI")
    providerName: String512NonBlank,
    @description("Description of the LLM provider.")
    @encodedExample("OpenAI provider")
    description: String512NonBlank,
    @description("Base URL of the LLM provider's API.")
    @encodedExample("https://api.openai.com/v1")
    @format("url")
    baseUrl: HttpUrl,
    @description("API key used to authenticate requests to the LLM provider.")
    @encodedExample("123456ABCDEF123456ABCDEF123456ABCDEF")
    apiKey: Option[StringBetween32And2048]
)

object InputCreateLlmProvider {
  /**
   * Schema.derived picks up the description, encodedExample and format annotations on the fields,
   * so editing them changes the published docs without touching JSON handling.
   */
  implicit val schema: Schema[InputCreateLlmProvider] = Schema.derived
  /**
   * The macro needs an implicit Format for each wrapper type in scope, so an input that breaks a
   * wrapper's constraint fails at this step.
   */
  implicit val format: OFormat[InputCreateLlmProvider] = Json.format[InputCreateLlmProvider]
}

/**
 * Its fields and types are the same as in the create input, so the two classes differ only in
 * their documentation text.
 */
case class InputUpdateLlmProvider(
    @description("New name of the LLM provider.")
    @encodedExample("OpenAI")
    providerName: String512NonBlank,
    @description("New description of the LLM provider.")
    @encodedExample("OpenAI provider")
    description: String512NonBlank,
    @description("New base URL of the LLM provider's API.")
    @encodedExample("https://api.openai.com/v1")
    @format("url")
    baseUrl: HttpUrl,
    @description(
      "API key used to authenticate requests to the LLM provider. Omit this field to keep the API key already configured for the provider."
    )
    @encodedExample("123456ABCDEF123456ABCDEF123456ABCDEF")
    apiKey: Option[StringBetween32And2048]
)

object InputUpdateLlmProvider {
  implicit val schema: Schema[InputUpdateLlmProvider] = Schema.derived
  implicit val format: OFormat[InputUpdateLlmProvider] = Json.format[InputUpdateLlmProvider]
}

/**
 * apiKeyConfigured stands in for the key itself, so no field here carries the key value.
 */
case class OutputLlmProvider(
    @description("Unique identifier of the LLM provider in TheHive.")
    @encodedExample("bc178cc6-32d7-4663-bf3d-6d1aebd17fa6")
    id: String,
    @description("Name of the LLM provider.")
    @encodedExample("OpenAI")
    providerName: String,
    @description("Description of the LLM provider.")
    @encodedExample("OpenAI provider")
    description: String,
    @description("Base URL of the LLM provider's API.")
    @encodedExample("https://api.openai.com/v1")
    @format("url")
    baseUrl: String,
    @description("Whether an API key is configured for the connection to the provider. TheHive never returns the API key value itself.")
    @encodedExample(true)
    apiKeyConfigured: Boolean
)

object OutputLlmProvider {
  implicit val schema: Schema[OutputLlmProvider] = Schema.derived
  implicit val format: OFormat[OutputLlmProvider] = Json.format[OutputLlmProvider]
}
