/*
 * Declares the HTTP endpoints for reading, setting, deleting and testing the orchestrator
 * connection configuration, with no handler logic. Each value starts from secureEndpoint under the
 * shared prefix and adds, in turn, its documentation tag and texts, the capability and permission
 * checks, an HTTP method, a path suffix, and a JSON body or status code. GET, POST and DELETE
 * share the "config" segment and differ only by method, while the test route appends a further
 * "test" segment. Each value's type parameters give its request input and response output.
 */
package org.cyvetra.thehive.connector.flow.endpoints.v1

import org.cyvetra.scalligraph.auth.Scope
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.connector.flow.dto.{
  GetOrchestratorConfigurationOutput,
  SetOrchestratorConfigurationInput,
  TestOrchestratorConnectionInput,
  TestOrchestratorConnectionOutput
}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.Scopes.TheHive
import org.cyvetra.thehive.endpoints.TheHiveEndpoint
import sttp.model.StatusCode

/**
 * All four endpoints require the orchestrator capability and manageConfig. Keep these checks in
 * step when adding one.
 */
object OrchestratorEndpoints extends ScalligraphEndpoint with TheHiveEndpoint {
  /**
   * Each endpoint passes this string to .tag, so generated API docs list all four under one
   * heading; renaming it moves them all together.
   */
  val tag = "Orchestrator"

  /**
   * Every route below hangs off this prefix, e.g. GET api/v1/connector/orchestrator/config.
   * Changing it moves all four.
   */
  override val baseEndpoint: BaseEndpoint = endpoint.in(
    "api" / "v1" / "connector" / "orchestrator"
  ).internal

  /**
   * Overrides the scope set inherited from the endpoint traits, leaving only the TheHive scope.
   */
  override val defaultScopes: Set[Scope] = Set(TheHive)

  /**
   * Resolves to GET on the prefix plus "config". It takes no request input (Unit) and answers with
   * a JSON body; per its description, the signing key appears only as a status, never as a value.
   */
  val getConfiguration: AuthenticatedEndpoint[Unit, GetOrchestratorConfigurationOutput] = secureEndpoint
    .tag(tag)
    .name("Get orchestrator configuration")
    .summary("Get TheHive Flow connection configuration")
    .description(
      """Retrieves the base URL and signing key status of the
        |connection to TheHive Flow. TheHive never returns the
        |signing key value itself.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: One
        |""".stripMargin
    )
    .requireCapability(OrchestratorCapabilitiesDefs.orchestrator)
    .requirePermission(Permissions.manageConfig)
    .get
    .in("config")
    .out(jsonBody[GetOrchestratorConfigurationOutput].description("Success"))

  /**
   * POST on the same "config" path as the GET, so the method alone tells the two apart. The JSON
   * request body becomes the endpoint input, and success is 204 with no response body, hence the
   * Unit output type.
   */
  val setConfiguration: AuthenticatedEndpoint[SetOrchestratorConfigurationInput, Unit] = secureEndpoint
    .tag(tag)
    .name("Set orchestrator configuration")
    .summary("Set TheHive Flow connection configuration")
    .description(
      """Sets the base URL and signing key of the connection to
        |TheHive Flow.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: One
        |""".stripMargin
    )
    .requireCapability(OrchestratorCapabilitiesDefs.orchestrator)
    .requirePermission(Permissions.manageConfig)
    .post
    .in("config")
    .in(jsonBody[SetOrchestratorConfigurationInput])
    .out(statusCode(StatusCode.NoContent).description("Success"))
    .out(statusCode(StatusCode.NoContent))

  /**
   * Same "config" path as getConfiguration, but DELETE. Success is 204 with no body.
   */
  val deleteConfiguration: AuthenticatedEndpoint[Unit, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete orchestrator configuration")
    .summary("Delete TheHive Flow connection configuration")
    .description(
      """Deletes the base URL and signing key of the connection to
        |TheHive Flow.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: One
        |""".stripMargin
    )
    .requireCapability(OrchestratorCapabilitiesDefs.orchestrator)
    .requirePermission(Permissions.manageConfig)
    .delete
    .in("config")
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Two segments are appended, giving POST on the prefix plus config/test; the extra segment keeps
   * it apart from setConfiguration's POST on "config". It takes a JSON body and returns a JSON
   * result rather than a bare 204, and its description says nothing is persisted.
   */
  val testConnection: AuthenticatedEndpoint[TestOrchestratorConnectionInput, TestOrchestratorConnectionOutput] = secureEndpoint
    .tag(tag)
    .name("Test orchestrator connection")
    .summary("Test TheHive Flow connection configuration")
    .description(
      """Tests whether the given base URL and signing key can reach
        |TheHive Flow, by calling its `/version` endpoint. Nothing is
        |persisted: this only validates that the provided configuration
        |works.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: One
        |""".stripMargin
    )
    .requireCapability(OrchestratorCapabilitiesDefs.orchestrator)
    .requirePermission(Permissions.manageConfig)
    .post
    .in("config" / "test")
    .in(jsonBody[TestOrchestratorConnectionInput])
    .out(jsonBody[TestOrchestratorConnectionOutput].description("Success"))
}
