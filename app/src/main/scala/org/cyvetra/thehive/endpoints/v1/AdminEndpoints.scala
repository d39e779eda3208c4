/*
 * Declares the platform-administration HTTP API as tapir endpoint descriptions only: runtime log
 * levels, integrity checks, index status and rebuilds, and schema repair. Each value starts from
 * the inherited secureEndpoint and adds the shared Admin tag, documentation text and the
 * managePlatform permission, then fixes the path, HTTP method and output. The object holds no
 * request handling, so a server interpreter has to bind logic to each value using its input and
 * output types. The input type is the tuple of captured path and query values in declaration
 * order, and a fixed NoContent status leaves the output as Unit.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.dto.PermissionDesc.PermissionDescToPermission
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.InputLogLevel
import play.api.libs.json.JsObject
import sttp.model.StatusCode
import sttp.tapir.codec.enumeratum._

/**
 * secureEndpoint, AuthenticatedEndpoint, path, query, jsonBody and statusCode are not imported
 * here, so they reach this object through V1Endpoints or the enclosing package. Every endpoint is
 * a val, so each description is built once, when the object is first accessed.
 */
object AdminEndpoints extends V1Endpoints {
  /**
   * Every endpoint below passes this same value to .tag, so changing it moves all of them into a
   * different documentation group at once.
   */
  val tag: String = "Admin"

  /**
   * The two path captures give the (String, InputLogLevel) input in that order, for example
   * ("org.cyvetra.thehive", level). A dotted logger name fits in one segment, but a name
   * containing a slash does not. A level segment that the InputLogLevel codec rejects fails
   * decoding before any logic runs. This is the only endpoint in the object without .internal.
   */
  val setLogLevel: AuthenticatedEndpoint[(String, InputLogLevel), Unit] = secureEndpoint
    .tag(tag)
    .name("Update Log Level")
    .summary("Set the log level for a package")
    .description(
      """Set the log level for the specified logger at runtime, without restarting TheHive.
        |Changes take effect immediately and are lost when TheHive restarts.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .in("admin" / "log" / "set" / path[String]("packageName").description("The logger name.") / path[InputLogLevel]("level").description(
      "`ALL` and `TRACE` log the most detailed information. `DEBUG` logs debugging information. `INFO` logs general information. `WARN` logs warnings and errors. `ERROR` logs errors only. `OFF` turns off logging entirely."
    ))
    .put
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The path has only literal segments, so the input is Unit. The literal `_all` also matches the
   * `name` capture of triggerCheck, and both use PUT. A PUT to admin/check/_all/trigger therefore
   * fits both endpoints, and the order in which the server tries them decides which one handles
   * it.
   */
  val triggerAllChecks: AuthenticatedEndpoint[Unit, Unit] = secureEndpoint
    .tag(tag)
    .name("Trigger all checks")
    .summary("Trigger all integrity checks")
    .description(
      """Enqueues integrity checks for all entity types asynchronously.
        |The checks run in the background. This endpoint returns immediately.
        |Use `GET /api/v1/admin/check/stats` to monitor progress.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "check" / "_all" / "trigger")
    .put
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * deprecated() only marks the description; the route is still declared and matched. Its
   * replacement, triggerGlobalCheck, differs in both method (POST instead of PUT) and path (an
   * extra `global` segment), so moving clients to it means changing both. Both have a String input
   * and a Unit output, so one handler shape fits either endpoint.
   */
  val triggerCheck: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Trigger integrity check")
    .summary("Trigger an integrity check")
    .description(
      """Deprecated. Use `POST /api/v1/admin/check/{name}/global/trigger` instead.
        |
        |Enqueues a global integrity check for a specific entity type asynchronously.
        |The check runs in the background. This endpoint returns immediately.
        |Use `GET /api/v1/admin/check/stats` to monitor progress or list registered entity types.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .deprecated()
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "check" / path[String]("name").description("The entity type.") / "trigger")
    .put
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The entity type arrives as a free String with no validation at this layer. An unknown type
   * passes decoding, and only the bound logic can reject it.
   */
  val triggerGlobalCheck: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Trigger global integrity check")
    .summary("Trigger a global integrity check")
    .description(
      """Enqueues a global integrity check for a specific entity type asynchronously.
        |The check runs in the background. This endpoint returns immediately.
        |Use `GET /api/v1/admin/check/stats` to monitor progress or list registered entity types.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "check" / path[String]("name").description("The entity type.") / "global" / "trigger")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This endpoint has the same shape as triggerGlobalCheck: the same String input, method and
   * output. Only the literal `dedup` segment before `trigger` tells the two routes apart, so
   * renaming either segment changes which check a request reaches.
   */
  val triggerDedupCheck: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Trigger dedup integrity check")
    .summary("Trigger a deduplication check")
    .description(
      """Enqueues a deduplication check for a specific entity type asynchronously.
        |The check identifies and removes duplicate entries and runs in the background.
        |This endpoint returns immediately.
        |Use `GET /api/v1/admin/check/stats` to monitor progress or list registered entity types.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "check" / path[String]("name").description("The entity type.") / "dedup" / "trigger")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The three-segment path admin/check/cancel cannot collide with the four-segment routes under
   * admin/check that capture a name. The input is Unit, so cancelling targets whatever check is
   * running rather than a named one.
   */
  val cancelCurrentCheck: AuthenticatedEndpoint[Unit, Unit] = secureEndpoint
    .tag(tag)
    .name("Cancel current integrity check")
    .summary("Cancel the current integrity check")
    .description(
      """Sends a cancellation signal to the currently running integrity check.
        |If no check is running, the signal is silently ignored.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "check" / "cancel")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The output is declared as a raw JsObject, so no field schema is published and the response
   * shape is fixed only by the bound logic. Changing the logic's JSON is not checked against
   * anything here.
   */
  val checkStats: AuthenticatedEndpoint[Unit, JsObject] = secureEndpoint
    .tag(tag)
    .name("Get check stats")
    .summary("Get integrity check statistics")
    .description(
      """Returns statistics for all registered integrity checks, keyed by entity type.
        |Each entry includes counters accumulated since the last TheHive restart.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "check" / "stats")
    .get
    .out(jsonBody[JsObject].description("Success"))

  /**
   * This endpoint returns the same untyped JsObject as checkStats and indexStatus. Merging their
   * data is left to the bound logic, because this declaration only fixes the path admin/stats and
   * the GET method.
   */
  val stats: AuthenticatedEndpoint[Unit, JsObject] = secureEndpoint
    .tag(tag)
    .name("Get check and index stats")
    .summary("Get combined check and index statistics")
    .description(
      """Returns a combined view of record counts per entity type and integrity check
        |statistics. The response merges the data from `GET /api/v1/admin/check/stats`
        |and `GET /api/v1/admin/index/status`.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "stats")
    .get
    .out(jsonBody[JsObject].description("Success"))

