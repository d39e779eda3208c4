/*
 * Describes the HTTP endpoints of the MISP connector: reading sync status, triggering a sync,
 * exporting a case and importing a case. Each value only declares a path, HTTP method, inputs,
 * outputs and documentation text; no handling logic lives here. Every endpoint starts from
 * secureEndpoint, then adds the MISP tag, its own path segment, a method and a response shape. The
 * type parameters of each AuthenticatedEndpoint fix what a server implementation must accept and
 * return.
 */
package org.cyvetra.thehive.connector.misp.endpoints.v1

import org.cyvetra.scalligraph.auth.Scope
import org.cyvetra.scalligraph.controllers.ScalligraphEndpoint
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.connector.misp.dto.v1.InputImportCase
import org.cyvetra.thehive.dto.v1.{OutputCase, entityIdOrNameCodec}
import org.cyvetra.thehive.endpoints.TheHiveEndpoint
import org.cyvetra.thehive.endpoints.v1.MultipartCodecWithJson
import play.api.libs.json.JsObject
import sttp.model.StatusCode

object MispEndpoints extends ScalligraphEndpoint with TheHiveEndpoint {
  import org.cyvetra.thehive.dto.Permissions._
  import org.cyvetra.thehive.dto.Scopes._

  /**
   * Puts the relative paths below under api/v1/connector/misp, so "status" is reached as
   * api/v1/connector/misp/status, the path the export description points users to.
   */
  override val baseEndpoint: BaseEndpoint = endpoint.in("api" / "v1" / "connector" / "misp")
  /**
   * Limits the default scope set to the TheHive scope brought in by the Scopes import.
   */
  override val defaultScopes: Set[Scope]  = Set(TheHive)

  /**
   * One tag value shared by all four endpoints, so they are grouped together in generated API
   * docs.
   */
  val tag = "MISP"

  /**
   * Takes no input (Unit) and returns a plain JsObject, so the shape of the per-server status is
   * not checked by the compiler.
   */
  val getStatus: AuthenticatedEndpoint[Unit, JsObject] = secureEndpoint
    .tag(tag)
    .name("Get MISP status")
    .summary("Get MISP server sync status")
    .description("""Returns the synchronization status for each MISP server
        |visible to the current organization, including the last
        |sync time, the last event time, and whether the most
        |recent sync completed only partially.
        |
        |""".stripMargin)
    .in("status")
    .get
    .out(jsonBody[JsObject].description("Success"))

  /**
   * Has no request body and no response body; success is signalled only by a 204 No Content
   * status.
   */
  val sync: AuthenticatedEndpoint[Unit, Unit] = secureEndpoint
    .tag(tag)
    .name("Sync with MISP servers")
    .summary("Trigger a MISP event synchronization")
    .description("""Trigger a delta synchronization of events from all [MISP
        |servers connected](https://docs.vendor.example/administration/misp-integration/connect-a-misp-server/) to the current organization. TheHive
        |fetches events published since the last sync and converts
        |them into alerts.
        |
        |Required permission: `manageOrganisation`
        |
        |""".stripMargin)
    .in("_syncAlerts")
    .get
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The input tuple follows the path order, caseId then mispName, so POST export/~12/srv gives
   * (the case referenced by ~12, "srv").
   */
  val exportCase: AuthenticatedEndpoint[(EntityIdOrName, String), Unit] = secureEndpoint
    .tag(tag)
    .name("Export Case to MISP")
    .summary("Export a case to a MISP server")
    .description("""Export a case to a MISP server as an event. Only
        |observables marked as indicators of compromise (IOCs) are
        |included. Once exported, TheHive automatically synchronizes
        |subsequent IOC updates to the MISP event without manual
        |intervention.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve
        |available cases, their IDs, and numbers.
        |Use `GET /api/v1/connector/misp/status` to retrieve
        |available MISP servers and their names.
        |
        |Required permission: `manageShare`
        |
        |Prerequisites: The target MISP server must be configured
        |with *Export only* or *Import and export* purpose.
        |See [Connect a MISP Server](https://docs.vendor.example/administration/misp-integration/connect-a-misp-server/)
        |to set up a server connection.
        |
        |""".stripMargin)
    .in(
      "export" /
        path[EntityIdOrName]("caseId")
          .description("The case ID preceded by `~`, or case number.") /
        path[String]("mispName")
          .description("Name of the MISP server to export the case to. Must match a server configured in TheHive.")
    )
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The only endpoint here that calls requirePermission, with createCase. The multipart codec
   * reads the JSON fields into InputImportCase and takes one part named "file", which the callback
   * copies into the input. A new case is answered with 201 Created and an OutputCase JSON body.
   */
  val importCase: AuthenticatedEndpoint[InputImportCase, OutputCase] = secureEndpoint
    .tag(tag)
    .name("Import Case from MISP")
    .summary("Import a MISP event as a case")
    .description("""Create a case from a MISP event JSON file. Observables
        |from the event are automatically transferred to the case.
        |
        |Required permission: `manageCase/create`
        |
        |""".stripMargin)
    .requirePermission(createCase)
    .in("case" / "import")
    .post
    .in(multipartBody(MultipartCodecWithJson.codecWithOneFile[InputImportCase]("file", (input, file) => input.copy(file = file.get))))
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputCase].description("Success")))
}
