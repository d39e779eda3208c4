/*
 * Defines the API output record that pairs an LLM provider identifier with its model identifiers,
 * with a Tapir schema for documentation and a Play JSON format for serialisation.
 */
package org.cyvetra.thehive.dto.v1.llm

import play.api.libs.json.{Format, Json}
import sttp.tapir.Schema
import sttp.tapir.generic.auto._

/** Per provider models information
  */
case class OutputThirdPartyLLMProviderModel(
    @Schema.annotations.description("Identifier of the LLM provider these models belong to.")
    @Schema.annotations.encodedExample("openai")
    providerId: String,
    @Schema.annotations.description("Model identifiers available for the provider.")
    @Schema.annotations.encodedExample(List("gpt-4o", "gpt-4o-mini"))
    models: List[String]
)

object OutputThirdPartyLLMProviderModel {
  /**
   * Derived from the case class fields, so the descriptions and examples annotated on them appear
   * in the generated schema.
   */
  implicit val schema: Schema[OutputThirdPartyLLMProviderModel] = Schema.derived
  /**
   * The macro maps each field name directly to a JSON key, giving objects like {"providerId":
   * "openai", "models": ["gpt-4o"]}.
   */
  implicit val format: Format[OutputThirdPartyLLMProviderModel] = Json.format[OutputThirdPartyLLMProviderModel]
}
