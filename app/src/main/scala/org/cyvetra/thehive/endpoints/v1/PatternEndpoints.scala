/*
 * Declares the HTTP endpoint descriptions for attack techniques: importing a catalog, fetching or
 * deleting one technique, and listing the techniques linked to a case. Every endpoint is built
 * from the authenticated secureEndpoint base and shares one tag. Import and delete add the
 * managePattern permission check. Only inputs, outputs, paths and documentation are defined here,
 * and the server logic is bound to these values elsewhere.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import play.api.libs.json.{JsObject, Json}
import sttp.model.{Part, StatusCode}
import sttp.tapir._

object PatternEndpoints extends V1Endpoints {
  /**
   * Shared by all four endpoints so the generated documentation groups them under one heading.
   */
  val tag: String = "Att&ck"

  /**
   * The request body can be plain JSON, or multipart where the single "file" part is copied into
   * the input's file field. Response variants are tried in order. A JsObject containing an
   * "errors" key gives 207 Multi-Status, for example {"success":672,"errors":[...]}. Anything
   * else, such as {"success":678}, gives 201 Created. The Created matcher accepts every value, so
   * it must stay last or it would hide the 207 case.
   */
  val importMitre: PatternEndpoints.AuthenticatedEndpoint[InputPatternImportMitre, JsObject] = secureEndpoint
    .tag(tag)
    .name("Import MITRE Att&ck file")
    .summary("Import MITRE ATT&CK techniques")
    .description("""Import MITRE ATT&CK techniques, also called patterns, into a catalog from either a
        |JSON file upload or a URL pointing to a catalog JSON file.
        |Provide a catalog name or ID. If the catalog doesn't exist,
        |TheHive creates it automatically.
        |
        |Required permissions: `managePattern`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin)
    .requirePermission(Permissions.managePattern)
    .in("pattern" / "import" / "attack")
    .post
    .in(
      oneOfBody(
        jsonBodyRemoveFileParts[InputPatternImportMitre],
        multipartBody(
          MultipartCodecWithJson.codecWithOneFile(
            "file",
            (input: InputPatternImportMitre, file: Option[Part[TapirFile]]) => input.copy(file = file)
          )
        )
      )
    )
    .out(
      oneOf(
        oneOfVariantValueMatcher(
          StatusCode.MultiStatus,
          jsonBody[JsObject]
            .description("Partial success — some techniques were imported, others were skipped.")
            .example(Json.obj("success" -> 672, "errors" -> Json.arr("Pattern T1099 is already in the catalog")))
        ) { case jsObject: JsObject if jsObject.keys.contains("errors") => true },
        oneOfVariantValueMatcher(
          StatusCode.Created,
          jsonBody[JsObject].description("Success").example(Json.obj("success" -> 678))
        ) { case _ => true }
      )
    )

  /**
   * Only authentication applies here, with no requirePermission. The single path segment after
   * "pattern" is decoded as an EntityIdOrName.
   */
  val get: PatternEndpoints.AuthenticatedEndpoint[EntityIdOrName, OutputPattern] = secureEndpoint
    .tag(tag)
    .name("Get Pattern")
    .summary("Get an attack technique")
    .description("""Returns a single attack technique by its ID or name.
        |
        |Use `POST /api/v1/query` with `listPattern` to retrieve
        |available attack techniques and their IDs.
        |""".stripMargin)
    .in("pattern" / path[EntityIdOrName]("patternId")
      .description("The attack technique ID preceded by `~`, or its MITRE identifier."))
    .get
    .out(jsonBody[OutputPattern].description("Success"))

  /**
   * Success returns 204 with no body, which is why the output type is Unit.
   */
  val delete: PatternEndpoints.AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Pattern")
    .summary("Delete an attack technique")
    .description("""Delete an attack technique.
        |
        |Use `POST /api/v1/query` with `listPattern` to retrieve
        |available attack techniques and their IDs.
        |
        |Required permissions: `managePattern`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin)
    .requirePermission(Permissions.managePattern)
    .in("pattern" / path[EntityIdOrName]("patternId").description("The attack technique ID preceded by `~`, or its MITRE identifier."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The literal "case" segment gives this path three segments, so it cannot be matched by the
   * two-segment get route.
   */
  val getCasePatterns: PatternEndpoints.AuthenticatedEndpoint[EntityIdOrName, Seq[OutputPattern]] = secureEndpoint
    .tag(tag)
    .name("Get Case Patterns")
    .summary("List attack techniques linked to a case")
    .description("""Returns all attack techniques linked to a case.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve
        |available cases and their IDs.
        |""".stripMargin)
    .in("pattern" / "case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or case number."))
    .get
    .out(jsonBody[Seq[OutputPattern]].description("Success"))
}
