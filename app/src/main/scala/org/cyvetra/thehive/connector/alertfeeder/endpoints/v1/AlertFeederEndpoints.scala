/*
 * Describes the HTTP contract for alert feeders as endpoint values that list, create, update, run,
 * test and delete them. Each value is built the same way. It starts from secureEndpoint and adds
 * documentation metadata. It then requires the same two capabilities and the manageConfig
 * permission, and only after that fixes the method, inputs and outputs. The values only describe
 * routes and carry no handler logic, so changing one alters the public API and its generated
 * documentation together.
 */
package org.cyvetra.thehive.connector.alertfeeder.endpoints.v1

import org.cyvetra.scalligraph.auth.Scope
import org.cyvetra.scalligraph.controllers.ScalligraphEndpoint
import org.cyvetra.thehive.capabilities.{AlertFeederCapabilitiesDefs, EnterpriseCapabilitiesDefs}
import org.cyvetra.thehive.connector.alertfeeder.dto.v1.{InputAlertFeeder, InputTestAlertFeeder, InputUpdateAlertFeeder, OutputAlertFeeder}
import org.cyvetra.thehive.dto.v1.{OutputInvokeFunction, OutputInvokeFunctionKo, OutputInvokeFunctionOk}
import org.cyvetra.thehive.dto.{Permissions, Scopes}
import org.cyvetra.thehive.endpoints.TheHiveEndpoint
import play.api.libs.json.JsValue
import sttp.model.StatusCode

object AlertFeederEndpoints extends ScalligraphEndpoint with TheHiveEndpoint {
  /**
   * The tag is shared by all six endpoints, so the generated documentation groups them under a
   * single heading.
   */
  val tag: String = "Alert Feeder"

  /**
   * Every path below is appended to this prefix. For example, runFeeder resolves to POST
   * api/v1/connector/alert-feeder/run/{alertFeederName}.
   */
  override val baseEndpoint: BaseEndpoint = endpoint.in("api" / "v1" / "connector" / "alert-feeder")

  /**
   * The default scope set applied to these endpoints.
   */
  override val defaultScopes: Set[Scope] = Set(Scopes.TheHive)