  /**
   * The path admin/index/status has three segments, so it cannot be taken for the four-segment
   * reindex or rebuild routes that capture a name at the same position.
   */
  val indexStatus: AuthenticatedEndpoint[Unit, JsObject] = secureEndpoint
    .tag(tag)
    .name("Get index status")
    .summary("Get index status")
    .description(
      """Returns the current record count per entity type.
        |Use this to verify that indexing is consistent across entity types.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "index" / "status")
    .get
    .out(jsonBody[JsObject].description("Success"))

  /**
   * The entity type is captured as a single path segment into a String input. A NoContent reply
   * only means the request was accepted, because the output carries no job data.
   */
  val reindex: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Reindex data")
    .summary("Reindex data for an entity type")
    .description(
      """Reindexes the data for the specified entity type in Elasticsearch.
        |This doesn't rebuild the index mapping. It only repopulates the existing
        |index with current data. Run this after a data inconsistency
        |or an Elasticsearch failure. The operation runs asynchronously.
        |
        |Use `GET /api/v1/admin/index/status` to list available entity types.
        |
        |This endpoint returns immediately, without a job ID or completion status.
        |Poll `GET /api/v1/admin/index/status` and treat the operation as complete
        |once the entity type's document count stabilizes.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "index" / path[String]("name").description("The entity type.") / "reindex")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Here `all` is just another String value of the `name` capture; nothing in the declaration
   * treats it specially. The path admin/index/vertex/rebuild with POST matches both this endpoint,
   * with name "vertex", and reindexVertex, with vertexId "rebuild", so route order decides that
   * case.
   */
  val rebuild: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Rebuild index")
    .summary("Rebuild the index for an entity type")
    .description(
      """Drops and recreates the Elasticsearch index mapping for the specified
        |entity type, then reindexes all data. Use `all` to rebuild all indexes at once.
        |The operation runs asynchronously. During the rebuild, search results
        |for the affected entity type may be incomplete.
        |
        |Use `GET /api/v1/admin/index/status` to list available entity types.
        |
        |This endpoint returns immediately, without a job ID or completion status.
        |Poll `GET /api/v1/admin/index/status` and treat the operation as complete
        |once the entity type's document count stabilizes.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "index" / path[String]("name").description("The entity type. Use `all` to rebuild all indexes at once.") / "rebuild")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The two .in calls append inputs in order: the path capture first, then the two optional
   * queries joined by and. For example, POST admin/schema/repair/thehive?select=1,3-5 decodes to
   * ("thehive", Some("1,3-5"), None). A missing parameter becomes None. The range and `!` syntax
   * is not parsed at this layer and reaches the logic as raw text.
   */
  val schemaRepair: AuthenticatedEndpoint[(String, Option[String], Option[String]), JsObject] = secureEndpoint
    .tag(tag)
    .name("Repair schema")
    .summary("Repair schema operations")
    .description(
      """Executes selected schema migration operations for the specified schema,
        |applying any pending repairs to the database. Returns a list of
        |operation results indicating success or failure for each operation.
        |
        |Executed operations aren't marked as applied, so a later
        |`POST /api/v1/admin/schema/info/{schemaName}` call can still list them as pending.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "schema" / "repair" / path[String]("schemaName").description("The schema to repair. Use `thehive` for the core schema or `thehive-cortex` for the Cortex connector schema."))
    .in(
      query[Option[String]]("select").description("Comma-separated list of operation indices or ranges to execute, for example `1,3-5`. If not provided, all operations run.") and query[
        Option[String]
      ]("filter")
        .description(
          "Comma-separated list of operation categories to include. Accepted values: `all` (default), `schema`, `data`, `index`, or a specific type such as `RemoveProperty`. Prefix with `!` to exclude a category."
        )
    )
    .post
    .out(jsonBody[JsObject].description("Success"))

  /**
   * This endpoint has the same input and output types as schemaRepair, and only the literal `info`
   * segment separates the two routes. It is declared as POST, so clients have to use POST even
   * though it only reports operations.
   */
  val schemaInfo: AuthenticatedEndpoint[(String, Option[String], Option[String]), JsObject] = secureEndpoint
    .tag(tag)
    .name("Schema info")
    .summary("Get schema operation information")
    .description(
      """Returns a list of schema migration operations available for the specified schema,
        |without executing them. Use this to inspect what
        |`POST /api/v1/admin/schema/repair/{schemaName}` would do before running it.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "schema" / "info" / path[String]("schemaName").description("The schema to inspect. Use `thehive` for the core schema or `thehive-cortex` for the Cortex connector schema."))
    .in(
      query[Option[String]]("select").description("Comma-separated list of operation indices or ranges to show, for example `1,3-5`. If not provided, all operations are shown.") and query[
        Option[String]
      ]("filter")
        .description(
          "Comma-separated list of operation categories to include. Accepted values: `all` (default), `schema`, `data`, `index`, or a specific type such as `RemoveProperty`. Prefix with `!` to exclude a category."
        )
    )
    .post
    .out(jsonBody[JsObject].description("Success"))

  /**
   * This endpoint sets only a name and no summary or description. Its NoContent status also has no
   * description, unlike every other endpoint here. The single vertexId segment is passed through
   * as a String, and it overlaps with the rebuild route as noted there.
   */
  val reindexVertex: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Reindex vertex")
    .requirePermission(Permissions.managePlatform)
    .internal
    .in("admin" / "index" / "vertex" / path[String]("vertexId"))
    .post
    .out(statusCode(StatusCode.NoContent))
}
