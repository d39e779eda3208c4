/*
 * Declares the HTTP contract of the email intake connector, with no request handling in it. Each
 * value describes one route with its method, path, JSON body codecs, status codes and
 * documentation text. Every route starts from secureEndpoint, carries the shared tag, and is gated
 * by the configuration capability plus the manageConfig permission, so all routes share the same
 * access rules. The descriptions set out the intended client sequence: list providers, test the
 * connection and list folders, then add the mailbox. For Google Workspace, the client first
 * exchanges an authorization code and then passes the returned id when adding the config.
 */
package org.cyvetra.thehive.connector.emailintake.endpoints.v1

import org.cyvetra.scalligraph.auth.Scope
import org.cyvetra.scalligraph.controllers.ScalligraphEndpoint
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs.configuration
import org.cyvetra.thehive.connector.emailintake.dto.v1.{
  InputEmailIntake,
  InputEmailIntakeConfig,
  OutputEmailIntakeConfig,
  OutputRichEmailIntake,
  OutputRichEmailIntakeProvider
}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.Scopes.TheHive
import org.cyvetra.thehive.endpoints.TheHiveEndpoint
import play.api.libs.json.JsValue
import sttp.model.StatusCode.{Created, NoContent}

/**
 * Both baseEndpoint and defaultScopes are declared by the mixed-in traits, since the object
 * overrides them below; the other builders used here, such as secureEndpoint, requireCapability
 * and requirePermission, come into scope without any import in this object.
 */
object EmailIntakeEndpoints extends ScalligraphEndpoint with TheHiveEndpoint {
  /**
   * Every endpoint uses this tag.
   */
  val tag: String = "Email Intake"

  /**
   * The absolute paths quoted in the descriptions below, such as
   * /api/v1/connector/email-intake/config/test, assume this prefix; changing it leaves that
   * documentation text stale.
   */
  override val baseEndpoint: BaseEndpoint = endpoint
    .in("api" / "v1" / "connector" / "email-intake")

  /**
   * Overrides the inherited default so that these endpoints are associated with the TheHive scope
   * alone.
   */
  override val defaultScopes: Set[Scope] = Set(TheHive)