  /**
   * The input type is Unit because the route has no path parameter, query or body. A GET on the
   * bare base path returns the feeders as a JSON array.
   */
  val getFeeders: AuthenticatedEndpoint[Unit, Seq[OutputAlertFeeder]] = {
    secureEndpoint
      .tag(tag)
      .name("Get alert feeders")
      .summary("List all alert feeders")
      .description("""Returns all alert feeders configured in the current organization.
        |
        |Required permission: `manageConfig`
        |
        |Required license: Platinum or One
        |""".stripMargin)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration, AlertFeederCapabilitiesDefs.af)
      .requirePermission(Permissions.manageConfig)
      .get
      .out(jsonBody[Seq[OutputAlertFeeder]].description("Success"))
  }

  /**
   * This route shares the bare base path with getFeeders and is told apart only by the POST
   * method. On success it replies with status 201 and the stored feeder.
   */
  val createFeeder: AuthenticatedEndpoint[InputAlertFeeder, OutputAlertFeeder] = {
    secureEndpoint
      .tag(tag)
      .name("Create an alert feeder")
      .summary("Create an alert feeder")
      .description("""Create an alert feeder that periodically retrieves data from an external
        |system via HTTP and converts it into alerts using a feeder function.
        |
        |Required permission: `manageConfig`
        |
        |Required license: Platinum or One
        |
        |Prerequisites: The feeder function must exist before you call this endpoint and
        |must have the type `feeder:alert`. Use `POST /api/v1/function` to create a function.
        |""".stripMargin)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration, AlertFeederCapabilitiesDefs.af)
      .requirePermission(Permissions.manageConfig)
      .post
      .in(jsonBody[InputAlertFeeder])
      .out(jsonBody[OutputAlertFeeder].description("Success").and(statusCode(StatusCode.Created)))
  }

  /**
   * The input is a tuple of the path name followed by the decoded body, in the order the .in calls
   * appear. formatUpdate is passed as both the reader and the writer because a Play JSON Format is
   * both. schemaUpdate documents the body shape. The route replies 201, the same status
   * createFeeder uses.
   */
  val updateFeeder: AuthenticatedEndpoint[(String, InputUpdateAlertFeeder), OutputAlertFeeder] = {
    secureEndpoint
      .tag(tag)
      .name("Update an alert feeder")
      .summary("Update an alert feeder")
      .description("""Update an existing alert feeder by name.
        |
        |Use `GET /api/v1/connector/alert-feeder` to retrieve available alert feeders
        |and their names.
        |
        |Required permission: `manageConfig`
        |
        |Required license: Platinum or One
        |""".stripMargin)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration, AlertFeederCapabilitiesDefs.af)
      .requirePermission(Permissions.manageConfig)
      .put
      .in(path[String]("alertFeederName").description("The name of the alert feeder."))
      .in(jsonBody[InputUpdateAlertFeeder](InputAlertFeeder.formatUpdate, InputAlertFeeder.formatUpdate, InputAlertFeeder.schemaUpdate))
      .out(jsonBody[OutputAlertFeeder].description("Success").and(statusCode(StatusCode.Created)))
  }

  /**
   * The input tuple is the feeder name followed by the dryRun flag. The success output is a oneOf
   * with a single 200 variant carrying OutputInvokeFunctionOk. errorOutVariantPrepend places the
   * OutputInvokeFunctionKo variant ahead of any existing error variants, so a failed function
   * invocation is matched first.
   */
  val runFeeder: AuthenticatedEndpoint[(String, Boolean), OutputInvokeFunction] = {
    secureEndpoint
      .tag(tag)
      .name("Run an alert feeder")
      .summary("Run an alert feeder immediately")
      .description("""Trigger an alert feeder to run immediately, outside its regular schedule.
        |Set `dryRun` to `true` to simulate the execution without creating alerts.
        |
        |Use `GET /api/v1/connector/alert-feeder` to retrieve available alert feeders
        |and their names.
        |
        |Required permission: `manageConfig`
        |
        |Required license: Platinum or One
        |""".stripMargin)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration, AlertFeederCapabilitiesDefs.af)
      .requirePermission(Permissions.manageConfig)
      .post
      .in("run" / path[String]("alertFeederName").description("The name of the alert feeder."))
      .in(flag("dryRun").description("Set to `true` to simulate the execution without creating alerts."))
      .out(
        oneOf[OutputInvokeFunction](
          oneOfVariant(statusCode(StatusCode.Ok).and(jsonBody[OutputInvokeFunctionOk].description("Success")))
        )
      )
      .errorOutVariantPrepend(OutputInvokeFunctionKo.errorOutVariant)
  }

  /**
   * The literal test segment keeps this POST apart from createFeeder's POST on the bare base path.
   * The body is decoded with the test-specific format and schema. The output is an untyped JsValue
   * because the external system's response is passed through as-is.
   */
  val testFeeder: AuthenticatedEndpoint[InputTestAlertFeeder, JsValue] = {
    secureEndpoint
      .tag(tag)
      .name("Test an alert feeder")
      .summary("Test an alert feeder connection")
      .description("""Test the HTTP connection of an alert feeder configuration without saving it.
        |Returns the raw response from the external system.
        |
        |Required permission: `manageConfig`
        |
        |Required license: Platinum or One
        |""".stripMargin)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration, AlertFeederCapabilitiesDefs.af)
      .requirePermission(Permissions.manageConfig)
      .post
      .in("test")
      .in(jsonBody[InputTestAlertFeeder](InputAlertFeeder.formatTest, InputAlertFeeder.formatTest, InputAlertFeeder.schemaTest))
      .out(jsonBody[JsValue].description("Success"))
  }

  /**
   * The feeder is addressed only by the name in the path, and the request has no body. Success is
   * reported as 204 with no content.
   */
  val deleteFeeder: AuthenticatedEndpoint[String, Unit] = {
    secureEndpoint
      .tag(tag)
      .name("Delete an alert feeder")
      .summary("Delete an alert feeder")
      .description("""Delete an existing alert feeder by name. The associated feeder function isn't
        |deleted automatically. Use `DELETE /api/v1/function/{functionId}` to remove it
        |separately.
        |
        |Use `GET /api/v1/connector/alert-feeder` to retrieve available alert feeders
        |and their names.
        |
        |Required permission: `manageConfig`
        |
        |Required license: Platinum or One
        |""".stripMargin)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration, AlertFeederCapabilitiesDefs.af)
      .requirePermission(Permissions.manageConfig)
      .delete
      .in(path[String]("alertFeederName").description("The name of the alert feeder."))
      .out(statusCode(StatusCode.NoContent).description("Success"))
  }
}
