/*
 * Declares the HTTP shapes of five LLM provider operations under the path `providers/llm`: list,
 * create, list models, update and delete. Each value chains builder steps from `publicEndpoint`: a
 * shared tag, the verb, naming, `.internal`, a gate on the orchestrator capability, then inputs
 * and outputs. Four of the five also require the `manageConfig` permission; listing providers does
 * not. The values only describe routes, inputs and outputs and hold no handling logic.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.dto.v1.llm.{InputCreateLlmProvider, OutputLlmProvider, OutputThirdPartyLLMProviderModel}
import org.cyvetra.thehive.dto.v1.llm.InputUpdateLlmProvider
import org.cyvetra.scalligraph.controllers.Capability
import sttp.model.StatusCode
import org.cyvetra.thehive.dto.Permissions

/**
 * `publicEndpoint`, `jsonBody`, `path` and `statusCode` are not imported here, so they come
 * through `V1Endpoints`.
 */
object ThirdPartyProviderEndpoints extends V1Endpoints {
  /**
   * Every endpoint below is tagged with this value, so renaming it moves all five into a different
   * documentation group at once.
   */
  val tag = "ThirdPartyProviders"

  /**
   * The input type is `Unit` because the route has no path parameter and no body. Success is 200
   * with a JSON array of providers, and only the capability gate applies.
   */
  val listLlmProviders: PublicEndpoint[Unit, Seq[OutputLlmProvider]] = publicEndpoint
    .tag(tag)
    .get
    .name("List LLM providers")
    .summary("List LLM providers")
    .internal
    .requireCapability(Capability(OrchestratorCapabilitiesDefs.orchestrator))
    .description(s"""Returns the large language model (LLM) providers configured
        |in TheHive, for use in TheHive Flow nodes that rely on an LLM.
        |
        |Required license: One
        |""".stripMargin)
    .in("providers" / "llm")
    .out(statusCode(StatusCode.Ok).and(jsonBody[Seq[OutputLlmProvider]].description("Success")))

  /**
   * The decoded JSON body is the endpoint's only input. Success is reported as 201 Created, not
   * 200, carrying the new provider.
   */
  val createLlmProvider: PublicEndpoint[InputCreateLlmProvider, OutputLlmProvider] = publicEndpoint
    .tag(tag)
    .post
    .name("Create an LLM provider")
    .summary("Create a new LLM provider")
    .internal
    .requireCapability(Capability(OrchestratorCapabilitiesDefs.orchestrator))
    .requirePermission(Permissions.manageConfig)
    .description(s"""Create a large language model (LLM) provider for use in
        |TheHive Flow nodes that rely on an LLM.
        |
        |Required permission: `manageConfig`. Call this endpoint with
        |the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: One
        |""".stripMargin)
    .in("providers" / "llm")
    .in(jsonBody[InputCreateLlmProvider])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputLlmProvider].description("Success")))

  /**
   * The `String` input is the `{id}` path segment, which sits between `llm` and `models`, as in
   * `providers/llm/abc/models`. Success returns the provider's models as a JSON array.
   */
  val listLlmModels: PublicEndpoint[String, Seq[OutputThirdPartyLLMProviderModel]] = publicEndpoint
    .tag(tag)
    .get
    .name("List LLM provider models")
    .summary("List models for an LLM provider")
    .internal
    .requireCapability(Capability(OrchestratorCapabilitiesDefs.orchestrator))
    .requirePermission(Permissions.manageConfig)
    .description(s"""Returns the models available for the specified LLM provider,
        |for use in TheHive Flow nodes that rely on a large language model.
        |
        |Use `GET /api/v1/providers/llm` to list available providers and
        |their IDs.
        |""".stripMargin)
    .in(
      "providers" / "llm" / path[String]("id")
        .description("ID of the LLM provider in TheHive, as returned in the `id` field.") / "models"
    )
    .out(statusCode(StatusCode.Ok).and(jsonBody[Seq[OutputThirdPartyLLMProviderModel]].description("Success")))

  /**
   * The input tuple follows the order of the `.in` calls: path `id` first, then the JSON body.
   * Reordering those calls would swap the tuple's elements and break any handler that destructures
   * it.
   */
  val updateLlmProvider: PublicEndpoint[(String, InputUpdateLlmProvider), OutputLlmProvider] = publicEndpoint
    .tag(tag)
    .put
    .name("Update an LLM provider")
    .summary("Update an LLM provider")
    .internal
    .requireCapability(Capability(OrchestratorCapabilitiesDefs.orchestrator))
    .requirePermission(Permissions.manageConfig)
    .description(s"""Update the configuration of a large language model (LLM) provider
        |used in TheHive Flow nodes that rely on an LLM.
        |
        |Omit `apiKey` to keep the API key already
        |configured for the provider.
        |
        |Use `GET /api/v1/providers/llm` to list available providers
        |and their IDs.
        |
        |Required permission: `manageConfig`. Call this endpoint with
        |the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: One
        |""".stripMargin)
    .in(
      "providers" / "llm" / path[String]("id")
        .description("ID of the LLM provider in TheHive, as returned in the `id` field.")
    )
    .in(jsonBody[InputUpdateLlmProvider])
    .out(
      statusCode(StatusCode.Ok)
        .and(jsonBody[OutputLlmProvider].description("Success"))
    )

  /**
   * The output type is `Unit`, so success is a bare 200 with no response body, and the provider is
   * selected only by the path `id`.
   */
  val deleteLlmProvider: PublicEndpoint[String, Unit] = publicEndpoint
    .tag(tag)
    .delete
    .name("Delete an existing LLM provider")
    .summary("Delete an LLM provider")
    .internal
    .requireCapability(Capability(OrchestratorCapabilitiesDefs.orchestrator))
    .requirePermission(Permissions.manageConfig)
    .description(s"""Delete a large language model (LLM) provider, along with the
        |API key stored for it. TheHive Flow nodes that rely on this
        |provider can no longer use it.
        |
        |Use `GET /api/v1/providers/llm` to list available providers and
        |their IDs.
        |
        |Required permission: `manageConfig`. Call this endpoint with
        |the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: One
        |""".stripMargin)
    .in(
      "providers" / "llm" / path[String]("id")
        .description("ID of the LLM provider in TheHive, as returned in the `id` field.")
    )
    .out(statusCode(StatusCode.Ok).description("Success"))
}
