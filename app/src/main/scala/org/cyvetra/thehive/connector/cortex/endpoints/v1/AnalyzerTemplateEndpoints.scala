/*
 * Declares the tapir endpoint descriptions for Cortex analyzer templates: reading a template's
 * HTML content, bulk import from a multipart upload, and create, partial update and delete. Each
 * value starts from the shared secureEndpoint and tag, then chains path segments, the HTTP method,
 * request body and response body. The inputs are passed to server logic in the order their .in
 * calls appear. The imported entityIdOrNameCodec is what lets path[EntityIdOrName] parse the
 * id-or-name segment.
 */
package org.cyvetra.thehive.connector.cortex.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.connector.cortex.dto.v0.{InputAnalyzerTemplate, InputAnalyzerTemplateFiles, InputAnalyzerTemplateUpdate, OutputAnalyzerTemplate}
import org.cyvetra.thehive.dto.v1.entityIdOrNameCodec
import sttp.model.StatusCode

/**
 * Holds descriptions only; no handler logic lives here, so changing a path, method or body type
 * here changes the route that must be served.
 */
object AnalyzerTemplateEndpoints extends CortexEndpoints {

  /**
   * The extra "content" literal keeps this GET route apart from the single-id routes used by
   * delete and update. The body is returned as a plain string, so the HTML reaches the client
   * unwrapped rather than as JSON.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, String] = secureEndpoint
    .tag(tag)
    .name("Get Analyzer Template content")
    .summary("Get an analyzer template's content")
    .description(
      """Retrieves the HTML content of an analyzer template.
        |
        |Use `POST /api/v1/query` with `listAnalyzerTemplate` to
        |retrieve available analyzer templates and their IDs, or
        |`GET /api/v1/connector/cortex/analyzer` to list available
        |analyzers and their names.
        |""".stripMargin
    )
    .in("analyzer" / "template" / "content" / path[EntityIdOrName]("analyzerId").description(
      "The analyzer template ID preceded by `~`, or the name of the analyzer it's linked to."
    ))
    .get
    .out(stringBody.description("Success"))

  /**
   * Shares POST with create but has one more path segment ("_import"), so the two routes cannot
   * collide. The response map is keyed by analyzer name, as in the example, with a Boolean for
   * each entry.
   */
  val importTemplates: AuthenticatedEndpoint[InputAnalyzerTemplateFiles, Map[String, Boolean]] = secureEndpoint
    .tag(tag)
    .name("Import Analyzer Templates")
    .summary("Import analyzer templates in bulk")
    .description(
      """Imports one or more analyzer templates from a ZIP archive, such
         |as the official templates archive available at
         |`https://catalogs.download.example/latest/zip/report-templates.zip?version=${org.cyvetra.thehive.build.version}`.
         |
         |Required permissions: `manageAnalyzerTemplate`. Call it
         |with the `X-Organisation: admin` header to target the `admin`
         |organization.
         |""".stripMargin
    )
    .in("analyzer" / "template" / "_import")
    .post
    .in(multipartBody[InputAnalyzerTemplateFiles])
    .out(jsonBody[Map[String, Boolean]].description("Success").example(Map("VirusTotal_GetReport" -> true, "Abuse_Finder" -> false)))

  /**
   * The output pairs a fixed 201 Created status with the JSON body, so a successful create never
   * answers 200.
   */
  val create: AuthenticatedEndpoint[InputAnalyzerTemplate, OutputAnalyzerTemplate] = secureEndpoint
    .tag(tag)
    .name("Create Analyzer Template")
    .summary("Create an analyzer template")
    .description(
      """Create an analyzer template that defines how reports from an
        |analyzer are displayed once the analyzer runs on an
        |observable.
        |
        |Required permissions: `manageAnalyzerTemplate`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .in("analyzer" / "template")
    .post
    .in(jsonBody[InputAnalyzerTemplate])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputAnalyzerTemplate].description("Success")))

  /**
   * The output is Unit, so a success carries only the 204 No Content status and no body.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Analyzer Template")
    .summary("Delete an analyzer template")
    .description(
      """Delete an analyzer template. Reports from the corresponding
        |analyzer then fall back to the default rendering.
        |
        |Use `POST /api/v1/query` with `listAnalyzerTemplate` to
        |retrieve available analyzer templates and their IDs.
        |
        |Required permissions: `manageAnalyzerTemplate`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .in("analyzer" / "template" / path[EntityIdOrName]("analyzerTemplateId").description(
      "The analyzer template ID preceded by `~`, or the name of the analyzer it's linked to."
    ))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Two .in calls produce a tuple input: the path id or name first, then the JSON patch body.
   * PATCH targets the same path that delete uses.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputAnalyzerTemplateUpdate), OutputAnalyzerTemplate] = secureEndpoint
    .tag(tag)
    .name("Update Analyzer Template")
    .summary("Update an analyzer template")
    .description(
      """Update the HTML content of an analyzer template.
        |
        |Use `POST /api/v1/query` with `listAnalyzerTemplate` to
        |retrieve available analyzer templates and their IDs.
        |
        |Required permissions: `manageAnalyzerTemplate`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .in("analyzer" / "template" / path[EntityIdOrName]("analyzerTemplateId").description(
      "The analyzer template ID preceded by `~`, or the name of the analyzer it's linked to."
    ))
    .patch
    .in(jsonBody[InputAnalyzerTemplateUpdate])
    .out(jsonBody[OutputAnalyzerTemplate].description("Success"))

}
