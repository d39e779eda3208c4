/*
 * Declares the v1 HTTP endpoint descriptions for TTP (procedure) records: creating one or several
 * on a case or an alert, updating one, deleting one and deleting several. Each value starts from
 * the inherited secureEndpoint and adds, in one builder chain, the shared tag, documentation text,
 * a manageProcedure permission requirement, the path, the HTTP method, a JSON body where there is
 * one, and a status-coded output. The type parameters of each AuthenticatedEndpoint give the
 * decoded inputs and the output its server logic must produce. No handling logic lives here; these
 * values only describe the endpoints.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.PermissionDesc._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode.{Created, NoContent}

object ProcedureEndpoints extends V1Endpoints {
  /**
   * Every endpoint in this object uses this one tag, so documentation generated from them groups
   * all seven together.
   */
  val tag: String = "TTP"

  /**
   * The input tuple follows the order of the in calls, so the path id comes first and the JSON
   * body second. The route is POST case/{caseId}/procedure, and it answers 201 with the created
   * procedure.
   */
  val createInCase: AuthenticatedEndpoint[(EntityIdOrName, InputProcedure), OutputProcedure] =
    // The description strings use a pipe margin and stripMargin, so each continuation line must
    // start with a pipe, or its leading spaces end up in the published text.
    secureEndpoint
      .tag(tag)
      .name("Create Procedure for Case")
      .summary("Add a TTP to a case")
      .description("""Add a TTP record to a case. A TTP links a technique and tactic to the
        |case, with the occurrence date and an optional description of how the
        |technique was carried out, referred to as the procedure.
        |By default, TheHive uses the MITRE ATT&CK catalog, but custom catalogs
        |are also supported.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases,
        |their IDs, and numbers.
        |
        |Required permission: `manageProcedure`
        |""".stripMargin)
      .requirePermission(Permissions.manageProcedure)
      .in("case" / path[EntityIdOrName]("caseId")
        .description("The case ID preceded by `~`, or the case number.") / "procedure")
      .post
      .in(jsonBody[InputProcedure])
      .out(statusCode(Created).and(jsonBody[OutputProcedure].description("Success")))

  /**
   * This differs from createInCase only in the plural "procedures" segment, the bulk body type,
   * and a list of created procedures in the 201 reply. For example, a body with three entries
   * should yield three OutputProcedure values.
   */
  val bulkCreateInCase: AuthenticatedEndpoint[(EntityIdOrName, InputBulkProcedure), Seq[OutputProcedure]] =
    secureEndpoint
      .tag(tag)
      .name("Create several Procedures for Case")
      .summary("Add multiple TTPs to a case")
      .description("""Add multiple TTP records to a case in a single request. Each entry links
        |a technique and tactic to the case, with the occurrence date and an
        |optional procedure. By default, TheHive uses the MITRE ATT&CK catalog,
        |but custom catalogs are also supported.
        |Equivalent to calling `POST /api/v1/case/{caseId}/procedure` once per TTP.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases,
        |their IDs, and numbers.
        |
        |Required permission: `manageProcedure`
        |""".stripMargin)
      .requirePermission(Permissions.manageProcedure)
      .in("case" / path[EntityIdOrName]("caseId")
        .description("The case ID preceded by `~`, or the case number.") / "procedures")
      .post
      .in(jsonBody[InputBulkProcedure])
      .out(statusCode(Created).and(jsonBody[Seq[OutputProcedure]].description("Success")))

  /**
   * This has the same input and output types as createInCase, so one handler shape can serve both.
   * The path description mentions only the tilde-prefixed ID, whereas the case variant also
   * accepts a case number.
   */
  val createInAlert: AuthenticatedEndpoint[(EntityIdOrName, InputProcedure), OutputProcedure] =
    secureEndpoint
      .tag(tag)
      .name("Create Procedure for Alert")
      .summary("Add a TTP to an alert")
      .description("""Add a TTP record to an alert. A TTP links a technique and tactic to the
        |alert, with the occurrence date and an optional description of how the
        |technique was carried out, referred to as the procedure.
        |By default, TheHive uses the MITRE ATT&CK catalog, but custom catalogs
        |are also supported.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts
        |and their IDs.
        |
        |Required permission: `manageProcedure`
        |""".stripMargin)
      .requirePermission(Permissions.manageProcedure)
      .in("alert" / path[EntityIdOrName]("alertId")
        .description("The alert ID preceded by `~`.") / "procedure")
      .post
      .in(jsonBody[InputProcedure])
      .out(statusCode(Created).and(jsonBody[OutputProcedure].description("Success")))

  /**
   * This is the alert counterpart of bulkCreateInCase, routed as POST alert/{alertId}/procedures
   * and returning a list under 201.
   */
  val bulkCreateInAlert: AuthenticatedEndpoint[(EntityIdOrName, InputBulkProcedure), Seq[OutputProcedure]] =
    secureEndpoint
      .tag(tag)
      .name("Create several Procedures for Alert")
      .summary("Add multiple TTPs to an alert")
      .description("""Add multiple TTP records to an alert in a single request. Each entry links
        |a technique and tactic to the alert, with the occurrence date and an
        |optional procedure. By default, TheHive uses the MITRE ATT&CK catalog,
        |but custom catalogs are also supported.
        |Equivalent to calling `POST /api/v1/alert/{alertId}/procedure` once per TTP.
        |
        |Use `POST /api/v1/query` with `listAlert` to retrieve available alerts
        |and their IDs.
        |
        |Required permission: `manageProcedure`
        |""".stripMargin)
      .requirePermission(Permissions.manageProcedure)
      .in("alert" / path[EntityIdOrName]("alertId")
        .description("The alert ID preceded by `~`.") / "procedures")
      .post
      .in(jsonBody[InputBulkProcedure])
      .out(statusCode(Created).and(jsonBody[Seq[OutputProcedure]].description("Success")))

  /**
   * This uses PATCH on procedure/{procedureId} with a partial body. The output is Unit because the
   * reply is a bare 204 with no JSON body.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateProcedure), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update Procedure")
      .summary("Update a TTP")
      .description("""Update the fields of an existing TTP in a case or alert. Only the
        |fields included in the request body are modified. Omitted fields
        |retain their current values.
        |
        |Use `POST /api/v1/query` with `listProcedure` to retrieve available
        |TTPs and their IDs.
        |
        |Required permission: `manageProcedure`
        |""".stripMargin)
      .requirePermission(Permissions.manageProcedure)
      .in("procedure" / path[EntityIdOrName]("procedureId")
        .description("The TTP ID preceded by `~`."))
      .patch
      .in(jsonBody[InputUpdateProcedure])
      .out(statusCode(NoContent).description("Success"))

  /**
   * There is no body here, so the input is the single path id rather than a tuple. It shares the
   * procedure/{procedureId} path with update and is told apart from it by the DELETE method.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete Procedure")
      .summary("Delete a TTP")
      .description("""Permanently delete a TTP from a case or alert. This action can't be undone.
        |
        |Use `POST /api/v1/query` with `listProcedure` to retrieve available
        |TTPs and their IDs.
        |
        |Required permission: `manageProcedure`
        |""".stripMargin)
      .requirePermission(Permissions.manageProcedure)
      .in("procedure" / path[EntityIdOrName]("procedureId")
        .description("The TTP ID preceded by `~`."))
      .delete
      .out(statusCode(NoContent).description("Success"))

  /**
   * The ids travel in a JSON body decoded as WithIds[Unit], which is the whole input because the
   * fixed path procedure/delete/_bulk has no path parameter. It uses POST rather than DELETE, so
   * the id list can be sent as a request body, and it answers 204.
   */
  val bulkDelete: AuthenticatedEndpoint[WithIds[Unit], Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete Procedures in bulk")
      .summary("Delete multiple TTPs")
      .description("""Permanently delete multiple TTPs in a single request. This action can't be undone.
        |
        |Required permission: `manageProcedure`
        |""".stripMargin)
      .requirePermission(Permissions.manageProcedure)
      .in("procedure" / "delete" / "_bulk")
      .post
      .in(jsonBody[WithIds[Unit]])
      .out(statusCode(NoContent).description("Success"))
}