  /**
   * The input type is Unit because the route reads neither a path parameter nor a body. The
   * response is a JSON set, so duplicate providers collapse and ordering is not part of the
   * contract.
   */
  val getAvailableProviders: AuthenticatedEndpoint[Unit, Set[OutputRichEmailIntakeProvider]] = secureEndpoint
    .tag(tag)
    .name("Available providers")
    .summary("List available email intake providers")
    .description(
      """Lists all email intake providers available on the server.
        |Use the returned `name` and `_kind` values to set the provider
        |when configuring a new mailbox connection.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("providers")
    .get
    .out(jsonBody[Set[OutputRichEmailIntakeProvider]].description("Success"))

  /**
   * Shares the configs path with updateConfigs; only the method tells them apart, GET here and PUT
   * there. It returns the whole module view as one rich object rather than a bare list of mailbox
   * configs.
   */
  val getConfigs: AuthenticatedEndpoint[Unit, OutputRichEmailIntake] = secureEndpoint
    .tag(tag)
    .name("Get configs")
    .summary("Get the email intake module configuration")
    .description(
      """Returns the full configuration of the email intake module, including
        |whether it's enabled, the sync interval, and all mailbox configurations.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("configs")
    .get
    .out(jsonBody[OutputRichEmailIntake].description("Success"))

  /**
   * The body is the module-level settings object, which is distinct from the per-mailbox
   * InputEmailIntakeConfig. Success is 204 with no body, so a client must call getConfigs again to
   * see the stored state.
   */
  val updateConfigs: AuthenticatedEndpoint[InputEmailIntake, Unit] = secureEndpoint
    .tag(tag)
    .name("Update configs")
    .summary("Update the email intake module settings")
    .description(
      """Update the global email intake module settings: the enabled flag and
        |the sync interval. This endpoint doesn't manage individual mailbox
        |configurations. Use `POST /api/v1/connector/email-intake/config` to add a
        |mailbox, or `PUT /api/v1/connector/email-intake/config/{configId}` to
        |update one.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("configs")
    .in(jsonBody[InputEmailIntake])
    .put
    .out(statusCode(NoContent).description("Success"))

  /**
   * Uses the singular config path, unlike the plural configs path for module settings. The output
   * pairs a fixed 201 status with the created config as JSON, so the client learns the new id from
   * the response body.
   */
  val addConfig: AuthenticatedEndpoint[InputEmailIntakeConfig, OutputEmailIntakeConfig] = secureEndpoint
    .tag(tag)
    .name("Add new config")
    .summary("Add a mailbox configuration")
    .description(
      """Add a new mailbox connection to the email intake module.
        |
        |Use `GET /api/v1/connector/email-intake/providers` to list available
        |providers. Use `POST /api/v1/connector/email-intake/config/test` to
        |verify the connection before saving. Use
        |`POST /api/v1/connector/email-intake/folders` to list available folders
        |and pick the inbox folder.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One — Platinum or One required for OAuth 2.0 providers: Microsoft 365, Microsoft Graph API, and Google Workspace
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("config")
    .in(jsonBody[InputEmailIntakeConfig])
    .post
    .out(statusCode(Created).and(jsonBody[OutputEmailIntakeConfig].description("Success")))

  /**
   * The path segment is declared before the body, so the handler receives the tuple (configId,
   * body). The configId is captured as a raw string, and the String codec does not check the
   * documented tilde prefix. The body is a full InputEmailIntakeConfig, which matches the replace
   * semantics in the description, not a partial patch.
   */
  val updateConfig: AuthenticatedEndpoint[(String, InputEmailIntakeConfig), Unit] = secureEndpoint
    .tag(tag)
    .name("Update config")
    .summary("Update a mailbox configuration")
    .description(
      """Replace the mailbox configuration identified by `configId`.
        |
        |Use `GET /api/v1/connector/email-intake/configs` to retrieve available
        |configurations and their IDs.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One — Platinum or One required for OAuth 2.0 providers: Microsoft 365, Microsoft Graph API, and Google Workspace
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("config" / path[String]("configId").description("The mailbox configuration ID preceded by `~`."))
    .in(jsonBody[InputEmailIntakeConfig])
    .put
    .out(statusCode(NoContent).description("Success"))

  /**
   * Uses the same config/{configId} path as updateConfig and deleteConfig, and the GET method
   * selects this route. The input is only the id string because the route takes no body.
   */
  val getConfig: AuthenticatedEndpoint[String, OutputEmailIntakeConfig] = secureEndpoint
    .tag(tag)
    .name("Get config")
    .summary("Get a mailbox configuration")
    .description(
      """Returns the configuration of the mailbox identified by `configId`.
        |
        |Use `GET /api/v1/connector/email-intake/configs` to retrieve available
        |configurations and their IDs.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("config" / path[String]("configId").description("The mailbox configuration ID preceded by `~`."))
    .get
    .out(jsonBody[OutputEmailIntakeConfig].description("Success"))

  /**
   * This is the DELETE variant of config/{configId}. It answers 204 with no body.
   */
  val deleteConfig: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete config")
    .summary("Delete a mailbox configuration")
    .description(
      """Permanently remove the mailbox configuration identified by `configId`.
        |
        |Use `GET /api/v1/connector/email-intake/configs` to retrieve available
        |configurations and their IDs.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("config" / path[String]("configId").description("The mailbox configuration ID preceded by `~`."))
    .delete
    .out(statusCode(NoContent).description("Success"))

  /**
   * The fixed config/test path sits beside config/{configId}, but it is a POST, while the
   * path-parameter routes use PUT, GET and DELETE, so no route with the same method competes for
   * it. Success is an empty 204, and no typed output is declared for a failed test.
   */
  val testConfig: AuthenticatedEndpoint[InputEmailIntakeConfig, Unit] = secureEndpoint
    .tag(tag)
    .name("Test config")
    .summary("Test a mailbox connection")
    .description(
      """Test the connection to a mailbox using the provided configuration without
        |saving it. Use this before calling
        |`POST /api/v1/connector/email-intake/config` to verify credentials and
        |network connectivity.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One — Platinum or One required for OAuth 2.0 providers: Microsoft 365, Microsoft Graph API, and Google Workspace
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("config" / "test")
    .in(jsonBody[InputEmailIntakeConfig])
    .post
    .out(statusCode(NoContent).description("Success"))

  /**
   * Both the request and the response are raw JsValue, so the codec accepts any well-formed JSON,
   * and these declarations do not check the documented authorizationCode and id fields. It is a
   * POST, which keeps it apart from the PUT, GET and DELETE routes on config/{configId}.
   */
  val setAuthorizationCode: AuthenticatedEndpoint[JsValue, JsValue] = secureEndpoint
    .tag(tag)
    .name("GW: Set authorization code")
    .summary("Complete Google Workspace OAuth 2.0 authorization")
    .description(
      """Exchange a Google Workspace OAuth 2.0 authorization code for a new pending
        |configuration entry and returns its ID. Call this after the user completes
        |the Google consent flow and your application receives the authorization code.
        |
        |Request body: `{ "authorizationCode": "<code>" }`
        |
        |Response body: `{ "id": "<configId>", "authorizationCode": "<code>" }`
        |
        |Pass the returned `id` as the `id` field when calling
        |`POST /api/v1/connector/email-intake/config` to save the configuration.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Platinum or One
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("config" / "authorizationCode")
    .in(jsonBody[JsValue])
    .post
    .out(jsonBody[JsValue].description("Success"))

  /**
   * Uses POST with a full, unsaved mailbox config as the body, because listing folders needs
   * connection details before any config is stored. The example list only shows the response shape
   * in the generated docs.
   */
  val getFolders: AuthenticatedEndpoint[InputEmailIntakeConfig, Seq[String]] = secureEndpoint
    .tag(tag)
    .name("Get mailbox folders")
    .summary("List mailbox folders")
    .description(
      """Returns all folders available in the mailbox described by the request body.
        |Use this to discover folder names before setting `mailbox.inbox` or
        |`mailbox.archive` when adding or updating a configuration.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One — Platinum or One required for OAuth 2.0 providers: Microsoft 365, Microsoft Graph API, and Google Workspace
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("folders")
    .in(jsonBody[InputEmailIntakeConfig])
    .post
    .out(
      jsonBody[Seq[String]]
        .description("Success")
        .example(Seq("Inbox", "Archive", "Sent", "Junk Email", "Deleted Items"))
    )

  /**
   * Declared with Unit input and no body, and it answers 204 with nothing in the response, so a
   * caller gets no per-mailbox outcome from this route.
   */
  val sync: AuthenticatedEndpoint[Unit, Unit] = secureEndpoint
    .tag(tag)
    .name("Sync")
    .summary("Trigger an immediate email fetch")
    .description(
      """Trigger an immediate email fetch without waiting for the next scheduled
        |interval. By default, syncs all connected mailboxes. To sync a single
        |mailbox, add the `configId` query parameter:
        |`POST /api/v1/connector/email-intake/sync?configId=<configId>`.
        |Use `GET /api/v1/connector/email-intake/configs` to retrieve available
        |configuration IDs.
        |
        |Required permissions: `manageConfig`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Gold, Platinum, or One
        |""".stripMargin
    )
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .in("sync")
    .post
    .out(statusCode(NoContent).description("Success"))

  /**
   * One of the two Google Workspace routes marked internal, and both are defined without summary
   * or description text. It takes the unsaved mailbox config as its body and answers 204 with no
   * body.
   */
  val authorizeGoogleWorkspaceAccess: AuthenticatedEndpoint[InputEmailIntakeConfig, Unit] = secureEndpoint
    .tag(tag)
    .name("Get URL of the Google Workspace consent page")
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .internal
    .in("google-workspace" / "authorize")
    .in(jsonBody[InputEmailIntakeConfig])
    .post
    .out(statusCode(NoContent))

  /**
   * The path under google-workspace is spelled authorised-redirect-uri, with an s, and callers
   * must use that exact spelling. It is a GET with no input that returns a single JSON string.
   */
  val googleWorkspaceConsentAuthorizedRedirectUri: AuthenticatedEndpoint[Unit, String] = secureEndpoint
    .tag(tag)
    .name("Get Google Workspace authorization code")
    .requireCapability(configuration)
    .requirePermission(Permissions.manageConfig)
    .internal
    .in("google-workspace" / "authorised-redirect-uri")
    .get
    .out(jsonBody[String])
}
