/*
 * Builds the published OpenAPI document for the v1 HTTP API and lists the tapir endpoints that
 * feed it. document takes an OpenAPI value generated elsewhere and returns a copy with several
 * additions: a fixed, ordered tag list, an x-tagGroups extension, four security schemes, security
 * requirements on operations marked Authenticated, and a Markdown introduction. It then passes
 * that copy, with a whitelist of method-and-path pairs, to CodeSamples.inject, whose result is the
 * final value. The private Tag values hold the Markdown shown for each tag. addSecurity rewrites
 * marked operations, and tagGroups sorts every tag found on operations into named groups.
 * Everything is held in immutable vals built once when the object is first used.
 */
package org.cyvetra.thehive.documentation.v1

import org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint
import org.cyvetra.thehive.connector.alertfeeder.endpoints.v1.AlertFeederEndpoints
import org.cyvetra.thehive.connector.cortex.endpoints.v1._
import org.cyvetra.thehive.connector.emailintake.endpoints.v1.EmailIntakeEndpoints
import org.cyvetra.thehive.connector.flow.endpoints.v1.OrchestratorEndpoints
import org.cyvetra.thehive.connector.misp.endpoints.v1.MispEndpoints
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.CustomFieldType
import org.cyvetra.thehive.endpoints.v1._
import org.cyvetra.thehive.portal.endpoints.v1._
import play.api.libs.json._
import sttp.apispec.{ExtensionValue, SecurityScheme, Tag}
import sttp.apispec.openapi.{OpenAPI, Operation, PathItem}
import sttp.tapir.Endpoint

import scala.collection.immutable.ListMap
import scala.collection.mutable

/**
 * Holds only vals and pure functions. Nothing is mutated after initialization except the local set
 * inside tagGroups, which never escapes. Object vals are initialized top to bottom on first
 * access, so a val may only read vals declared above it. For example, publicDocumentedEndpoints
 * must stay below documentedEndpoints, or it would filter a reference that is still null while the
 * object loads. document and the private defs can be called any number of times. They build new
 * OpenAPI values through the apispec case-class setters and leave the argument as it was.
 */
object ApiDocumentation {

  /**
   * Method-and-path pairs handed to CodeSamples.inject as its second argument at the end of
   * document. The pair literals type-check as CodeSamples.EndpointKey. Methods are upper-case and
   * paths use the OpenAPI template form with braces, so each entry has to spell the method and
   * parameter names exactly as the generated document does. These are plain strings, so nothing
   * checks them against the endpoint definitions at compile time, and renaming a path parameter in
   * an endpoint means editing the matching pair here by hand. Because this is a Set, listing a
   * pair more than once has no extra effect, and the grouping comments and entry order carry no
   * meaning at runtime.
   */
  private val codeSamplesWhitelist: Set[CodeSamples.EndpointKey] = Set(
    // admin
    "PUT"    -> "/api/v1/admin/config/auth",
    // alert
    "POST"   -> "/api/v1/alert/{alertId}/comment",
    "POST"   -> "/api/v1/alert/{alertId}/procedure",
    "POST"   -> "/api/v1/alert/{alertId}/procedures",
    "PATCH"  -> "/api/v1/alert/_bulk",
    "PATCH"  -> "/api/v1/alert/{alertId}",
    "POST"   -> "/api/v1/alert/{alertId}/observable",
    "POST"   -> "/api/v1/alert",
    "POST"   -> "/api/v1/alert/{alertId}/case",
    // auth
    "POST"   -> "/api/v1/auth/totp/set",
    // alertStatus
    "POST"   -> "/api/v1/alertStatus",
    "PATCH"  -> "/api/v1/alertStatus/{id}",
    // observable
    "POST"   -> "/api/v1/case/{caseId}/observable",
    "PATCH"  -> "/api/v1/observable/_bulk",
    "PATCH"  -> "/api/v1/observable/{observableId}",
    "DELETE" -> "/api/v1/observable/{observableId}/shares",
    "POST"   -> "/api/v1/observable/{observableId}/shares",
    // observableType
    "POST"   -> "/api/v1/observable/type",
    "PATCH"  -> "/api/v1/observable/type/{typeId}",
    // alert and case
    "POST"   -> "/api/v1/alert/delete/_bulk",
    "POST"   -> "/api/v1/alert/merge/_bulk",
    "POST"   -> "/api/v1/case",
    // caseStatus
    "POST"   -> "/api/v1/caseStatus",
    "PATCH"  -> "/api/v1/caseStatus/{id}",
    // case
    "POST"   -> "/api/v1/case/_bulk/caseTemplate",
    "PATCH"  -> "/api/v1/case/_bulk",
    "POST"   -> "/api/v1/case/_bulk/access",
    "PATCH"  -> "/api/v1/case/{idOrName}",
    "POST"   -> "/api/v1/case/{caseId}/access",
    "POST"   -> "/api/v1/case/{caseId}/comment",
    "POST"   -> "/api/v1/case/{caseId}/customEvent",
    "PATCH"  -> "/api/v1/case/{caseId}/attachment/{attachmentId}",
    "POST"   -> "/api/v1/case/{caseId}/link/case/add",
    "POST"   -> "/api/v1/case/{caseId}/link/case/remove",
    "POST"   -> "/api/v1/case/{caseId}/link/external/add",
    "POST"   -> "/api/v1/case/{caseId}/link/external/remove",
    "POST"   -> "/api/v1/case/{caseId}/owner",
    "POST"   -> "/api/v1/case/{caseId}/page",
    "PATCH"  -> "/api/v1/case/{caseId}/page/{pageId}",
    "PATCH"  -> "/api/v1/case/share/{shareId}",
    "DELETE" -> "/api/v1/case/shares",
    "POST"   -> "/api/v1/case/{caseId}/procedure",
    "POST"   -> "/api/v1/case/{caseId}/procedures",
    "DELETE" -> "/api/v1/case/{caseId}/shares",
    "POST"   -> "/api/v1/case/{caseId}/shares",
    "PUT"    -> "/api/v1/case/{caseId}/shares",
    "POST"   -> "/api/v1/case/{caseId}/report",
    // catalog
    "POST"   -> "/api/v1/catalog",
    "PATCH"  -> "/api/v1/catalog/{catalogId}",
    // caseReport
    "POST"   -> "/api/v1/caseReport/render",
    // caseReportTemplate
    "POST"   -> "/api/v1/caseReportTemplate",
    "PATCH"  -> "/api/v1/caseReportTemplate/{idOrName}",
    // caseTemplate
    "POST"   -> "/api/v1/caseTemplate",
    "PATCH"  -> "/api/v1/caseTemplate/{caseTemplateNameOrId}",
    "PUT"    -> "/api/v1/caseTemplate/{caseTemplateNameOrId}/pageTemplate/link",
    // observable
    "DELETE" -> "/api/v1/observable/{observableId}/shares",
    "POST"   -> "/api/v1/observable/{observableId}/shares",
    // pattern
    "POST"   -> "/api/v1/pattern/import/attack",
    // task
    "DELETE" -> "/api/v1/task/{taskId}/shares",
    "POST"   -> "/api/v1/task/{taskId}/shares",
    // comment
    "PATCH"  -> "/api/v1/comment/{commentId}",
    // customEvent
    "PATCH"  -> "/api/v1/customEvent/{eventId}",
    // cortex action
    "POST"   -> "/api/v1/connector/cortex/action",
    "POST"   -> "/api/v1/connector/cortex/actions",
    // cortex job
    "POST"   -> "/api/v1/connector/cortex/job",
    // cortex analyzerTemplate
    "POST"   -> "/api/v1/connector/cortex/analyzer/template",
    "PATCH"  -> "/api/v1/connector/cortex/analyzer/template/{analyzerTemplateId}",
    // page
    "POST"   -> "/api/v1/page",
    "PATCH"  -> "/api/v1/page/{pageId}",
    // pageTemplate
    "POST"   -> "/api/v1/pageTemplate",
    "PATCH"  -> "/api/v1/pageTemplate/{pageTemplateId}",
    // procedure
    "POST"   -> "/api/v1/procedure/delete/_bulk",
    "PATCH"  -> "/api/v1/procedure/{procedureId}",
    // task
    "POST"   -> "/api/v1/case/{caseId}/task",
    // customField
    "POST"   -> "/api/v1/customField",
    "PATCH"  -> "/api/v1/customField/{customFieldId}",
    // log
    "PATCH"  -> "/api/v1/log/{logId}",
    // profile
    "POST"   -> "/api/v1/profile",
    "PATCH"  -> "/api/v1/profile/{profileId}",
    // query
    "POST"   -> "/api/v1/query",
    // tag
    "PATCH"  -> "/api/v1/tag/{tagId}",
    // taxonomy
    "POST"   -> "/api/v1/taxonomy",
    "PATCH"  -> "/api/v1/taxonomy/tag/{tagId}",
    // task
    "PATCH"  -> "/api/v1/task/{taskId}",
    "POST"   -> "/api/v1/task/{taskId}/log",
    "DELETE" -> "/api/v1/task/{taskId}/shares",
    "POST"   -> "/api/v1/task/{taskId}/shares",
    // user
    "PATCH"  -> "/api/v1/user/{userId}",
    "POST"   -> "/api/v1/user",
    "POST"   -> "/api/v1/user/{userId}/login/set",
    "POST"   -> "/api/v1/user/{userId}/password/change",
    "POST"   -> "/api/v1/user/{userId}/password/set",
    "PUT"    -> "/api/v1/user/{userId}/organisations",
    // organisation
    "POST"   -> "/api/v1/organisation",
    "PATCH"  -> "/api/v1/organisation/{orgId}",
    "PUT"    -> "/api/v1/organisation/{orgId}/link/{otherOrgId}",
    "PUT"    -> "/api/v1/organisation/{orgId}/links",
    // config
    "PUT"    -> "/api/v1/config/user/{path}",
    // license
    "POST"   -> "/api/v1/license",
    // orchestrator
    "POST"   -> "/api/v1/connector/orchestrator/config",
    "POST"   -> "/api/v1/connector/orchestrator/config/test",
    // cortex actions
    "POST"   -> "/api/v1/connector/cortex/action",
    "POST"   -> "/api/v1/connector/cortex/actions",
    // llm provider
    "POST"   -> "/api/v1/providers/llm",
    "PUT"    -> "/api/v1/providers/llm/{id}",
    // sla
    "POST"   -> "/api/v1/sla/rule",
    "PATCH"  -> "/api/v1/sla/rule/{slaRuleId}",
    // email intake config
    "POST"   -> "/api/v1/connector/email-intake/config",
    "PUT"    -> "/api/v1/connector/email-intake/config/{configId}",
    "PUT"    -> "/api/v1/connector/email-intake/configs",
    "POST"   -> "/api/v1/connector/email-intake/folders",
    "POST"   -> "/api/v1/connector/email-intake/config/test",
    // alert feeder config
    "POST"   -> "/api/v1/connector/alert-feeder",
    "PUT"    -> "/api/v1/connector/alert-feeder/{alertFeederName}",
    "POST"   -> "/api/v1/connector/alert-feeder/test",
    // function
    "POST"   -> "/api/v1/function",
    "POST"   -> "/api/v1/function/_test",
    "PATCH"  -> "/api/v1/function/{functionId}",
    // llm provider
    "POST"   -> "/api/v1/providers/llm",
    // views
    "POST"   -> "/api/v1/views",
    "PATCH"  -> "/api/v1/views/{viewsId}",
    // dashboard
    "POST"   -> "/api/v1/dashboard",
    "PATCH"  -> "/api/v1/dashboard/{dashboardId}",
    "POST"   -> "/api/v1/dashboard/{dashboardId}/owner"
  )

  /**
   * Chains copy-style setters on the input, each returning a new OpenAPI. tags replaces the tag
   * list with the Tag values below, and their order in this list is the order in which tags are
   * emitted, not the order of declaration. The x-tagGroups extension is computed from the
   * untouched input, which still carries the Authenticated marker, so tagGroups strips that marker
   * itself. components keeps the existing components but swaps in securitySchemes. paths runs
   * addSecurity over every path item, and info keeps its other fields but gets a new description.
   * The input must already have components, because Option.get throws NoSuchElementException on
   * None.
   */
  def document(openapi: OpenAPI): OpenAPI =
    // inject is the last step, so it receives the document with every tag, extension, scheme and
    // description already applied, and its return value is what document returns. The introduction
    // string goes through stripMargin. Each line loses its indentation and its first pipe, so a
    // source line written as two pipes followed by a cell becomes a Markdown table row that starts
    // with a single pipe, and a line with one pipe becomes ordinary text. Example: a source row of
    // two pipes, a cell, a pipe, another cell and a closing pipe comes out as pipe, cell, pipe,
    // cell, pipe.
    CodeSamples.inject(
      openapi
        .tags(
          List(
            queryTag,
            describeTag,
            auditTag,
            caseTag,
            caseStatusTag,
            alertTag,
            alertStatusTag,
            taskTag,
            observableTag,
            customFieldTag,
            commentTag,
            taskLogTag,
            timelineTag,
            ttpTag,
            attckTag,
            listViewTag,
            shareTag,
            organisationTag,
            observableTypeTag,
            userTag,
            authenticationTag,
            pageTag,
            pageTemplateTag,
            caseTemplateTag,
            taxonomyTag,
            caseReportTag,
            cortexTag,
            dashboardTag,
            alertFeederTag,
            functionTag,
            caseReportTemplateTag,
            tagTag,
            profileTag,
            adminTag,
            configTag,
            licenseTag,
            brandingTag,
            permissionTag,
            emailIntakeTag,
            mispTag,
            statusTag
          )
        )
        .addExtension("x-tagGroups", tagGroups(openapi))
        .components(openapi.components.get.securitySchemes(securitySchemes))
        .paths(openapi.paths.pathItems(openapi.paths.pathItems.view.mapValues(addSecurity).to(ListMap)))
        .info(
          openapi
            .info
            .description("""
                |## Get started
                |
                |This guide covers everything you need to make your first successful API call to TheHive.
                |
                |The publicly hosted API documentation reflects the latest version of TheHive. To browse the documentation that matches the version of TheHive you are running, open it from within the application: select the **?** button in the top right corner, then **API Docs**.
                |
                |The v0 API is deprecated and isn't documented. New integrations should target v1.
                |
                |### Prerequisites
                |
                |You need a running TheHive instance and an unlocked user account.
                |
                |### Authentication
                |
                |Almost all endpoints require authentication.
                |
                |TheHive supports two authentication methods:
                |
                |#### API key (recommended)
                |
                |Use your API key as a bearer token in the `Authorization` header.
                |
                |Generate a new API key with `POST /api/v1/user/{userId}/key/renew`, or retrieve an existing one with `GET /api/v1/user/{userId}/key`.
                |
                |If you have a [Normal user account](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/#types), you can also manage your API key in your [user settings](https://docs.vendor.example/thehive/user-guides/manage-user-settings/#manage-your-api-key).
                |
                |curl
                |```bash
                |curl -X <http_method> -H 'Authorization: Bearer <api_key>' \
                |  https://<thehive_host>/api/v1/<endpoint>
                |```
                |
                |python
                |```python
                |import requests
                |
                |headers = {"Authorization": "Bearer <api_key>"}
                |response = requests.<http_method>("https://<thehive_host>/api/v1/<endpoint>", headers=headers)
                |```
                |
                |#### Basic authentication
                |
                |Only available for [Normal user accounts](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/#types).
                |
                |Pass your login and password using HTTP Basic authentication. The login is typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), a plain username is also accepted.
                |
                |curl
                |```bash
                |curl -X <http_method> -u <login>:<password> \
                |  https://<thehive_host>/api/v1/<endpoint>
                |```
                |
                |python
                |```python
                |import requests
                |
                |response = requests.<http_method>("https://<thehive_host>/api/v1/<endpoint>", auth=("<login>", "<password>"))
                |```
                |
                |The following endpoints are public and can be called without credentials:
                |
                |- `POST /api/v1/login`: Authenticate with login, password, and a TOTP code if MFA is enabled. Returns a session cookie used to authenticate subsequent requests.
                |- `GET /api/v1/logout`: Invalidate the current session.
                |- `POST /api/v1/logout`: Invalidate the current session. Same as `GET`, provided for clients that can't send `GET` requests with a body.
                |- `GET /api/v1/auth/local/passwordPolicy`: Retrieve the password policy configured on the server such as minimum length or complexity requirements.
                |- `GET /api/v1/status/public`: Retrieve public server information, including the TheHive version and license status, without exposing sensitive configuration.
                |
                |All other endpoints return `401 Unauthorized` when called without valid credentials.
                |
                |### Your first API call
                |
                |Start with `GET /api/v1/user/current`: it requires no request body, confirms your credentials work, and returns your user ID.
                |
                |curl
                |```bash
                |curl -X GET -H 'Authorization: Bearer <api_key>' \
                |     https://<thehive_host>/api/v1/user/current
                |```
                |
                |python
                |```python
                |import requests
                |
                |BASE_URL = "https://<thehive_host>"
                |API_KEY = "<api_key>"
                |
                |headers = {"Authorization": f"Bearer {API_KEY}"}
                |response = requests.get(f"{BASE_URL}/api/v1/user/current", headers=headers)
                |user = response.json()
                |```
                |
                |### X-Organisation header
                |
                |By default, API calls target the user's default organization. The `defaultOrganisation` field returned by `GET /api/v1/user/current` tells you which one it is.
                |
                |If your account belongs to several organizations and you need to target a specific one, add the `X-Organisation` header. This is also required when performing administration actions, as these must be executed in the context of the `admin` organization.
                |
                |curl
                |```bash
                |curl -H 'Authorization: Bearer <api_key>' \
                |     -H 'X-Organisation: <organization_name>' \
                |     https://<thehive_host>/api/v1/user/current
                |```
                |
                |python
                |```python
                |import requests
                |
                |BASE_URL = "https://<thehive_host>"
                |API_KEY = "<api_key>"
                |
                |headers = {"Authorization": f"Bearer {API_KEY}", "X-Organisation": "<organization_name>"}
                |response = requests.get(f"{BASE_URL}/api/v1/user/current", headers=headers)
                |user = response.json()
                |```
                |
                |### Request and response format
                |
                |All request and response bodies use JSON: `Content-Type: application/json`.
                |
                |Dates are represented as Unix timestamps in milliseconds.
                |
                |### How the API is organized
                |
                |TheHive exposes two kinds of endpoints.
                |
                |#### The Query API
                |
                |`POST /api/v1/query` handles all listing, filtering, sorting, and pagination needs.
                |
                |A single endpoint accepts a structured body that chains operations:
                |
                |```json
                |{
                |  "query": [
                |    { "_name": "listCase" },
                |    { "_name": "filter", "_eq": { "_field": "status", "_value": "Open" } },
                |    { "_name": "sort", "_fields": [{ "_createdAt": "desc" }] },
                |    { "_name": "page", "from": 0, "to": 15, "extraData": ["taskStats", "shareCount"] }
                |  ],
                |  "excludeFields": ["description", "summary"]
                |}
                |```
                |
                |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query reference.
                |
                |#### Standard REST endpoints
                |
                |Standard REST endpoints handle write operations and direct entity lookups.
                |
                |They follow conventional HTTP conventions:
                |
                || <nobr>Operation </nobr>| Method | Example |
                ||-----------|--------|---------|
                || <nobr>Create </nobr>| `POST` | `POST /api/v1/case` |
                || <nobr>Read </nobr>| `GET` | `GET /api/v1/case/{idOrName}` |
                || <nobr>Update </nobr>| `PATCH` | `PATCH /api/v1/case/{idOrName}` |
                || <nobr>Replace / set </nobr>| `PUT` | `PUT /api/v1/case/{caseId}/shares` |
                || <nobr>Delete </nobr>| `DELETE` | `DELETE /api/v1/case/{idOrName}` |
                |
                |### Permissions and capabilities
                |
                |Each user account has permissions defined by their profile. TheHive checks them on every API call.
                |
                |Some endpoints are only available with a Gold, Platinum, or One license. When that's the case, the required license tier is listed on the endpoint.
                |
                |To check which license is active on your instance and what capabilities it includes, call `GET /api/v1/status`.
                |
                |### Request size limits
                |
                |TheHive enforces the following request size limits:
                |
                || <nobr>Request type </nobr>| Default limit | Description |
                ||---|---|---|
                || <nobr>Standard API requests (JSON payloads) </nobr>| 10 MB | Maximum size for request bodies processed in memory |
                || <nobr>File uploads and attachments </nobr>| 1 GB | Maximum size for streamed request bodies written to disk |
                |
                |TheHive rejects requests that exceed these limits.
                |
                |To stay within these limits:
                |- Avoid sending excessively large JSON payloads.
                |- Upload large files as attachments rather than embedding data directly in requests.
                |- Implement rate limiting and additional protections at the reverse proxy level when exposing the API externally.
                |
                |### Errors
                |
                |Every endpoint returns at least the following HTTP status codes:
                |
                || <nobr>Code </nobr>| Meaning |
                ||------|---------|
                || <nobr>`400 Bad Request` </nobr>| Invalid request parameters or body |
                || <nobr>`404 Not Found` </nobr>| Resource does not exist |
                || <nobr>`500 Internal Server Error` </nobr>| Unexpected server-side error |
                |
                |Endpoints that require authentication additionally return:
                |
                || <nobr>Code </nobr>| Meaning |
                ||------|---------|
                || <nobr>`401 Unauthorized` </nobr>| Missing or invalid credentials |
                || <nobr>`403 Forbidden` </nobr>| Authenticated but insufficient permissions |
                |
                |Other codes may appear depending on the specific operation. Refer to individual endpoint documentation for the full list.
                |
                |The standard error response body is:
                |
                |```json
                |{
                |  "type": "AuthorizationError",
                |  "message": "You don't have permission to perform this action"
                |}
                |```
                |
                |A small number of endpoints deviate from this format. These cases are noted in the relevant endpoint descriptions.
                |
                |""".stripMargin)
        ),
      codeSamplesWhitelist
    )

  // Replaces the "Authenticated" marker tag of an operation by the ApiKey and Basic security requirements
  private def addSecurity(pathItem: PathItem): PathItem = {
    // Rewrites a single operation, looking only at its tag list. Membership is an exact string
    // match, so a tag spelled with different case is not treated as the marker. When the marker is
    // present, filter removes every occurrence, not just the first. The operation's existing
    // security field is replaced outright rather than merged, so any requirement generated earlier
    // for it is dropped. Operations without the marker come back as the same value with no change
    // at all, which leaves endpoints without the marker free of the two requirements added here.
    def withSecurity(op: Operation): Operation =
      // Example: an operation tagged X and Authenticated leaves with only X and the two
      // requirements below. An operation tagged only X leaves exactly as it came in. Other tags
      // and the operation's summary, parameters and responses are never inspected.
      if (op.tags.contains("Authenticated"))
        // In OpenAPI, a list of security requirement objects is read as alternatives. Two
        // single-entry maps therefore mean that either the ApiKey scheme or the Basic scheme
        // satisfies the operation, while putting both names in one map would demand both at once.
        // The empty vectors are the scope lists, which http schemes leave empty. The names must
        // equal keys of securitySchemes, which document installs into components, so renaming a
        // scheme there means renaming it here.
        op.copy(
          tags = op.tags.filter(_ != "Authenticated"),
          security = List(ListMap("ApiKey" -> Vector.empty), ListMap("Basic" -> Vector.empty))
        )
      else op

    // Applies withSecurity to each of the eight HTTP method slots that PathItem exposes.
    // Option.map leaves an absent method as None, so no operation is created for a method a path
    // doesn't have. Fields not named in this copy, such as summary, description, servers or
    // path-level parameters, are carried over unchanged. Example: a path item with a GET and a
    // POST, where only the POST carries the Authenticated marker, comes back with the GET
    // identical and the POST rewritten.
    pathItem.copy(
      get = pathItem.get.map(withSecurity),
      put = pathItem.put.map(withSecurity),
      post = pathItem.post.map(withSecurity),
      delete = pathItem.delete.map(withSecurity),
      options = pathItem.options.map(withSecurity),
      head = pathItem.head.map(withSecurity),
      patch = pathItem.patch.map(withSecurity),
      trace = pathItem.trace.map(withSecurity)
    )
  }

  /**
   * Installed by document as the components' security schemes, replacing whatever schemes the
   * input carried. The keys are the names operations refer to, and addSecurity names ApiKey and
   * Basic by these exact strings. Right wraps each scheme because the apispec model accepts either
   * a reference or an inline object, and Right selects the inline form. ListMap keeps the output
   * order ApiKey, Basic, Session, Header. Session is an apiKey scheme read from the cookie named
   * in its name field. The ApiKey and Basic descriptions repeat the introduction's authentication
   * section, so a change to one usually belongs in both.
   */
  private val securitySchemes: ListMap[String, Right[Nothing, SecurityScheme]] = ListMap(
    "ApiKey" -> Right(
      SecurityScheme(
        `type` = "http",
        scheme = Some("bearer"),
        description = Some("""Use your API key as a bearer token in the `Authorization` header.
            |
            |Generate a new API key with `POST /api/v1/user/{userId}/key/renew`, or retrieve an existing one with `GET /api/v1/user/{userId}/key`.
            |
            |If you have a [Normal user account](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/#types), you can also manage your API key in your [user settings](https://docs.vendor.example/thehive/user-guides/manage-user-settings/#manage-your-api-key).
            |
            |**curl:**
            |```bash
            |curl -X <http_method> -H 'Authorization: Bearer <api_key>' \
            |  https://<thehive_host>/api/v1/<endpoint>
            |```
            |
            |**python:**
            |```python
            |import requests
            |
            |headers = {"Authorization": "Bearer <api_key>"}
            |response = requests.<http_method>("https://<thehive_host>/api/v1/<endpoint>", headers=headers)
            |```
            |""".stripMargin)
      )
    ),
    "Basic" -> Right(
      SecurityScheme(
        `type` = "http",
        scheme = Some("basic"),
        description = Some("""Only available for [Normal user accounts](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-user-accounts/about-user-accounts/#types).
            |
            |Pass your login and password using HTTP Basic authentication. The login is typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), a plain username is also accepted.
            |
            |**curl:**
            |```bash
            |curl -X <http_method> -u <login>:<password> \
            |  https://<thehive_host>/api/v1/<endpoint>
            |```
            |
            |**python:**
            |```python
            |import requests
            |
            |response = requests.<http_method>("https://<thehive_host>/api/v1/<endpoint>", auth=("<login>", "<password>"))
            |```
            |""".stripMargin)
      )
    ),
    "Session" -> Right(
      SecurityScheme(
        `type` = "apiKey",
        scheme = None,
        description = Some("""
            |This will retrieve the user information from the cookies. This is used by the frontend of TheHive and not suited for bots and automation.
            |A Cookie is set in the browser after a user logs in (with login/password or SSO) with the name `THEHIVE-SESSION`
            |""".stripMargin),
        name = Some("THEHIVE-SESSION"),
        in = Some("cookie")
      )
    ),
    "Header" -> Right(
      SecurityScheme(
        `type` = "http",
        scheme = Some("basic"),
        description = Some("""
            |In config, you must set which header field is used to identify user. You don't need to specify a password. This technique is used when authentication is performed upstream.
            |
            |With curl for instance:
            |```
            |curl -H 'X-USER:myuser@thehive.local' ...
            |```
            |""".stripMargin)
      )
    )
  )

  /**
   * Produces the value of the x-tagGroups extension as serialized JSON text. The value is an array
   * of objects with name and tags, one per group below in the same order, followed by a final
   * Other group. Membership is decided by tag name alone. A grouped tag is emitted even when no
   * operation uses it, and grouped tags need not have a Tag description in document's list. The
   * OpenAPI argument is only read, to learn which tag names operations actually carry.
   */
  private def tagGroups(openAPI: OpenAPI): ExtensionValue = {
    // Each entry pairs a group heading with its tags in display order. Tag names left out of every
    // group are not dropped: the code below gathers the used ones into Other. Moving a tag between
    // groups, or adding one, only means editing this list, since the JSON is built from it
    // directly. A tag listed in two groups is emitted under both.
    val groups = List(
      "Standard Features" -> Seq(QueryEndpoints.tag),
      "Case Management" -> Seq(
        CaseEndpoints.tag,
        AlertEndpoints.tag,
        TaskEndpoints.tag,
        LogEndpoints.tag,
        ObservableEndpoints.tag,
        CommentEndpoints.tag,
        TimelineEndpoints.tag,
        ProcedureEndpoints.tag,
        ShareEndpoints.tag,
        CaseReportEndpoints.tag
      ),
      "User Management" -> Seq(OrganisationEndpoints.tag, UserEndpoints.tag, ProfileEndpoints.tag, PermissionEndpoint.tag),
      "Entities" -> Seq(
        CustomFieldEndpoints.tag,
        AlertStatusEndpoints.tag,
        CaseStatusEndpoints.tag,
        TaxonomyEndpoints.tag,
        CaseTemplateEndpoints.tag,
        PageTemplateEndpoints.tag,
        SlaRuleEndpoints.tag,
        ObservableTypeEndpoints.tag,
        CaseReportTemplateEndpoints.tag,
        TagEndpoints.tag,
        PatternEndpoints.tag,
        PageEndpoints.tag
      ),
      "Connectors" -> Seq(
        MispEndpoints.tag,
        EmailIntakeEndpoints.tag,
        AlertFeederEndpoints.tag,
        OrchestratorEndpoints.tag,
        CortexEndpoints.tag,
        ThirdPartyProviderEndpoints.tag,
        FunctionEndpoints.tag
      ),
      "Portal" -> Seq(
        PortalAttachmentEndpoints.tag,
        PortalCaseEndpoints.tag,
        PortalCommentEndpoints.tag,
        PortalObservableEndpoints.tag,
        PortalUserEndpoints.tag,
        PortalStatusEndpoints.tag
      ),
      "Admin" -> Seq(
        AdminEndpoints.tag,
        LicenseEndpoints.tag,
        BrandingEndpoints.tag,
        ConfigEndpoints.tag,
        FeatureEndpoints.tag,
        GDPREndpoints.tag
      )
    )
    // Flattens every group's tags into one set that is used only for the membership difference
    // below. A name shared by several groups collapses to one entry here but still appears in each
    // of those groups in the output.
    val tagsInGroups = groups.flatMap(_._2).toSet
    // Accumulates every tag name found on operations. Using a Set means a tag shared by many
    // operations is recorded once. The set is local to this call and is frozen into an immutable
    // set before use.
    val tags         = mutable.Set.empty[String]
    // Visits each path item of the input document. Path strings are not needed, only the
    // operations they hold.
    openAPI.paths.pathItems.values.foreach { pathItem =>
      // Reads only the GET, POST, DELETE, PUT and PATCH slots, while addSecurity covers OPTIONS,
      // HEAD and TRACE as well. A tag carried only by one of those three methods is therefore not
      // collected for Other.
      pathItem.get.foreach(_.tags.foreach(t => tags += t))
      pathItem.post.foreach(_.tags.foreach(t => tags += t))
      pathItem.delete.foreach(_.tags.foreach(t => tags += t))
      pathItem.put.foreach(_.tags.foreach(t => tags += t))
      pathItem.patch.foreach(_.tags.foreach(t => tags += t))
    }
    // Freezes the mutable set into an immutable one for the diff, leaving out the "Authenticated"
    // marker, which addSecurity turns into security requirements.
    val allTagsInOpenApi = tags.toSet - "Authenticated"
    // tags used by endpoints but not listed in any group are gathered in "Other"
    val missingTags   = allTagsInOpenApi.diff(tagsInGroups)
    // Other is appended last and is always present. When every used tag is already grouped, it is
    // emitted with an empty tags array. Its tag order comes from converting a set, so this code
    // does not fix it. Example: with operations tagged X, Y and Authenticated, and X in the Case
    // Management list, tagsInGroups contains X and allTagsInOpenApi is {X, Y}. That makes
    // missingTags {Y}, and the last group becomes Other holding Y.
    val updatedGroups = groups :+ ("Other" -> missingTags.toSeq)
    // Each pair becomes an object with the keys name and tags. Play JSON writes the Seq of strings
    // as a JSON array, and the outer map gives a JSON array of these objects in group order, with
    // Other last.
    val json = Json.toJson(updatedGroups.map {
      case (key, values) => Json.obj("name" -> key, "tags" -> values)
    })
    // ExtensionValue wraps raw text, so the array is serialized here with toString rather than
    // passed along as a JSON value. document attaches it under the key x-tagGroups.
    ExtensionValue(json.toString)
  }

  /**
   * Description for the tag named by QueryEndpoints.tag. It is the only member of the Standard
   * Features group and the first entry in document's tag list. The text is the full query
   * reference: body fields, primary and related operations, filter operators, sort, page with
   * extraData and the total header, relative date values, and the export endpoints. Most entity
   * tags below repeat a short outline and point here instead of copying the operator table.
   * Operator and field names are plain text that the compiler does not tie to the query parser, so
   * adding or renaming a filter means editing this table by hand.
   */
  private val queryTag: Tag = Tag(
    QueryEndpoints.tag,
    Some("""
        |A query is an array of chained steps that lets you search, filter, sort, and paginate data across any entity type.
        |
        |Use [`GET /api/v1/describe/{model}`](https://docs.vendor.example/thehive/api-docs/#tag/Describe/operation/Describe%20a%20model) to discover which properties exist on a model and whether they can be filtered, sorted, or aggregated. Use [`GET /api/v1/describe/_all`](https://docs.vendor.example/thehive/api-docs/#tag/Describe/operation/Describe%20all%20models) to get this information for every model at once.
        |
        |### How a query works
        |
        |A query pipeline runs as follows:
        |
        |1. Start with a primary operation to define the initial entity set (required).
        |2. Chain related object operations to navigate from one entity to its related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |### Request body
        |
        |The request body accepts three fields:
        |
        |- `query` (required): an array of operation objects, each with a `_name` field identifying the operation type
        |- `includeFields` (optional): an array of field names to keep in every result object, all other fields are omitted
        |- `excludeFields` (optional): an array of field names to omit from every result object, ignored when `includeFields` is set
        |
        |### Primary operations
        |
        |Primary operations are the first step in a query pipeline. Two types are available:
        |
        |- **`listXxx`**: returns all entities of that type accessible to the current user
        |- **`getXxx`**: returns a single entity identified by `idOrName`—either an ID prefixed with `~` or a type-specific field
        |
        |Available primary operations depend on the entity type. See **Primary operations by entity** in the **Query API** endpoint reference.
        |
        |<details>
        |<summary><strong>Examples</strong></summary>
        |
        |List all cases accessible to the current user:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCase"}
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |Get case `~1234` by its ID:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCase", "idOrName": "~1234"}
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |</details>
        |
        |### Related object operations
        |
        |After a primary operation, chain a related object operation to navigate to associated entities. These operations return the related entities and can themselves be followed by filter, sort, or further related object steps.
        |
        |Available related object operations depend on the entity type. See **Related object operations by entity** in the **Query API** endpoint reference.
        |
        |<details>
        |<summary><strong>Examples</strong></summary>
        |
        |Get all observables across all accessible cases:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCase"},
        |    {"_name": "observables"}
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |Get the task logs of case `~1234`:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCase", "idOrName": "~1234"},
        |    {"_name": "tasks"},
        |    {"_name": "logs"}
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |</details>
        |
        |### Filter operation
        |
        |Use `"_name": "filter"` to narrow the current result set.
        |
        |Available filters:
        |
        || <nobr>Filter </nobr> | <nobr>Syntax </nobr> | Description |
        ||---|---|---|
        || <nobr>`_and`</nobr> | `{"_and": [...other filters]}` | All conditions must match |
        || <nobr>`_or`</nobr> | `{"_or": [...other filters]}` | At least one condition must match |
        || <nobr>`_not`</nobr> | `{"_not": { other filter }}` | Condition must not match |
        || <nobr>`_any`</nobr> | `{"_any": null}` | Matches any entity |
        || <nobr>`_lt`</nobr> | `{"_lt": {"_field": "<field>", "_value": <value>}}` | Less than |
        || <nobr>`_gt`</nobr> | `{"_gt": {"_field": "<field>", "_value": <value>}}` | Greater than |
        || <nobr>`_lte`</nobr> | `{"_lte": {"_field": "<field>", "_value": <value>}}` | Less than or equal |
        || <nobr>`_gte`</nobr> | `{"_gte": {"_field": "<field>", "_value": <value>}}` | Greater than or equal |
        || <nobr>`_ne`</nobr> | `{"_ne": {"_field": "<field>", "_value": <value>}}` | Not equal |
        || <nobr>`_eq`</nobr> | `{"_eq": {"_field": "<field>", "_value": <value>}}` | Equal |
        || <nobr>`_is`</nobr> | `{"_is": {"_field": "<field>", "_value": <value>}}` | Same as `_eq` |
        || <nobr>`_startsWith`</nobr> | `{"_startsWith": {"_field": "<field>", "_value": "<value>"}}` | String starts with |
        || <nobr>`_endsWith`</nobr> | `{"_endsWith": {"_field": "<field>", "_value": "<value>"}}` | String ends with |
        || <nobr>`_id`</nobr> | `{"_id": "~<id>"}` | Filter by ID |
        || <nobr>`_between`</nobr> | `{"_between": {"_field": "<field>", "_from": <from>, "_to": <to>}}` | Range filter. `_from` is inclusive, `_to` is exclusive. Both are required |
        || <nobr>`_in`</nobr> | `{"_in": {"_field": "<field>", "_values": [<value1>, ...]}}` | Field matches one of the given values |
        || <nobr>`_has`</nobr> | `{"_has": "<field>"}` | The object has this field |
        || <nobr>`_like`</nobr> | `{"_like": {"_field": "<field>", "_value": "<value>"}}` | Field (or a word, depending on the index type) contains the substring |
        || <nobr>`_match`</nobr> | `{"_match": {"_field": "<field>", "_value": "<value>"}}` | Field contains the word |
        || <nobr>`_contains` *(deprecated)*</nobr> | `{"_contains": "<field>"}` | Replaced by `_has` |
        |
        |<details>
        |<summary><strong>Examples</strong></summary>
        |
        |Filter the case list to keep only high-severity cases:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCase"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "severity", "_value": 3}
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |Get the tasks of case `~1234` that are still in progress:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCase", "idOrName": "~1234"},
        |    {"_name": "tasks"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "status", "_value": "InProgress"}
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |</details>
        |
        |### Sort operation
        |
        |Use `"_name": "sort"` with a `_fields` array to order results. `direction` is one of `asc` or `desc`.
        |
        |<details>
        |<summary><strong>Examples</strong></summary>
        |
        |Sort the high-severity cases by creation date, newest first:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCase"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "severity", "_value": 3}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"_createdAt": "desc"}]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |Sort the in-progress tasks of case `~1234` by due date, earliest first:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCase", "idOrName": "~1234"},
        |    {"_name": "tasks"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "status", "_value": "InProgress"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"dueDate": "asc"}]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |</details>
        |
        |### Pagination and extraData
        |
        |Use `"_name": "page"` as the last step to paginate results and request computed fields.
        |
        |Not every operation supports `page`. Some return a value that's already final and accept no further step at all. For the rest, leaving off the last step already renders the full and unpaginated result of the current traversal, without `extraData` or the `X-Total` total count. Adding `"_name": "output"` as the last step makes that intent explicit without changing the response.
        |
        |TheHive adds an `extraData` object to each result containing the requested computed fields. Available values depend on the entity type. See **Extra data by entity** in the **Query API** endpoint reference.
        |
        |Include `"total"` in `extraData` to receive the total number of matching results in the `X-Total` response header.
        |
        |<details>
        |<summary><strong>Examples</strong></summary>
        |
        |Get the first 10 high-severity cases (sorted by creation date, newest first), with task statistics, share count, and the total in the response header:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCase"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "severity", "_value": 3}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"_createdAt": "desc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["taskStats", "shareCount", "total"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |Get the first 5 in-progress tasks of case `~1234` (sorted by due date, earliest first), with the assigned case template:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCase", "idOrName": "~1234"},
        |    {"_name": "tasks"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "status", "_value": "InProgress"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"dueDate": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["caseTemplate", "total"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |</details>
        |
        |### Date filter values
        |
        |Date fields accept two formats.
        |
        |#### Timestamp
        |
        |A numeric value in milliseconds since the Unix epoch. Available with: `_lt`, `_gt`, `_lte`, `_gte`, `_ne`, `_eq`, `_between`, `_in`.
        |
        |```json
        |"_gte": {
        |  "_field": "_createdAt",
        |  "_value": 1734425224596
        |}
        |```
        |
        |#### JSON (relative date)
        |
        |A JSON object expressing a date relative to now. Available with: `_lt`, `_gt`, `_lte`, `_gte`, `_between`.
        |
        || <nobr>Field </nobr>| Required | Type | Value |
        ||---|---|---|---|
        || <nobr>`amount`</nobr> | Yes | int | >= 0 |
        || <nobr>`unit`</nobr> | Yes | string | `seconds`, `minutes`, `hours`, `days`, `weeks`, `months`, `years` |
        || <nobr>`look`</nobr> | Yes | string | `behind`, `ahead` |
        || <nobr>`timezone`</nobr> | No | string | Time zone ID. Defaults to the system time zone. |
        || <nobr>`modifier`</nobr> | No | string | `startOfDay` (sets time to `00:00:00`), `endOfDay` (sets time to `23:59:59.999999999`) |
        |
        |`now` represents the same point in time regardless of time zone. When `modifier` is set, the resulting time depends on the time zone. Use `timezone` and `modifier` together to get predictable results.
        |
        |<details>
        |<summary><strong>Examples</strong></summary>
        |
        |Fetches data created yesterday:
        |
        |```json
        |{
        |  "_name": "filter",
        |  "_between": {
        |    "_field": "_createdAt",
        |    "_from": {"amount": 1, "unit": "days", "look": "behind", "modifier": "startOfDay"},
        |    "_to":   {"amount": 1, "unit": "days", "look": "behind", "modifier": "endOfDay"}
        |  }
        |}
        |```
        |
        |Fetches data created today:
        |
        |```json
        |{
        |  "_name": "filter",
        |  "_gt": {
        |    "_field": "_createdAt",
        |    "_value": {"amount": 0, "unit": "days", "look": "behind", "modifier": "startOfDay"}
        |  }
        |}
        |```
        |
        |Fetches data created in the last six months in a specific time zone:
        |
        |```json
        |{
        |  "_name": "filter",
        |  "_between": {
        |    "_field": "_createdAt",
        |    "_from": {"amount": 6, "unit": "months", "look": "behind", "timezone": "Australia/Darwin", "modifier": "startOfDay"},
        |    "_to":   {"amount": 0, "unit": "days",   "look": "behind"}
        |  }
        |}
        |```
        |
        |</details>
        |
        |### Exporting query results
        |
        |Two companion endpoints reuse the same query pipeline to produce downloadable files:
        |
        |- **Export API** (`GET /api/v1/export`): runs a query and streams the results back as CSV, JSON, TXT, or MISP. The query and the export options are both passed as stringified JSON, in the `query` and `options` URL parameters.
        |- **Get export fields** (`GET /api/v1/export/_fields`): lists the field paths available per model. Use it to populate the `fields` option of a CSV export.
        |
        |See the **Export API** and **Get export fields** endpoint references for the full set of options and output formats.
        |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by DescribeEndpoints.tag. documentedEndpoints lists describe and
   * describeAll from that object. DescribeEndpoints.tag is named in no tagGroups entry, so
   * operations carrying it are gathered under Other. The text has no tables. stripMargin only
   * removes the indentation and pipes, and the wrapped lines stay one paragraph when rendered as
   * Markdown, since they are separated by single newlines.
   */
  private val describeTag: Tag = Tag(
    DescribeEndpoints.tag,
    Some("""Describe endpoints return metadata about entity models: their
        |properties, each property's data type, cardinality, whether
        |it's aggregable, its index type, and, for enumerated properties,
        |the list of allowed values.
        |
        |Use them to discover which fields you can reference in `filter`,
        |`sort`, or aggregation steps when building a query with the
        |[Query endpoint](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API).
        |""".stripMargin)
  )

  /**
   * Description for the tag named by CaseEndpoints.tag, grouped under Case Management. Besides the
   * shared four-step outline and a sample query, it has three reference tables for cases: primary
   * operations, related object operations, and extraData values such as taskStats, shareCount and
   * the computed handling durations. These names are plain strings kept in step with the query
   * layer by hand. The rows use doubled leading pipes so that stripMargin leaves a single table
   * pipe, and the nobr markup stops the first column from wrapping.
   */
  private val caseTag: Tag = Tag(
    CaseEndpoints.tag,
    Some("""A case is the primary investigation entity in TheHive.
        |It centralizes all data gathered during a security incident response,
        |including tasks, observables, procedures, comments, and attachments.
        |
        |You can identify a case by its `_id` or its `number`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve cases with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial case set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first five `InProgress` tasks of case `~1234`, sorted by due date,
        |and include the case template and the total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCase", "idOrName": "~1234"},
        |    {"_name": "tasks"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "status", "_value": "InProgress"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"dueDate": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["caseTemplate", "total"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listCase` </nobr>| Lists all cases accessible to the current user |
        || <nobr>`getCase` </nobr>| Gets a single case by ID or case number |
        || <nobr>`countCase` *(deprecated)* </nobr>| Counts cases accessible to the current user. Replaced by `[{"_name": "listCase"}, {"_name": "count"}]`. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`tasks` </nobr>| Tasks of the case |
        || <nobr>`taskGroups` </nobr>| Distinct task group names in the case. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`observables` </nobr>| Observables of the case |
        || <nobr>`alerts` </nobr>| Alerts merged into the case |
        || <nobr>`shares` </nobr>| Sharing configurations of the case |
        || <nobr>`organisations` </nobr>| Organizations the case is shared with |
        || <nobr>`procedures` </nobr>| Procedures (TTPs) attached to the case |
        || <nobr>`pages` </nobr>| Pages attached to the case |
        || <nobr>`attachments` </nobr>| Attachments of the case |
        || <nobr>`comments` </nobr>| Comments on the case |
        || <nobr>`allComments` </nobr>| Comments on the case and on its merged alerts |
        || <nobr>`assignableUsers` </nobr>| Users who can be assigned to the case |
        || <nobr>`similarCasesLight` </nobr>| Cases sharing observables with this case, with the matching observables grouped by data type. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`similarCaseLightCount` </nobr>| Number of cases sharing observables with this case. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`similarAlertsLight` </nobr>| Alerts sharing observables with this case, with the matching observables grouped by data type. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`similarAlertLightCount` </nobr>| Number of alerts sharing observables with this case. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`similarCases` *(deprecated)* </nobr>| Use `similarCasesLight` for improved performance. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`similarCaseCount` *(deprecated)* </nobr>| Use `similarCaseLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`similarAlerts` *(deprecated)* </nobr>| Use `similarAlertsLight` for improved performance. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`similarAlertCount` *(deprecated)* </nobr>| Use `similarAlertLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`linkedCases` *(deprecated)* </nobr>| Alias for `similarCases`. Use `similarCasesLight` instead. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`linkedCaseCount` *(deprecated)* </nobr>| Use `similarCaseLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`customEvents` </nobr>| Custom events attached to the case in the timeline |
        || <nobr>`caseReports` </nobr>| Case reports of the case |
        || <nobr>`timeline` </nobr>| Activity timeline of the case |
        || <nobr>`actions` </nobr>| Cortex responder executions run on the case |
        || <nobr>`external` </nobr>| Restricts the result set to external-access cases ([TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/)). Requires a Platinum or One license. |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`observableStats` </nobr>| Statistics about observables in the case |
        || <nobr>`taskStats` </nobr>| Statistics about tasks in the case |
        || <nobr>`alerts` </nobr>| Alerts linked to the case |
        || <nobr>`alertCount` </nobr>| Number of alerts linked to the case |
        || <nobr>`isOwner` </nobr>| Whether the requesting organization owns the case |
        || <nobr>`shareCount` </nobr>| Number of organizations the case is shared with |
        || <nobr>`permissions` </nobr>| Permissions the current user has on the case |
        || <nobr>`actionRequired` </nobr>| Whether an action is required from the current user |
        || <nobr>`procedureCount` </nobr>| Number of procedures (TTPs) attached to the case |
        || <nobr>`attachmentCount` </nobr>| Number of attachments in the case |
        || <nobr>`contributors` </nobr>| Users who have contributed to the case |
        || <nobr>`computed.handlingDuration` </nobr>| Time elapsed from case creation to close (in milliseconds) |
        || <nobr>`computed.handlingDurationInSeconds` </nobr>| Handling duration in seconds |
        || <nobr>`computed.handlingDurationInMinutes` </nobr>| Handling duration in minutes |
        || <nobr>`computed.handlingDurationInHours` </nobr>| Handling duration in hours |
        || <nobr>`computed.handlingDurationInDays` </nobr>| Handling duration in days |
        || <nobr>`status` </nobr>| Status object with stage and color |
        || <nobr>`owningOrganisation` </nobr>| Organization that owns the case |
        || <nobr>`links` </nobr>| Cases linked to this case |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by CaseStatusEndpoints.tag, placed in the Entities group. It
   * states that writes need the managePlatform permission and the admin organisation header. It
   * lists the two primary operations listCaseStatus and getCaseStatus and documents the canDelete
   * extra data. Nothing in this object enforces those statements; they are text only, so a change
   * to the permission an endpoint requires calls for the same change in this paragraph.
   */
  private val caseStatusTag: Tag = Tag(
    CaseStatusEndpoints.tag,
    Some("""A case status represents the current state of a case and belongs to
        |one of three stages: *New*, *In progress*, or *Closed*. A status in
        |the *Closed* stage can also require an impact, so you can't close a
        |case with it unless you provide an `impactStatus`.
        |
        |Creating, updating, and deleting case statuses requires the
        |`managePlatform` permission. Call these endpoints with the
        |`X-Organisation: admin` header to target the `admin` organization.
        |
        |You can identify a case status by its `_id` or `value`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve case statuses with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial case status set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 *In progress* case statuses sorted by order,
        |and include the total count and deletion eligibility in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCaseStatus"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "stage", "_value": "InProgress"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"order": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total", "canDelete"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listCaseStatus` </nobr>| Lists all case statuses available in the organization |
        || <nobr>`getCaseStatus` </nobr>| Gets a single case status by ID or value |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`canDelete` </nobr>| Whether the status can be deleted. Returns `false` for predefined TheHive statuses and for statuses still assigned to cases |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by AlertEndpoints.tag, grouped under Case Management. Its tables
   * cover the alert primary operations, including getAlert by an alert reference in
   * type;source;sourceRef form, and deprecated count operations with their replacement chains.
   * They also cover related operations such as the similar-case and similar-alert lookups that
   * return values directly, and extraData values such as relatedCase and procedureCount. The
   * operation names are plain text and are not checked against the query layer.
   */
  private val alertTag: Tag = Tag(
    AlertEndpoints.tag,
    Some("""An alert is a security event generated by external detection tools such as SIEM, EDR,
        |or threat intelligence platforms. Alerts are triaged and either closed or escalated
        |into cases for further investigation.
        |
        |You can identify an alert by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve alerts with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial alert set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 *New* alerts sorted by event date, and include the related
        |case and procedure count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listAlert"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "status", "_value": "New"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"date": "desc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["relatedCase", "procedureCount", "total"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listAlert` </nobr>| Lists all alerts visible to the current user |
        || <nobr>`getAlert` </nobr>| Gets a single alert by ID or alert reference (`type;source;sourceRef`) |
        || <nobr>`countAlert` *(deprecated)* </nobr>| Counts alerts accessible to the current user. Replaced by `[{"_name": "listAlert"}, {"_name": "count"}]`. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`countUnreadAlert` *(deprecated)* </nobr>| Counts alerts with stage *New*. Replaced by a `listAlert`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`countImportedAlert` *(deprecated)* </nobr>| Counts alerts with stage *Imported*. Replaced by a `listAlert`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`countRelatedAlert` *(deprecated)* </nobr>| Counts alerts related to a given case. Replaced by a `listAlert` + `filter` + `count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`observables` </nobr>| Observables attached to the alert |
        || <nobr>`case` </nobr>| Case linked to the alert |
        || <nobr>`attachments` </nobr>| Attachments of the alert |
        || <nobr>`assignableUsers` </nobr>| Users who can be assigned to the alert |
        || <nobr>`procedures` </nobr>| Procedures (TTPs) linked to the alert |
        || <nobr>`comments` </nobr>| Comments on the alert |
        | <nobr>`similarCasesLight` </nobr>| Cases sharing observables with this alert, with matching observables grouped by data type. Doesn't support sort, filter, pagination, extraData, or output |
        | <nobr>`similarCaseLightCount` </nobr>| Number of cases sharing observables with this alert. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        | <nobr>`similarAlertsLight` </nobr>| Alerts sharing observables with this alert, with matching observables grouped by data type. Doesn't support sort, filter, pagination, extraData, or output |
        | <nobr>`similarAlertLightCount` </nobr>| Number of alerts sharing observables with this alert. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        | <nobr>`similarCases` *(deprecated)* </nobr>| Use `similarCasesLight` for improved performance. Doesn't support sort, filter, pagination, extraData, or output |
        | <nobr>`similarCaseCount` *(deprecated)* </nobr>| Use `similarCaseLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        | <nobr>`similarAlerts` *(deprecated)* </nobr>| Use `similarAlertsLight` for improved performance. Doesn't support sort, filter, pagination, extraData, or output |
        | <nobr>`similarAlertCount` *(deprecated)* </nobr>| Use `similarAlertLightCount` for improved performance. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`actions` </nobr>| Cortex responder executions run on the alert |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`importDate` </nobr>| Date the alert was merged into a case |
        || <nobr>`relatedCase` </nobr>| Case linked to this alert, including `number`, `accessKind`, and `isVisible` sub-fields |
        || <nobr>`status` </nobr>| Status object with stage and color |
        || <nobr>`procedureCount` </nobr>| Number of procedures (TTPs) linked to the alert |
        || <nobr>`caseNumber` *(deprecated)* </nobr>| Use `relatedCase.number` instead |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by AlertStatusEndpoints.tag, in the Entities group. It has the
   * same shape as caseStatusTag, but with four stages, Imported being the extra one, and with
   * canDelete explained in terms of alerts. As with the case status text, the managePlatform and
   * admin organisation requirements it states are documentation only, not checks made here.
   */
  private val alertStatusTag: Tag = Tag(
    AlertStatusEndpoints.tag,
    Some("""An alert status represents the current state of an alert and belongs
        |to one of four stages: *New*, *In progress*, *Closed*, or *Imported*.
        |
        |Creating, updating, and deleting alert statuses requires the
        |`managePlatform` permission. Call these endpoints with the
        |`X-Organisation: admin` header to target the `admin` organization.
        |
        |You can identify an alert status by its `_id` or `value`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve alert statuses with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial alert status set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 *In progress* alert statuses sorted by order,
        |and include the total count and deletion eligibility in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listAlertStatus"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "stage", "_value": "InProgress"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"order": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total", "canDelete"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listAlertStatus` </nobr>| Lists all alert statuses available in the organization |
        || <nobr>`getAlertStatus` </nobr>| Gets a single alert status by ID or value |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`canDelete` </nobr>| Whether the status can be deleted. Returns `false` for predefined TheHive statuses and for statuses still assigned to alerts |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by TaskEndpoints.tag, grouped under Case Management. Its sample
   * query chains inCase right after listTask, so that only tasks attached to cases are filtered
   * and paged. The tables list primary operations such as listCaseTask, waitingTasks and myTasks,
   * related operations such as logs and shares, and extraData values such as actionRequiredMap and
   * logCount. All of these are plain strings kept by hand.
   */
  private val taskTag: Tag = Tag(
    TaskEndpoints.tag,
    Some("""A task is a unit of work tracked within a case.
        |Tasks organize investigative activities, track ownership and completion
        |status, and can be grouped by category.
        |
        |You can identify a task by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve tasks with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial task set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first five flagged case tasks, sorted by due date,
        |with action status and case ID included:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listTask"},
        |    {"_name": "inCase"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "flag", "_value": true}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"dueDate": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["actionRequired", "caseId"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listTask` </nobr>| Lists all tasks accessible to the current user |
        || <nobr>`listCaseTask` </nobr>| Lists tasks linked to cases (excludes case-template tasks) |
        || <nobr>`getTask` </nobr>| Gets a single task by ID |
        || <nobr>`waitingTasks` </nobr>| Lists tasks with status `Waiting` linked to cases |
        || <nobr>`myTasks` </nobr>| Lists tasks assigned to the current user |
        || <nobr>`waitingTask` *(deprecated)* </nobr>| Alias for `waitingTasks` |
        || <nobr>`countTask` *(deprecated)* </nobr>| Counts non-cancelled tasks for a given case. Replaced by a `listTask`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`assignableUsers` </nobr>| Users who can be assigned to the task |
        || <nobr>`logs` </nobr>| Task logs of the task |
        || <nobr>`case` </nobr>| Case the task belongs to |
        || <nobr>`caseTemplate` </nobr>| Case template the task originates from |
        || <nobr>`organisations` </nobr>| Organizations the task is shared with |
        || <nobr>`shares` </nobr>| Sharing configurations of the task |
        || <nobr>`inCase` </nobr>| Restricts the result set to tasks linked to a case (excludes case-template tasks) |
        || <nobr>`actions` </nobr>| Cortex responder executions run on the task |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`case` </nobr>| Case the task belongs to |
        || <nobr>`caseId` </nobr>| ID of the case the task belongs to |
        || <nobr>`caseTemplate` </nobr>| Case template the task originates from |
        || <nobr>`caseTemplateId` </nobr>| ID of the case template |
        || <nobr>`isOwner` </nobr>| Whether the requesting organization owns the task |
        || <nobr>`shareCount` </nobr>| Number of organizations the task is shared with |
        || <nobr>`actionRequired` </nobr>| Whether an action is required on the task |
        || <nobr>`actionRequiredMap` </nobr>| Map of organizations requiring action on the task |
        || <nobr>`logCount` </nobr>| Number of logs in the task |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by ObservableEndpoints.tag, grouped under Case Management. The
   * related-operation table includes the restricting steps fromCase, fromAlert and fromJobReport,
   * and the jobs and actions links to analyzer and responder runs. extraData lists seenSummary
   * alongside the deprecated seen. The sample query excludes the reports field rather than
   * description, unlike most examples in this object.
   */
  private val observableTag: Tag = Tag(
    ObservableEndpoints.tag,
    Some("""Observables are data points tracked within cases and alerts that
        |represent specific events or indicators of suspicious or malicious
        |activity. They include IP addresses, domain names, file hashes,
        |URLs, and other artifacts used for threat correlation and enrichment
        |by Cortex analyzers.
        |
        |You can identify an observable by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve observables with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial observable set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first five IOC observables, sorted by creation date,
        |with seen-summary and share count included:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listObservable"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "ioc", "_value": true}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"_createdAt": "desc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["seenSummary", "shareCount"]
        |    }
        |  ],
        |  "excludeFields": ["reports"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listObservable` </nobr>| Lists all observables accessible to the current user |
        || <nobr>`getObservable` </nobr>| Gets a single observable by ID |
        || <nobr>`countCaseObservable` *(deprecated)* </nobr>| Counts observables of a given case. Replaced by a `listObservable`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        || <nobr>`countAlertObservable` *(deprecated)* </nobr>| Counts observables of a given alert. Replaced by a `listObservable`+`filter`+`count` chain. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`case` </nobr>| Case the observable belongs to |
        || <nobr>`alert` </nobr>| Alert the observable belongs to |
        || <nobr>`shares` </nobr>| Sharing configurations of the observable |
        || <nobr>`organisations` </nobr>| Organizations the observable is shared with |
        || <nobr>`similar` </nobr>| Observables similar to this one |
        || <nobr>`attachments` </nobr>| Attachments of the observable |
        || <nobr>`jobs` </nobr>| Cortex analysis jobs run on the observable |
        || <nobr>`actions` </nobr>| Cortex responder executions run on the observable |
        || <nobr>`fromCase` </nobr>| Restricts the result set to observables attached to a case |
        || <nobr>`fromAlert` </nobr>| Restricts the result set to observables attached to an alert |
        || <nobr>`fromJobReport` </nobr>| Restricts the result set to observables produced by a Cortex analyzer report |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`seen` *(deprecated)* </nobr>| Whether the observable has been seen in other cases |
        || <nobr>`seenSummary` </nobr>| Summary of cases where the observable appears |
        || <nobr>`shares` </nobr>| Organizations the observable is shared with |
        || <nobr>`links` </nobr>| Observables linked to this one |
        || <nobr>`permissions` </nobr>| Permissions the current user has on the observable |
        || <nobr>`isOwner` </nobr>| Whether the requesting organization owns the observable |
        || <nobr>`shareCount` </nobr>| Number of organizations the observable is shared with |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by CommentEndpoints.tag, grouped under Case Management. It
   * contrasts comments with pages, lists only the two primary operations listComment and
   * getComment, and documents links as the extra data naming the parent case or alert. The sample
   * query filters on the _createdBy field and excludes the message field.
   */
  private val commentTag: Tag = Tag(
    CommentEndpoints.tag,
    Some("""Comments are short conversational notes attached to cases and alerts.
        |Unlike pages, which are structured Markdown documents, comments are
        |intended for real-time communication: documenting investigation progress,
        |sharing findings with team members, or recording triage decisions.
        |
        |You can identify a comment by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve comments with
        |filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial comment set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the 10 most recent comments created by `lucas@example.com`, and
        |include their parent case or alert link and total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listComment"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "_createdBy", "_value": "lucas@example.com"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"_createdAt": "desc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["links", "total"]
        |    }
        |  ],
        |  "excludeFields": ["message"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listComment` </nobr>| Lists all comments accessible to the current user |
        || <nobr>`getComment` </nobr>| Gets a single comment by ID |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`links` </nobr>| Case or alert the comment belongs to |
        |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by LogEndpoints.tag, grouped under Case Management. Unlike its
   * neighbours, it skips the numbered four-step query outline and goes from the link straight to
   * the example. Its tables list listLog and getLog, the attachments and actions related
   * operations, and extraData values such as task, taskId and actionCount.
   */
  private val taskLogTag: Tag = Tag(
    LogEndpoints.tag,
    Some("""A task log—also referred to as an activity—records actions,
        |observations, and decisions made in response to a task.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve task logs with
        |filtering, sorting, or pagination.
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the ten most recent logs created by
        |`alice@example.com`, sorted by date, and include the
        |associated case and action count:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listLog"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "_createdBy", "_value": "alice@example.com"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"date": "desc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["case", "actionCount"]
        |    }
        |  ],
        |  "excludeFields": ["owner"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listLog` </nobr>| Lists all task logs accessible to the current user |
        || <nobr>`getLog` </nobr>| Gets a single task log by ID |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`attachments` </nobr>| Attachments of the log |
        || <nobr>`actions` </nobr>| Cortex responder executions run on the task log |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`case` </nobr>| Case the task log belongs to |
        || <nobr>`task` </nobr>| Task the log belongs to |
        || <nobr>`taskId` </nobr>| ID of the task the log belongs to |
        || <nobr>`actionCount` </nobr>| Number of actions on the task log |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by ShareEndpoints.tag, grouped under Case Management. Its sample
   * query starts from getCase and steps to shares, showing that shares are usually reached through
   * a case. Its tables list listShare and getShare, related operations for the case, observables,
   * tasks and organisation, and only the total extra data. The trailing empty line leaves a blank
   * line after the last table row.
   */
  private val shareTag: Tag = Tag(
    ShareEndpoints.tag,
    Some("""A share is a case-level access grant for a linked organization,
        |with a permission profile and local sharing rules for tasks and
        |observables. These endpoints manage per-case sharing configurations,
        |distinct from the global rules set when creating and linking organizations.
        |See [Organizations Sharing Rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)
        |for an overview.
        |
        |Use these endpoints when global sharing rules don't cover an existing case,
        |or when a case needs sharing settings that differ from the global
        |defaults.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve shares with
        |filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial
        |   share configuration set (required).
        |2. Chain related object operations to navigate to shares
        |   of a specific case (optional).
        |3. Apply filter and sort steps to narrow or order the
        |   results (optional).
        |4. End with a page step to paginate and request computed
        |   extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve shares of case `~4123456789` with the `analyst` profile,
        |sorted by organization name, and include the total share count:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCase", "idOrName": "~4123456789"},
        |    {"_name": "shares"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "profileName", "_value": "analyst"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"organisationName": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": ["owner"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listShare` </nobr>| Lists all sharing configurations |
        || <nobr>`getShare` </nobr>| Gets a single sharing configuration by ID |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`case` </nobr>| Case associated with the share |
        || <nobr>`observables` </nobr>| Observables associated with the share |
        || <nobr>`tasks` </nobr>| Tasks associated with the share |
        || <nobr>`organisation` </nobr>| Organization associated with the share |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by OrganisationEndpoints.tag, grouped under User Management. It
   * introduces organisations as tenants that can be linked to share cases. It lists
   * listOrganisation and getOrganisation, related operations such as users, caseTemplates and
   * visible, and userCount as extra data. Its sample query has no excludeFields entry.
   */
  private val organisationTag: Tag = Tag(
    OrganisationEndpoints.tag,
    Some("""An organization is an independent tenant in TheHive with its own
        |users, cases, and settings. A default `admin` organization provides
        |global administration. [Organizations can be linked to share cases](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/),
        |with configurable permission profiles and task/observable sharing
        |rules.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve organizations with
        |filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial
        |   organization set (required).
        |2. Chain related object operations to navigate to related
        |   entities (optional).
        |3. Apply filter and sort steps to narrow or order the
        |   results (optional).
        |4. End with a page step to paginate and request computed
        |   extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve all unlocked organizations with their user counts,
        |sorted by name:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listOrganisation"},
        |    {
        |      "_name": "filter",
        |      "_not": {"_field": "locked", "_value": true}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"name": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 25,
        |      "extraData": ["userCount", "total"]
        |    }
        |  ]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listOrganisation` </nobr>| Lists all organizations accessible to the current user |
        || <nobr>`getOrganisation` </nobr>| Gets a single organization by ID or name |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`users` </nobr>| Users in the organization |
        || <nobr>`caseTemplates` </nobr>| Case templates of the organization |
        || <nobr>`alerts` </nobr>| Alerts of the organization |
        || <nobr>`attachments` </nobr>| Attachments of the organization |
        || <nobr>`visible` </nobr>| Restricts the result set to organizations visible to the current user |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`userCount` </nobr>| Number of users in the organization |
        |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by TimelineEndpoints.tag, grouped under Case Management. Its
   * query tables cover custom events only, through listCustomEvent and getCustomEvent, while the
   * full timeline comes from TimelineEndpoints.getForCase in documentedEndpoints. The write
   * endpoints for custom events are listed there under CustomEventEndpoint.
   */
  private val timelineTag: Tag = Tag(
    TimelineEndpoints.tag,
    Some("""A case timeline is a chronological view of all events that
        |occurred during the case lifecycle. Events include case status
        |changes, alert occurrences, task activity, flagged task logs,
        |IOC sightings, TTPs occurrences, and custom events.
        |
        |Custom events can be added to mark specific milestones or
        |observations not captured automatically.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve custom events with
        |filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial
        |   custom event set (required).
        |2. Chain related object operations to navigate to custom
        |   events of a specific case (optional).
        |3. Apply filter and sort steps to narrow or order the
        |   results (optional).
        |4. End with a page step to paginate and request computed
        |   extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |List the first 10 custom events starting after
        |January 14, 2025, sorted by date ascending, and include
        |the total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCustomEvent"},
        |    {
        |      "_name": "filter",
        |      "_gt": {"_field": "date", "_value": 1736849400000}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"date": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listCustomEvent` </nobr>| Lists all custom events in timelines accessible to the current user |
        || <nobr>`getCustomEvent` </nobr>| Gets a single custom event from timelines by ID |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by ProcedureEndpoints.tag, grouped under Case Management. It
   * explains procedures as recorded attack techniques on cases or alerts. It cross-links to the
   * section of PatternEndpoints.tag through an anchor written into the text, so renaming that tag
   * would leave the link pointing at a missing section. Its query outline has three steps because
   * it lists no related operations. Its extraData table covers pattern, tactic and catalog
   * lookups.
   */
  private val ttpTag: Tag = Tag(
    ProcedureEndpoints.tag,
    Some("""Tactics, techniques, and procedures (TTPs) record which attack techniques
        |were observed on a case or alert, when they occurred, and optionally how
        |they were carried out—referred to as the procedure.
        |By default, TheHive uses the [MITRE ATT&CK Enterprise Matrix](https://attack.mitre.org/matrices/enterprise/), but custom catalogs
        |are also supported.
        |
        |The catalogs of techniques, also called patterns, and tactics are managed through the
        |[**Att&ck**](https://docs.vendor.example/thehive/api-docs/#tag/Att%26ck) endpoints.
        |
        |You can identify a TTP by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve TTPs with
        |filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial TTP set
        |   (required).
        |2. Apply filter and sort steps to narrow or order the results
        |   (optional).
        |3. End with a page step to paginate and request computed extra
        |   fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 occurrences of technique `T1486`, sorted by
        |occurrence date ascending, and include the technique details in the
        |response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listProcedure"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "patternId", "_value": "T1486"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"occurDate": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["pattern"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listProcedure` </nobr>| Lists all procedures (TTPs) accessible to the current user |
        || <nobr>`getProcedure` </nobr>| Gets a single procedure by ID |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`pattern` </nobr>| Attack techniques associated with the procedure |
        || <nobr>`tactic` </nobr>| Attack tactics associated with the procedure |
        || <nobr>`patternParent` </nobr>| Parent attack technique in the hierarchy |
        || <nobr>`patternTactics` </nobr>| All tactics associated with the attack technique |
        || <nobr>`patternCatalog` </nobr>| Catalog the attack technique belongs to |
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by PatternEndpoints.tag, in the Entities group. It documents two
   * query families in one text: attack techniques through listPattern and getPattern, and catalogs
   * through listCatalog and getCatalog, each with its own operation and extraData tables. The
   * sample query starts from getCatalog by name and steps to patterns. It links back to the
   * procedure section by an anchor written into the text.
   */
  private val attckTag: Tag = Tag(
    PatternEndpoints.tag,
    Some("""Attack techniques, also called patterns, and tactics describe the behaviors and methods used by threat
        |actors. They're organized into catalogs based on the MITRE ATT&CK framework.
        |TheHive includes the [MITRE Enterprise Matrix](https://attack.mitre.org/matrices/enterprise/) by default.
        |
        |To record a procedure associated with a tactic and technique on a case
        |or alert, use the
        |[**TTP**](https://docs.vendor.example/thehive/api-docs/#tag/TTP) endpoints.
        |
        |You can identify an attack technique by its `_id` or MITRE pattern ID, and a catalog by its `_id` or `name`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve attack techniques and
        |catalogs with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial entity set
        |   (required).
        |2. Chain related object operations to navigate to related entities
        |   (optional).
        |3. Apply filter and sort steps to narrow or order the results
        |   (optional).
        |4. End with a page step to paginate and request computed extra
        |   fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 `impact` attack techniques in the
        |`Enterprise Attack` catalog, sorted by pattern ID, and include
        |the parent technique in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCatalog", "idOrName": "Enterprise Attack"},
        |    {"_name": "patterns"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "tactics", "_value": "impact"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"patternId": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["parent"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Attack technique primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listPattern` </nobr>| Lists all attack techniques accessible to the current user |
        || <nobr>`getPattern` </nobr>| Gets a single attack technique by ID |
        |
        |### Attack technique extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`parent` </nobr>| Parent attack technique in the hierarchy |
        || <nobr>`children` </nobr>| Child attack techniques in the hierarchy |
        || <nobr>`tactics` </nobr>| Tactics associated with the attack technique |
        || <nobr>`catalog` </nobr>| Catalog the attack technique belongs to |
        |
        |### Catalog primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listCatalog` </nobr>| Lists all attack technique catalogs |
        || <nobr>`getCatalog` </nobr>| Gets a single attack technique catalog by ID or name |
        |
        |### Catalog related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`patterns` </nobr>| Techniques in the attack catalog |
        || <nobr>`tactics` </nobr>| Tactics in the attack catalog. Supports sort, filter, count, and aggregation. Doesn't support pagination, extraData, or output |
        |
        |### Catalog extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`tactics` </nobr>| Tactics defined in the attack catalog |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by ListViewEndpoints.tag. That tag is named in no tagGroups
   * entry, so its operations land in Other. The text starts with a newline, which becomes a
   * leading blank line after stripMargin. The detailed filter syntax for listing views is not
   * here; it is given as the description passed to the list endpoint built in documentedEndpoints.
   */
  private val listViewTag: Tag = Tag(
    ListViewEndpoints.tag,
    Some("""
        |Views save the filters, sort order, displayed
        |columns, and display options applied to a list, so
        |you can reapply them later without rebuilding them
        |each time.
        |
        |A view has a name and applies to a single list,
        |identified by its entity type. A view is either:
        |
        |- Private: visible and editable only by its
        |  creator.
        |- Shared: visible and editable by every member of
        |  the creator's organization.
        |""".stripMargin)
  )

  /**
   * Description for the tag named by CustomFieldEndpoints.tag, in the Entities group. It is an
   * s-interpolated string, so any literal dollar sign added to it must be doubled. The type list
   * is built from CustomFieldType.values at initialization, so a new type appears without editing
   * the text. Example: values with entry names a and b give "  - `a`\n  - `b`\n". Those lines
   * start without a margin pipe, so stripMargin leaves them as they are. The rest explains the
   * object and array forms of customFields and the usual query tables.
   */
  private val customFieldTag: Tag = Tag(
    CustomFieldEndpoints.tag,
    Some(s"""Custom fields are additional fields that enrich cases and
         |alerts in TheHive. An admin must first create a custom
         |field and define its type. Several types are available:
         |
         |${CustomFieldType.values.map(v => s"`${v.entryName}`").mkString("  - ", "\n  - ", "\n")}
         |
         |Once created, a custom field is available on any object that
         |has a `customFields` field.
         |
         |The two formats differ in behavior:
         |
         |- JSON object — adds or updates the specified fields and
         |  leaves all other existing custom field values untouched.
         |  Display order is not controllable with this format.
         |- JSON array — replaces the entire set of custom field
         |  values, removing any value not included in the array. Use
         |  the `order` field to control the display order of each value.
         |
         |Multi-values are supported by repeating the entry in the array
         |format, or by passing an array of values in the object format.
         |
         |JSON object example:
         |
         |```json
         |{
         |  "customFields": {
         |    "threat-type": "Malware",
         |    "detection-source": ["EDR", "SIEM"]
         |  }
         |}
         |```
         |
         |JSON array example:
         |
         |```json
         |{
         |  "customFields": [
         |    {"name": "threat-type", "value": "Malware", "order": 0},
         |    {"name": "detection-source", "value": "EDR", "order": 1},
         |    {"name": "detection-source", "value": "SIEM", "order": 2}
         |  ]
         |}
         |```
         |
         |You can identify a custom field by its `_id`.
         |
         |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve custom fields with filtering, sorting, or pagination.
         |
         |A query is an array of chained steps:
         |
         |1. Start with a primary operation to define the initial custom field set (required).
         |2. Chain related object operations to navigate to related entities (optional).
         |3. Apply filter and sort steps to narrow or order the results (optional).
         |4. End with a page step to paginate and request computed extra fields (optional).
         |
         |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
         |
         |### Example
         |
         |Retrieve the first five custom fields in the `Classification`
         |group, sorted by name, and include whether each field is
         |deletable and the total count:
         |
         |```json
         |{
         |  "query": [
         |    {"_name": "listCustomField"},
         |    {
         |      "_name": "filter",
         |      "_eq": {"_field": "group", "_value": "Classification"}
         |    },
         |    {
         |      "_name": "sort",
         |      "_fields": [{"name": "asc"}]
         |    },
         |    {
         |      "_name": "page",
         |      "from": 0,
         |      "to": 5,
         |      "extraData": ["deletable", "total"]
         |    }
         |  ],
         |  "excludeFields": ["options"]
         |}
         |```
         |
         |### Primary operations
         |
         || <nobr>Operation </nobr>| Description |
         ||---|---|
         || <nobr>`listCustomField` </nobr>| Lists all custom fields |
         || <nobr>`getCustomField` </nobr>| Gets a custom field by ID or name |
         |
         |### Extra data
         |
         || <nobr>extraData value </nobr>| Description |
         ||---|---|
         || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
         || <nobr>`deletable` </nobr>| Whether the custom field can be deleted |
         |""".stripMargin)
  )

  /**
   * Description for the tag named by ObservableTypeEndpoints.tag, in the Entities group. It lists
   * listObservableType and getObservableType and only the total extra data. Unlike most tables in
   * this object, the header rows here leave the first column without nobr markup, and only the
   * data rows wrap their cells in it.
   */
  private val observableTypeTag: Tag = Tag(
    ObservableTypeEndpoints.tag,
    Some("""Observable types define the category of an observable in TheHive.
        |TheHive includes a predefined set of types that you can extend with custom ones.
        |
        |You can identify an observable type by its `_id` or by its `name`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve observable types with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial observable type set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |List all non-attachment observable types, sorted by name,
        |and include the total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listObservableType"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "isAttachment", "_value": false}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"name": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total"]
        |    }
        |  ]
        |}
        |```
        |
        |### Primary operations
        |
        || Operation | Description |
        ||---|---|
        || <nobr>`listObservableType`</nobr> | Lists all observable types |
        || <nobr>`getObservableType`</nobr> | Gets an observable type by ID or name |
        |
        |### Extra data
        |
        || extraData value | Description |
        ||---|---|
        || <nobr>`total`</nobr> | Total number of matching results across all pages, returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by UserEndpoints.tag, grouped under User Management. It opens
   * directly with how users are identified, by _id or login. The sample query uses two consecutive
   * filter steps, one for the profile and one for locked, instead of a single _and. Its tables add
   * currentUser and listVisibleUsers as primary operations, and lockout and organisations as extra
   * data.
   */
  private val userTag: Tag = Tag(
    UserEndpoints.tag,
    Some("""You can identify a user by their `_id` or `login`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve users with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial user set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 non-locked analysts, sorted by name,
        |and include their organizations and the total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listUser"},
        |    {"_name": "filter", "_eq": {"_field": "profile", "_value": "analyst"}},
        |    {"_name": "filter", "_eq": {"_field": "locked", "_value": false}},
        |    {"_name": "sort", "_fields": [{"name": "asc"}]},
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["organisations", "total"]
        |    }
        |  ],
        |  "excludeFields": ["avatar"]
        |}
        |```
        |
        |### Primary operations
        |
        || Operation | Description |
        ||---|---|
        || <nobr>`listUser`</nobr> | Lists all users visible to the current user |
        || <nobr>`getUser`</nobr> | Gets a single user by ID or login |
        || <nobr>`currentUser`</nobr> | Returns the currently authenticated user |
        || <nobr>`listVisibleUsers`</nobr> | Lists users from all organizations visible to the current user |
        |
        |### Related object operations
        |
        || Operation | Returns |
        ||---|---|
        || <nobr>`tasks`</nobr> | Tasks assigned to the user |
        || <nobr>`cases`</nobr> | Cases assigned to the user |
        || <nobr>`alerts`</nobr> | Alerts assigned to the user |
        |
        |### Extra data
        |
        || extraData value | Description |
        ||---|---|
        || <nobr>`lockout`</nobr> | Information about authentication lockout for the user |
        || <nobr>`organisations`</nobr> | Organizations the user belongs to |
        || <nobr>`total`</nobr> | Returns the total number of matching users in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by TagEndpoints.tag, in the Entities group. It separates
   * organisation-specific custom tags from taxonomy tags and sends readers to the taxonomy section
   * through an anchor written into the text. freetags appears both as a primary operation and as a
   * related step. tagAutoComplete and countFreetags are marked as not accepting the usual sort,
   * filter and page steps.
   */
  private val tagTag: Tag = Tag(
    TagEndpoints.tag,
    Some("""Tags are labels assigned to cases, alerts, and observables
        |in TheHive. Tags are created in two ways: as custom free-form
        |tags entered directly by users, or as taxonomy tags imported
        |from a taxonomy. Custom tags are specific to a single
        |organization and can't be shared between organizations or
        |TheHive instances.
        |
        |You can identify a tag by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve tags with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial tag set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |The query operations below cover custom tags only. To query
        |taxonomy tags, see the [**Taxonomy**](https://docs.vendor.example/thehive/api-docs/#tag/Taxonomy) section.
        |
        |### Example
        |
        |Retrieve the custom tags labeled `file-encryption` or `ransomware`,
        |sorted alphabetically, and include their usage statistics and
        |total count:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listTag"},
        |    {"_name": "freetags"},
        |    {
        |      "_name": "filter",
        |      "_or": [
        |        {"_eq": {"_field": "predicate", "_value": "file-encryption"}},
        |        {"_eq": {"_field": "predicate", "_value": "ransomware"}}
        |      ]
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"predicate": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["usage", "total"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listTag` </nobr>| Lists all custom tags of the current organization (excludes taxonomy-imported tags) |
        || <nobr>`getTag` </nobr>| Gets a single tag by ID |
        || <nobr>`freetags` </nobr>| Alias for `listTag` |
        || <nobr>`tagAutoComplete` </nobr>| Autocompletes tag suggestions. Takes a `TagHint` parameter (`namespace`, `predicate`, `value`, `freeTag`, `limit`). Doesn't support sort, filter, pagination, or extraData |
        || <nobr>`countFreetags` </nobr>| Counts custom tags of the current organization. Returns a value directly. Doesn't support sort, filter, pagination, extraData, or output |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`freetags` </nobr>| Restricts the result set to custom tags of the current organization |
        || <nobr>`text` </nobr>| Display name of each tag. Doesn't support sort, filter, pagination, or extraData |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`usage` </nobr>| Usage statistics for the tag |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by AuthenticationEndpoints.tag. That tag appears in no tagGroups
   * entry, so its operations fall under Other. The short paragraph covers login and logout, TOTP
   * setup and removal, and the password policy, which correspond to the AuthenticationEndpoints
   * members listed in documentedEndpoints.
   */
  private val authenticationTag: Tag = Tag(
    AuthenticationEndpoints.tag,
    Some("""These endpoints handle authentication for TheHive: signing in
        |and out, activating or deactivating multifactor authentication
        |with a time-based one-time password app, and retrieving the
        |password policy enforced by the local authentication provider.
        |""".stripMargin)
  )

  /**
   * Description for the tag named by PageEndpoints.tag, in the Entities group. It distinguishes
   * knowledge-base pages from case pages. It lists listPage, listOrganisationPage and getPage, and
   * describes the related headerPage step as experimental and taking from and to parameters. The
   * sample query excludes the content field to keep results small.
   */
  private val pageTag: Tag = Tag(
    PageEndpoints.tag,
    Some("""Pages are structured Markdown documents for documentation within TheHive.
        |Two types exist:
        |
        |- Knowledge Base pages: organization-wide, intended for long-term
        |  reference such as lessons learned and reports.
        |- Case pages: attached to a specific case, intended for temporary
        |  documentation during investigations.
        |
        |You can identify a page by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve pages with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial page set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 Knowledge Base pages in the `Investigation` category,
        |sorted by title, and include the total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listOrganisationPage"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "category", "_value": "Investigation"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"title": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": ["content"]
        |}
        |```
        |
        |### Primary operations
        |
        || Operation | Description |
        ||---|---|
        || <nobr>`listPage` </nobr>| Lists all pages accessible to the current user, including Knowledge Base pages and case pages |
        || <nobr>`listOrganisationPage` </nobr>| Lists Knowledge Base pages of the current organization |
        || <nobr>`getPage` </nobr>| Returns a page by ID |
        |
        |### Related object operations
        |
        || Operation | Returns |
        ||---|---|
        || <nobr>`pages` </nobr>| Case pages attached to a case |
        || <nobr>`headerPage` </nobr>| Page headers (without content) for the current page set. Experimental — breaking changes may occur in future releases. Takes `from` and `to` pagination parameters |
        |
        |### Extra data
        |
        || extraData value | Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by PageTemplateEndpoints.tag, in the Entities group. It lists
   * listPageTemplate and getPageTemplate, the caseTemplates and headerPage related steps, and
   * caseTemplateCount as extra data. documentedEndpoints links templates to case templates through
   * CaseTemplateEndpoints.linkPageTemplates.
   */
  private val pageTemplateTag: Tag = Tag(
    PageTemplateEndpoints.tag,
    Some("""Case pages are investigation-scoped documents for sharing notes, reports, and other
        |content within a case. Case page templates predefine a title, category, and Markdown
        |content to reuse when adding those pages. Once created, a template is available
        |to all users in the organization.
        |
        |You can identify a page template by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve page templates with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial page template set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first five page templates in the *Investigation* category,
        |sorted by title, and include the case template count and total result count:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listPageTemplate"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "category", "_value": "Investigation"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"title": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["caseTemplateCount", "total"]
        |    }
        |  ],
        |  "excludeFields": ["content"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listPageTemplate` </nobr>| Lists all page templates visible to the current user in the organization |
        || <nobr>`getPageTemplate` </nobr>| Gets a single page template by ID |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`caseTemplates` </nobr>| Case templates that include the page template |
        || <nobr>`headerPage` *(experimental)* </nobr>| Page template header info, without the content field. Accepts `from`, `to`, and `extraData` pagination parameters |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`caseTemplateCount` </nobr>| Number of case templates that include this page template |
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by TaxonomyEndpoints.tag, in the Entities group. It explains
   * that bundled taxonomies start deactivated and that custom ones are imported as ZIP archives.
   * This corresponds to importZip, activateTaxonomy and deactivateTaxonomy in documentedEndpoints.
   * The tables list listTaxonomy, getTaxonomy, the tags step and enabled as extra data, and the
   * text cross-links to the tag section by anchor.
   */
  private val taxonomyTag: Tag = Tag(
    TaxonomyEndpoints.tag,
    Some("""Taxonomies are catalogs of structured tags used to label cases,
        |alerts, and observables in TheHive. Each taxonomy groups tags
        |into namespaced predicates and values following the
        |[MISP taxonomy format](https://www.misp-standard.org/rfc/misp-standard-taxonomy-format.html). Taxonomy tags are shared across
        |organizations and follow a predefined schema—they're distinct
        |from custom free-form tags, which are created by users
        |and are specific to a single organization.
        |
        |TheHive ships with a set of MISP taxonomies that aren't
        |activated by default. Activate each one to make its tags
        |available. You can also import custom
        |taxonomies as ZIP archives containing a `machinetag.json` file.
        |
        |You can identify a taxonomy by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve taxonomies with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial taxonomy set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |The query operations below cover taxonomies only. To query
        |custom tags, see the [**Tag**](https://docs.vendor.example/thehive/api-docs/#tag/Tag) section.
        |
        |### Example
        |
        |Retrieve the first five taxonomies whose namespace starts with `tlp`,
        |sorted alphabetically, and include whether each is enabled and the
        |total count:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listTaxonomy"},
        |    {
        |      "_name": "filter",
        |      "_like": {"_field": "namespace", "_value": "tlp"}
        |    },
        |    {"_name": "tags"},
        |    {
        |      "_name": "sort",
        |      "_fields": [{"namespace": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["enabled", "total"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listTaxonomy` </nobr>| Lists all taxonomies accessible to the current user |
        || <nobr>`getTaxonomy` </nobr>| Gets a single taxonomy by ID or namespace |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`tags` </nobr>| Tags belonging to the taxonomy |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`enabled` </nobr>| Whether the taxonomy is activated |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by CaseTemplateEndpoints.tag, in the Entities group. It lists
   * the defaults a template carries, the primary operations listCaseTemplate and getCaseTemplate,
   * the tasks and pageTemplates related steps, and pageTemplateHeaders as extra data. The sample
   * query uses _like with a trailing asterisk on the name field.
   */
  private val caseTemplateTag: Tag = Tag(
    CaseTemplateEndpoints.tag,
    Some("""Case templates pre-fill fields when creating cases or applying templates to existing cases.
        |Each template defines default values for severity, TLP, PAP, tags, tasks,
        |custom fields, and pages.
        |
        |You can identify a case template by its `_id` or by its `name`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve case templates with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial case template set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 case templates whose name starts with "Ransomware",
        |sorted by name, and include linked page template headers:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCaseTemplate"},
        |    {
        |      "_name": "filter",
        |      "_like": {"_field": "name", "_value": "Ransomware*"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"name": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["pageTemplateHeaders", "total"]
        |    }
        |  ],
        |  "excludeFields": ["description"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listCaseTemplate` </nobr>| Lists all case templates |
        || <nobr>`getCaseTemplate` </nobr>| Gets a single case template by ID or name |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`tasks` </nobr>| Task templates of the case template |
        || <nobr>`pageTemplates` </nobr>| Page templates of the case template |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`pageTemplateHeaders` </nobr>| Headers of the page templates linked to the case template |
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by CaseReportTemplateEndpoints.tag, in the Entities group. Its
   * only related step, attachments, covers files used by Image widgets. The matching upload,
   * download and delete endpoints appear in documentedEndpoints as the AttachmentEndpoints members
   * with InCaseReportTemplate in their names. The sample query uses _startsWith on the title field
   * and excludes the definition field.
   */
  private val caseReportTemplateTag: Tag = Tag(
    CaseReportTemplateEndpoints.tag,
    Some("""Case report templates define the layout used to generate reports from case descriptions.
        |Each template specifies a set of widgets (like tables, lists, timelines, or text blocks),
        |an optional header and footer, date formats, and language settings.
        |
        |You can identify a case report template by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve case report templates with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial case report template set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first five case report templates whose title starts with "Ransomware",
        |sorted by title, and include the total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listCaseReportTemplate"},
        |    {
        |      "_name": "filter",
        |      "_startsWith": {"_field": "title", "_value": "Ransomware"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"title": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": ["definition"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listCaseReportTemplate` </nobr>| Lists all case report templates |
        || <nobr>`getCaseReportTemplate` </nobr>| Gets a single case report template by ID |
        |
        |### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`attachments` </nobr>| Files uploaded to the template for use in `Image` widgets |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by CaseReportEndpoints.tag, grouped under Case Management. Its
   * sample query reaches reports from a case through the caseReports step, filters on contentType
   * and passes an empty excludeFields array. The tables hold only listCaseReport, getCaseReport
   * and the total extra data.
   */
  private val caseReportTag: Tag = Tag(
    CaseReportEndpoints.tag,
    Some("""A case report is a generated document that summarizes key data from a case.
        |Reports can be generated from a case report template or uploaded manually,
        |and are available in the **Attachments** tab of the case once saved.
        |
        |You can identify a case report by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve case reports with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial case report set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the five most recent HTML reports for case `~1234`, sorted by
        |creation date newest first, and include the total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getCase", "idOrName": "~1234"},
        |    {"_name": "caseReports"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "contentType", "_value": "text/html"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"_createdAt": "desc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": []
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listCaseReport` </nobr>| Lists all case reports accessible to the current user |
        || <nobr>`getCaseReport` </nobr>| Gets a single case report by ID |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by ProfileEndpoints.tag, grouped under User Management. It names
   * the predefined profiles and which license plans offer them or allow custom ones. It lists
   * listProfile and getProfile, and uses _ne in its sample query to leave out one profile by name.
   */
  private val profileTag: Tag = Tag(
    ProfileEndpoints.tag,
    Some("""A profile defines the permissions available to a user within an
        |organization in TheHive. Profiles are assigned per user-organization
        |pair. TheHive provides six predefined profiles: Admin, Org-Admin, Analyst,
        |and Read-Only on all plans, and External-Reader and External-Actor on
        |Platinum and One licenses. You can create custom profiles on Gold,
        |Platinum, and One licenses.
        |
        |You can identify a profile by its `_id` or name.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve profiles with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial profile set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 profiles sorted by name, excluding the Admin
        |profile, and include the total count in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listProfile"},
        |    {
        |      "_name": "filter",
        |      "_ne": {"_field": "name", "_value": "Admin"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"name": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": ["permissions"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listProfile` </nobr>| Lists all profiles |
        || <nobr>`getProfile` </nobr>| Gets a single profile by ID or name |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by AuditEndpoints.tag. That tag appears in no tagGroups entry,
   * so its operations are grouped under Other. Its primary operations differ from the usual
   * list-and-get pair: getAudit plus listAuditFromObject, which takes the target object's id as an
   * argument inside the query step.
   */
  private val auditTag: Tag = Tag(
    AuditEndpoints.tag,
    Some("""An audit log entry records a single create, update, delete, merge, or
        |function invocation performed in TheHive, capturing the action, the
        |user who performed it, and the affected objects. TheHive displays
        |them in the case and alert **History** tabs, and shows the most
        |recent key events in the Live Feed.
        |
        |You can identify an audit log entry by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve audit log entries with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial audit log entry set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the 10 most recent `update` actions on case `~327925760`,
        |sorted by creation date newest first, and include the total count
        |in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listAuditFromObject", "id": "~327925760"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "action", "_value": "update"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"_createdAt": "desc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": ["details"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`getAudit` </nobr>| Gets a single audit log entry by ID |
        || <nobr>`listAuditFromObject` </nobr>| Lists audit log entries for a specific object, identified by its ID |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by DashboardEndpoints.tag. That tag is named in no tagGroups
   * entry, so it lands in Other. Its text and tables follow the common entity pattern with
   * listDashboard and getDashboard. The sample query filters on the status field and excludes the
   * definition field, which holds the widget payload.
   */
  private val dashboardTag: Tag = Tag(
    DashboardEndpoints.tag,
    Some("""A dashboard compiles and visualizes data to give you key insights at a glance. Dashboards
        |are scoped to an organization, and can be private or shared
        |with the entire organization.
        |
        |You can identify a dashboard by its `_id`.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve dashboards with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial dashboard set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve up to ten shared dashboards, sorted by title in
        |ascending order, include the total count in the response, and
        |exclude the widget definition payload:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listDashboard"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "status", "_value": "Shared"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"title": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": ["definition"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listDashboard` </nobr>| Lists all dashboards accessible to the current user |
        || <nobr>`getDashboard` </nobr>| Gets a single dashboard by ID |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by PermissionEndpoint.tag, grouped under User Management. It is
   * an s-interpolated string built at initialization from three collections in Permissions, each
   * turned into Markdown bullets of its names. Example: names a and b give "- `a`\n- `b`", and an
   * empty collection leaves an empty line under its heading. The bullet lines have no margin pipe,
   * so stripMargin leaves them unchanged. Any literal dollar sign added to the text must be
   * doubled.
   */
  private val permissionTag: Tag = Tag(
    PermissionEndpoint.tag,
    Some(s"""Permissions are the building blocks of profiles in TheHive. Each
         |permission grants access to specific actions on a given entity. For
         |example, `manageCase/create` lets a user create cases.
         |
         |### Case management
         |
         |${Permissions.manageCase.map(_.name).map(name => s"- `$name`").mkString("\n")}
         |
         |### Alert management
         |
         |${Permissions.manageAlert.map(_.name).map(name => s"- `$name`").mkString("\n")}
         |
         |### Other permissions
         |
         |${Permissions.permissions.map(_.name).map(name => s"- `$name`").mkString("\n")}
         |
         |### Primary operations
         |
         || <nobr>Operation </nobr>| Description |
         ||---|---|
         || <nobr>`list` </nobr>| Lists all permissions |
         |""".stripMargin)
  )

  /**
   * Description for the tag named by CortexEndpoints.tag, in the Connectors group. It separates
   * analyzers and responders, which are queried live through dedicated endpoints, from jobs,
   * actions and analyzer templates, which can be queried. It then gives a separate operation and
   * extraData table for each of those three query families, with headings one level lower than the
   * other tags use.
   */
  private val cortexTag: Tag = Tag(
    CortexEndpoints.tag,
    Some("""A Cortex analyzer enriches an observable with contextual intelligence
        |and produces a report. A Cortex responder triggers an automated action
        |on a case, an alert, or a related entity, such as blocking an
        |indicator on a firewall or proxy,
        |or sending an email notification.
        |
        |Cortex servers are connected
        |to TheHive and managed by administrators. Multiple Cortex
        |servers can be connected at once, and analyzer and responder
        |operations are aggregated across every Cortex server
        |available to your organization.
        |
        |Analyzers and responders themselves aren't TheHive entities:
        |they're queried live from the connected Cortex servers. Use
        |the dedicated analyzer and responder endpoints to list them,
        |such as `GET /api/v1/connector/cortex/analyzer` and
        |`GET /api/v1/connector/cortex/responders/{entityType}`, or
        |refer to the [Cortex API](https://docs.vendor.example/cortex/api/api-guide/).
        |
        |However, running an analyzer creates a job, and running a
        |responder creates an action. Both are TheHive entities that
        |keep a record of the execution, its status, and its report,
        |and both can be retrieved with [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API).
        |
        |Analyzer templates control how a job's report is rendered once
        |the analyzer completes. They're also retrievable with
        |[`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API).
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial job, action, or analyzer template set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the jobs run on observable `~1234`, sorted by creation
        |date newest first, and include the total count and rendered
        |report in the response:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "getObservable", "idOrName": "~1234"},
        |    {"_name": "jobs"},
        |    {
        |      "_name": "sort",
        |      "_fields": [{"_createdAt": "desc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 5,
        |      "extraData": ["total", "report"]
        |    }
        |  ],
        |  "excludeFields": []
        |}
        |```
        |
        |### Analyzer jobs
        |
        |#### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listJob` </nobr>| Lists all jobs accessible to the current user |
        || <nobr>`getJob` </nobr>| Gets a single job by ID |
        |
        |#### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`jobs` </nobr>| From an observable, the jobs run on it |
        || <nobr>`observable` </nobr>| From a job, the analyzed observable |
        || <nobr>`reportObservables` </nobr>| From a job, the observables extracted from its report |
        |
        |#### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        || <nobr>`links` </nobr>| The analyzed observable, with its parent case or alert |
        || <nobr>`report` </nobr>| The job's rendered report |
        |
        |### Responder actions
        |
        |#### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listAction` </nobr>| Lists all actions accessible to the current user |
        || <nobr>`getAction` </nobr>| Gets a single action by ID |
        |
        |#### Related object operations
        |
        || <nobr>Operation </nobr>| Returns |
        ||---|---|
        || <nobr>`actions` </nobr>| Chained after a case, an observable, a task, a task log, or an alert query, the actions run on it |
        |
        |#### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |
        |### Analyzer templates
        |
        |#### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listAnalyzerTemplate` </nobr>| Lists all analyzer templates |
        || <nobr>`getReportTemplate` </nobr>| Gets a single analyzer template by ID |
        |
        |#### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by LicenseEndpoints.tag, in the Admin group. Besides plan and
   * quota text, it describes activation in steps that name getChallenge and add-and-activate
   * requests, which correspond to members of LicenseEndpoints listed in documentedEndpoints. Its
   * permission note names current as the only endpoint without the managePlatform requirement.
   * That statement is text only and is not checked here.
   */
  private val licenseTag: Tag = Tag(
    LicenseEndpoints.tag,
    Some("""A license controls the features and quotas available on a TheHive instance.
        |
        |TheHive offers four license plans:
        |
        || Plan | Description |
        ||---|---|
        || `Community` | Essential features to get started with TheHive or for users with basic needs. |
        || `Gold` | Designed for internal response teams requiring enhanced case management lifecycles and organizational integrations. |
        || `Platinum` | Ideal for large teams needing extensive server connections, clustering, and dedicated continuous support for mission-critical, large-scale incident response. |
        || `One` | Includes all Platinum features plus workflow automation with TheHive Flow. |
        |
        |### Quotas
        |
        |Each license defines limits for users, organizations, cluster nodes,
        |case templates, and dashboards.
        |
        |Not all user accounts count toward the user limit:
        |
        |**Count toward the user limit:**
        |- Unlocked Normal user accounts with at least one licensed permission
        |
        |**Don't count toward the user limit:**
        |- Normal user accounts with no licensed permissions, for example users
        |  with a Read-Only or Admin-only profile
        |- Service user accounts
        |
        |**Consume license seats but are unlimited:**
        |- External user accounts, intended for users who access
        |  [TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/)
        |
        |See [About Licenses](https://docs.vendor.example/thehive/installation/licenses/about-licenses/)
        |for more information.
        |
        |### Activation
        |
        |ExampleVendor issues licenses tied to a specific instance. Activate a license
        |using the following steps:
        |
        |1. Call `GET /api/v1/license/challenge` to obtain a challenge token for your instance.
        |2. Send the challenge token to the [ExampleVendor license portal](https://docs.vendor.example/thehive/installation/licenses/license/#step-2-generate-your-license-key)
        |   to receive a license key.
        |3. Call `POST /api/v1/license` to add and activate the license key.
        |
        |For Community licenses, first request one at
        |[Request a Community License](https://docs.vendor.example/thehive/installation/licenses/request-a-community-license/)
        |before following these steps.
        |
        |All endpoints except `GET /api/v1/license/current` require the
        |`managePlatform` permission. Call them with the `X-Organisation: admin`
        |header to target the `admin` organization.
        |""".stripMargin)
  )

  /**
   * Description for the tag named by AlertFeederEndpoints.tag, in the Connectors group. It
   * summarizes scheduled fetching, the feeder function type, the five authentication choices and
   * the license requirement. It has no query section, and the feeder endpoints in
   * documentedEndpoints are get, create, run, update, delete and test.
   */
  private val alertFeederTag: Tag = Tag(
    AlertFeederEndpoints.tag,
    Some("""An alert feeder retrieves data from an external system on a schedule and converts
        |it into alerts using a JavaScript function. Each feeder sends periodic HTTP requests
        |to an external API and transforms the response with a feeder function of type
        |`feeder:alert`. A feeder can also generate cases and tasks as part of that
        |transformation.
        |
        |Feeders support five authentication methods: none, HTTP Basic, API key, bearer
        |token, and OAuth 2.0.
        |
        |Required license: Platinum or One
        |""".stripMargin)
  )

  /**
   * Description for the tag named by FunctionEndpoints.tag, in the Connectors group. It follows
   * the common entity pattern with listFunction and getFunction. The sample query filters on the
   * mode field and excludes the definition field, which holds the script body.
   */
  private val functionTag: Tag = Tag(
    FunctionEndpoints.tag,
    Some("""A function is a user-defined JavaScript script that processes data and calls TheHive API.
        |Functions let you automate custom workflows: creating alerts from external sources,
        |enriching cases, and running actions on cases or alerts without modifying the application code.
        |
        |You can identify a function by its `_id` or its `name`.
        |
        |See [About Functions](https://docs.vendor.example/thehive/user-guides/organization/configure-organization/manage-functions/about-functions/) for the available function types, execution modes, and trigger sources.
        |
        |Use [`POST /api/v1/query`](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export/operation/Query%20API) to retrieve functions with filtering, sorting, or pagination.
        |
        |A query is an array of chained steps:
        |
        |1. Start with a primary operation to define the initial function set (required).
        |2. Chain related object operations to navigate to related entities (optional).
        |3. Apply filter and sort steps to narrow or order the results (optional).
        |4. End with a page step to paginate and request computed extra fields (optional).
        |
        |See the [**Query and Export**](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export) section for the full query syntax.
        |
        |### Example
        |
        |Retrieve the first 10 enabled functions sorted by name, and include the total count:
        |
        |```json
        |{
        |  "query": [
        |    {"_name": "listFunction"},
        |    {
        |      "_name": "filter",
        |      "_eq": {"_field": "mode", "_value": "Enabled"}
        |    },
        |    {
        |      "_name": "sort",
        |      "_fields": [{"name": "asc"}]
        |    },
        |    {
        |      "_name": "page",
        |      "from": 0,
        |      "to": 10,
        |      "extraData": ["total"]
        |    }
        |  ],
        |  "excludeFields": ["definition"]
        |}
        |```
        |
        |### Primary operations
        |
        || <nobr>Operation </nobr>| Description |
        ||---|---|
        || <nobr>`listFunction` </nobr>| Lists all functions accessible to the current user |
        || <nobr>`getFunction` </nobr>| Gets a single function by ID or name |
        |
        |### Extra data
        |
        || <nobr>extraData value </nobr>| Description |
        ||---|---|
        || <nobr>`total` </nobr>| Total number of matching results across all pages. Returned in the `X-Total` response header |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by AdminEndpoints.tag, in the Admin group. The short text covers
   * changing logger levels at runtime and states the managePlatform and admin organisation
   * requirements. It has no query section because admin operations aren't query entities.
   */
  private val adminTag: Tag = Tag(
    AdminEndpoints.tag,
    Some("""Platform-level administration endpoint for TheHive. It lets you change the
        |log level of any logger at runtime, without restarting TheHive.
        |
        |It requires the `managePlatform` permission. Call it with the
        |`X-Organisation: admin` header to target the `admin` organization.
        |""".stripMargin)
  )

  /**
   * Description for the tag named by ConfigEndpoints.tag, in the Admin group. It describes the
   * per-user key and JSON value store and names the keys the interface itself reads. Unlike the
   * other texts, the closing quotes follow the last sentence directly, so the description has no
   * trailing newline.
   */
  private val configTag: Tag = Tag(
    ConfigEndpoints.tag,
    Some("""Your personal configuration items, stored as arbitrary JSON
        |values under a key you choose.
        |
        |TheHive uses this store for settings such as `dashboards`,
        |`list-views-cases`, `list-views-tasks`, `list-views-alerts`,
        |`notification.items`, `organisation`, and `profile`. Each item
        |falls back to TheHive default value until you set an
        |override.
        |
        |Use `GET /api/v1/config/user` to list your current
        |configuration items and their keys.""".stripMargin)
  )

  /**
   * Description for the tag named by BrandingEndpoints.tag, in the Admin group. It lists what can
   * be customized and points to the branding guide. Its endpoints in documentedEndpoints cover
   * set, get, and reading and deleting the branding attachment.
   */
  private val brandingTag: Tag = Tag(
    BrandingEndpoints.tag,
    Some("""Branding lets you personalize TheHive with your own login page
        |logo, navigation bar logo, favicon, and browser tab title.
        |
        |See [Customize TheHive Branding](https://docs.vendor.example/thehive/administration/customize-thehive-branding/)
        |for more information.
        |""".stripMargin)
  )

  /**
   * Description for the tag named by EmailIntakeEndpoints.tag, in the Connectors group. The text
   * starts and ends with a newline, so stripMargin leaves a blank first and last line. It covers
   * polling, archiving and organisation scoping, the manageConfig permission, supported mailbox
   * providers, and which license plans the OAuth providers need.
   */
  private val emailIntakeTag: Tag = Tag(
    EmailIntakeEndpoints.tag,
    Some("""
        |The email intake connector connects TheHive to one or more mailboxes and
        |automatically converts incoming emails into alerts.
        |
        |TheHive polls connected mailboxes at a configurable interval and creates one alert
        |per email. Processed emails can optionally be moved to an archive folder or marked
        |as read. Each mailbox can be scoped to one or more organizations.
        |
        |All endpoints in this connector require the `manageConfig` permission.
        |Call them with the `X-Organisation: admin` header to target the
        |`admin` organization.
        |
        |Supported providers:
        |
        |- IMAP: any IMAP server with password authentication
        |- Microsoft 365: Microsoft 365 mailboxes via OAuth 2.0
        |- Microsoft Graph API: Microsoft 365 mailboxes using OAuth 2.0 and the Microsoft Graph REST API
        |- Google Workspace: Gmail mailboxes via OAuth 2.0
        |
        |License requirements: Gold, Platinum, or One — Platinum or One required for OAuth 2.0 providers: Microsoft 365, Microsoft Graph API, and Google Workspace
        |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by MispEndpoints.tag, in the Connectors group. It explains
   * import and export in two bullets and refers to the unfollow alert endpoint for stopping
   * updates. The connector's own endpoints in documentedEndpoints are getStatus, sync, exportCase
   * and importCase.
   */
  private val mispTag: Tag = Tag(
    MispEndpoints.tag,
    Some("""[MISP](https://www.misp-project.org/) (Malware Information Sharing Platform) is an
        |open-source threat intelligence platform for sharing indicators of compromise (IOCs),
        |tactics, techniques, and procedures (TTPs) across organizations.
        |
        |TheHive integrates with MISP in two directions:
        |
        |- Import: MISP events are automatically fetched from configured MISP servers and
        |  converted into alerts in TheHive. Existing alerts are updated when the
        |  corresponding MISP event is republished with changes. Use
        |  `POST /api/v1/alert/{alertId}/unfollow` to stop receiving updates for a
        |  specific alert. You can also manually import a MISP event JSON file as a case.
        |- Export: Cases with observables marked as IOCs can be exported to MISP as events
        |  for community sharing. Once exported, TheHive automatically synchronizes subsequent
        |  IOC updates to the MISP event.
        |
        |To set up a MISP server connection, see
        |[Connect a MISP Server](https://docs.vendor.example/thehive/administration/misp-integration/connect-a-misp-server/).
        |Connecting multiple MISP servers requires a paid license.
        |
        |""".stripMargin)
  )

  /**
   * Description for the tag named by StatusEndpoints.tag, which is last in document's tag list and
   * named in no tagGroups entry, so it falls under Other. It distinguishes what the public and
   * authenticated status endpoints return. Those correspond to StatusEndpoints.public_ and
   * authenticatedStatus in documentedEndpoints.
   */
  private val statusTag: Tag = Tag(
    StatusEndpoints.tag,
    Some("""Status endpoints return operational information about your
        |TheHive instance: the platform version, license status, the
        |status of each connector, enabled feature flags, and, for the
        |authenticated endpoint, the Pekko cluster state and the
        |database schema version of each module.
        |""".stripMargin)
  )

  /**
   * Every tapir endpoint that should appear in the generated documentation. Each is typed with
   * wildcards over tapir's five type parameters: security input, input, error output, output and
   * capabilities. That lets endpoints of unrelated shapes share one List. Entries are grouped by
   * their owning endpoint object. The list endpoint of ListViewEndpoints is built here from its
   * endpoint builder, with the filter-syntax description passed as an argument, rather than
   * referenced as a value prepared elsewhere. publicDocumentedEndpoints filters this list.
   */
  val documentedEndpoints: List[Endpoint[_, _, _, _, _]] = List(
    QueryEndpoints.query,
    ExportEndpoints.export,
    ExportEndpoints.getExportFields,
    CaseEndpoints.create,
    CaseEndpoints.get,
    CaseEndpoints.update,
    CaseEndpoints.bulkUpdate,
    CaseEndpoints.merge,
    CaseEndpoints.unlinkAlert,
    CaseEndpoints.mergeSimilarObservables,
    CaseEndpoints.similarCases,
    CaseEndpoints.deleteCustomField,
    CaseEndpoints.delete,
    CaseEndpoints.importFromFile,
    CaseEndpoints.export,
    CaseEndpoints.bulkApplyCaseTemplate,
    CaseEndpoints.changeCaseOwnership,
    CaseEndpoints.manageCaseAccess,
    CaseEndpoints.bulkManageCaseAccess,
    CaseEndpoints.similarObservablesBetweenCaseAndAnotherCaseOrAlert,
    CaseEndpoints.listOrganisationsUsers,
    CaseEndpoints.addCaseLink,
    CaseEndpoints.addExternalLink,
    CaseEndpoints.removeCaseLink,
    CaseEndpoints.removeExternalLink,
    CaseEndpoints.getAllLinkTypes,
    AlertEndpoints.create,
    AlertEndpoints.get,
    AlertEndpoints.update,
    AlertEndpoints.bulkUpdate,
    AlertEndpoints.createCase,
    AlertEndpoints.followAlert,
    AlertEndpoints.unfollowAlert,
    AlertEndpoints.mergeWithCase,
    AlertEndpoints.importInCase,
    AlertEndpoints.bulkMergeWithCase,
    AlertEndpoints.delete,
    AlertEndpoints.bulkDelete,
    AlertEndpoints.similarObservablesBetweenAlertAndAnotherAlertOrCase,
    AlertEndpoints.fixCaseLink,
    ObservableEndpoints.createInCase,
    ObservableEndpoints.createInAlert,
    ObservableEndpoints.get,
    ObservableEndpoints.update,
    ObservableEndpoints.bulkUpdate,
    ObservableEndpoints.delete,
    ObservableEndpoints.updateAllTypes,
    TaskEndpoints.createInCase,
    TaskEndpoints.get,
    TaskEndpoints.update,
    TaskEndpoints.bulkUpdate,
    TaskEndpoints.isActionRequired,
    TaskEndpoints.setActionRequired,
    TaskEndpoints.setActionDone,
    TaskEndpoints.delete,
    LogEndpoints.create,
    LogEndpoints.update,
    LogEndpoints.delete,
    LogEndpoints.addAttachments,
    LogEndpoints.deleteAttachment,
    PageEndpoints.createInOrg,
    PageEndpoints.updateInOrg,
    PageEndpoints.deleteInOrg,
    PageEndpoints.createInCase,
    PageEndpoints.updateInCase,
    PageEndpoints.deleteInCase,
    CommentEndpoints.createInCase,
    CommentEndpoints.createInAlert,
    CommentEndpoints.update,
    CommentEndpoints.delete,
    TimelineEndpoints.getForCase,
    CustomEventEndpoint.createInCase,
    CustomEventEndpoint.update,
    CustomEventEndpoint.delete,
    CaseTemplateEndpoints.create,
    CaseTemplateEndpoints.get,
    CaseTemplateEndpoints.update,
    CaseTemplateEndpoints.delete,
    CaseTemplateEndpoints.linkPageTemplates,
    PageTemplateEndpoints.create,
    PageTemplateEndpoints.update,
    PageTemplateEndpoints.delete,
    SlaRuleEndpoints.create,
    SlaRuleEndpoints.get,
    SlaRuleEndpoints.update,
    SlaRuleEndpoints.delete,
    SlaRuleEndpoints.describe,
    ProcedureEndpoints.createInCase,
    ProcedureEndpoints.bulkCreateInCase,
    ProcedureEndpoints.createInAlert,
    ProcedureEndpoints.bulkCreateInAlert,
    ProcedureEndpoints.update,
    ProcedureEndpoints.delete,
    ProcedureEndpoints.bulkDelete,
    DashboardEndpoints.create,
    DashboardEndpoints.get,
    DashboardEndpoints.update,
    DashboardEndpoints.delete,
    DashboardEndpoints.changeOwnership,
    AttachmentEndpoints.createInAlert,
    AttachmentEndpoints.getInAlert,
    AttachmentEndpoints.deleteInAlert,
    AttachmentEndpoints.downloadInAlert,
    AttachmentEndpoints.createInCase,
    AttachmentEndpoints.downloadInCase,
    AttachmentEndpoints.deleteInCase,
    AttachmentEndpoints.getInCase,
    AttachmentEndpoints.downloadInLog,
    AttachmentEndpoints.getInLog,
    AttachmentEndpoints.downloadInObservable,
    AttachmentEndpoints.getInObservable,
    AttachmentEndpoints.createInOrganisation,
    AttachmentEndpoints.deleteInOrganisation,
    AttachmentEndpoints.deleteInOrganisation,
    AttachmentEndpoints.getInOrganisation,
    AttachmentEndpoints.downloadInOrganisation,
    AttachmentEndpoints.updateInCase,
    AttachmentEndpoints.createTemporary,
    AuthenticationEndpoints.login,
    AuthenticationEndpoints.logoutGet,
    AuthenticationEndpoints.logoutPost,
    AuthenticationEndpoints.getTotpSecret,
    AuthenticationEndpoints.setTotpSecret,
    AuthenticationEndpoints.unsetTotpSecret,
    AuthenticationEndpoints.unsetTotpSecretForUser,
    AuthenticationEndpoints.getPasswordPolicy,
    UserEndpoints.current,
    UserEndpoints.create,
    UserEndpoints.get,
    UserEndpoints.lock,
    UserEndpoints.delete,
    UserEndpoints.setOrganisations,
    UserEndpoints.update,
    UserEndpoints.setLogin,
    UserEndpoints.setPassword,
    UserEndpoints.changePassword,
    UserEndpoints.getKey,
    UserEndpoints.removeKey,
    UserEndpoints.renewKey,
    UserEndpoints.avatar,
    UserEndpoints.resetFailedAttempts,
    OrganisationEndpoints.create,
    OrganisationEndpoints.get,
    OrganisationEndpoints.update,
    OrganisationEndpoints.avatar,
    OrganisationEndpoints.link,
    OrganisationEndpoints.bulkLink,
    OrganisationEndpoints.unlink,
    OrganisationEndpoints.listLinks,
    OrganisationEndpoints.listSharingProfiles,
    CustomFieldEndpoints.create,
    CustomFieldEndpoints.list,
    CustomFieldEndpoints.update,
    CustomFieldEndpoints.delete,
    AlertStatusEndpoints.create,
    AlertStatusEndpoints.update,
    AlertStatusEndpoints.delete,
    CaseStatusEndpoints.create,
    CaseStatusEndpoints.update,
    CaseStatusEndpoints.delete,
    TaxonomyEndpoints.create,
    TaxonomyEndpoints.importZip,
    TaxonomyEndpoints.activateTaxonomy,
    TaxonomyEndpoints.deactivateTaxonomy,
    TaxonomyEndpoints.delete,
    TaxonomyEndpoints.get,
    TaxonomyEndpoints.updateTaxonomyTag,
    PermissionEndpoint.list,
    ListViewEndpoints.create,
    ListViewEndpoints.bulkCreate,
    ListViewEndpoints.get,
    ListViewEndpoints.update,
    ListViewEndpoints.delete,
    ListViewEndpoints
      .endpointBuilder
      .list(Some("""
              |List views request is a POST request that must contains a description of the public properties you want to filter on (name or entity)
              |
              |For example:
              |
              |if you want to list all the views for the Cases only, the body must match something like:
              |```json
              |{
              |    "filter": {
              |        "operatorOrField": "entity",
              |        "predicate": {
              |            "operator": "eq",
              |            "value": "Case"
              |        }
              |    }
              |}
              |```
              |
              |You can also filter views for multiple entities (let's say Cases, Filters and Dashboard):
              |```json
              |{
              |    "filter": {
              |        "operatorOrField": "entity",
              |        "predicate": {
              |            "operator": "in",
              |            "values": ["Case", "Filter", "Dashboard"]
              |        }
              |    }
              |}
              |```
              |
              |if you want to list only the views with the name "My View", the body must match something like:
              |```json
              |{
              |    "filter": {
              |        "operatorOrField": "name",
              |        "predicate": {
              |            "operator": "eq",
              |            "value": "My View"
              |        }
              |    }
              |}
              |```
              |
              |but if you want all the other views (the one that don't match "My View"), the body must match something like:
              |```json
              |{
              |    "filter": {
              |        "operatorOrField": "name",
              |        "predicate": {
              |            "operator": "ne",
              |            "value": "My View"
              |        }
              |    }
              |}
              |```
              |
              |You can easily compose the filters to make more complex filtering logic.
              |This way, you may want to list only the Cases views named "My Views":
              |```json
              |{
              |  "filter": {
              |    "operatorOrField": "and",
              |    "filters": [
              |      {
              |        "operatorOrField": "entity",
              |        "predicate": {
              |          "operator": "eq",
              |          "value": "Case"
              |        }
              |      },
              |      {
              |        "operatorOrField": "name",
              |        "predicate": {
              |          "operator": "eq",
              |          "value": "My Views"
              |        }
              |      }
              |    ]
              |  }
              |}
              |```
              |
              |You can write even more complex filters with filters composition.
              |""".stripMargin)),
    ProfileEndpoints.create,
    ProfileEndpoints.get,
    ProfileEndpoints.update,
    ProfileEndpoints.delete,
    ShareEndpoints.shareCase,
    ShareEndpoints.setCaseShares,
    ShareEndpoints.shareTask,
    ShareEndpoints.shareObservable,
    ShareEndpoints.listShareCase,
    ShareEndpoints.listShareTask,
    ShareEndpoints.listShareObservable,
    ShareEndpoints.removeShare,
    ShareEndpoints.removeShares,
    ShareEndpoints.removeSharesFromCase,
    ShareEndpoints.removeSharesFromTask,
    ShareEndpoints.removeSharesFromObservable,
    ShareEndpoints.update,
    ConfigEndpoints.getAuthConfig,
    ConfigEndpoints.setAuthConfig,
    ConfigEndpoints.userList,
    ConfigEndpoints.userSet,
    ConfigEndpoints.userGet,
    AdminEndpoints.setLogLevel,
    AdminEndpoints.triggerAllChecks,
    AdminEndpoints.triggerCheck,
    AdminEndpoints.triggerGlobalCheck,
    AdminEndpoints.triggerDedupCheck,
    AdminEndpoints.cancelCurrentCheck,
    AdminEndpoints.checkStats,
    AdminEndpoints.indexStatus,
    AdminEndpoints.reindex,
    AdminEndpoints.rebuild,
    AdminEndpoints.schemaRepair,
    AdminEndpoints.schemaInfo,
    AdminEndpoints.stats,
    AdminEndpoints.reindexVertex,
    DescribeEndpoints.describe,
    DescribeEndpoints.describeAll,
    LicenseEndpoints.current,
    LicenseEndpoints.get,
    LicenseEndpoints.addAndActivate,
    LicenseEndpoints.activate,
    LicenseEndpoints.list,
    LicenseEndpoints.getChallenge,
    CatalogOfPatternEndpoints.create,
    CatalogOfPatternEndpoints.delete,
    CatalogOfPatternEndpoints.update,
    PatternEndpoints.importMitre,
    PatternEndpoints.get,
    PatternEndpoints.delete,
    PatternEndpoints.getCasePatterns,
    ObservableTypeEndpoints.get,
    ObservableTypeEndpoints.create,
    ObservableTypeEndpoints.delete,
    ObservableTypeEndpoints.update,
    StatusEndpoints.public_,
    StatusEndpoints.authenticatedStatus,
    AuditEndpoints.createStreamLongPolling,
    AuditEndpoints.getStreamLongPolling,
    AuditEndpoints.flow,
    AuditEndpoints.list,
    AuditEndpoints.count,
    AuditEndpoints.get,
    ActionEndpoints.create,
    ActionEndpoints.createBulk,
    ScopedActionEndpoints.countInScope,
    ScopedActionEndpoints.searchInScope,
    AnalyzerEndpoints.list,
    AnalyzerEndpoints.listByType,
    AnalyzerEndpoints.getById,
    JobEndpoints.create,
    JobEndpoints.get,
    AnalyzerTemplateEndpoints.get,
    AnalyzerTemplateEndpoints.importTemplates,
    AnalyzerTemplateEndpoints.create,
    AnalyzerTemplateEndpoints.delete,
    AnalyzerTemplateEndpoints.update,
    ResponderEndpoints.getResponders,
    ResponderEndpoints.getAllRespondersForEntityType,
    MispEndpoints.getStatus,
    MispEndpoints.sync,
    MispEndpoints.exportCase,
    MispEndpoints.importCase,
    PortalAttachmentEndpoints.getInOrganisation,
    PortalAttachmentEndpoints.createInCase,
    PortalAttachmentEndpoints.listForCase,
    PortalAttachmentEndpoints.download,
    PortalCaseEndpoints.get,
    PortalCaseEndpoints.create,
    PortalCaseEndpoints.createWithFiles,
    PortalCommentEndpoints.get,
    PortalCommentEndpoints.createInCase,
    PortalCommentEndpoints.delete,
    PortalCommentEndpoints.update,
    PortalObservableEndpoints.get,
    PortalObservableEndpoints.createObservableInCase,
    PortalObservableEndpoints.createFileInCase,
    PortalUserEndpoints.get,
    PortalStatusEndpoints.get,
    FunctionEndpoints.create,
    FunctionEndpoints.invoke,
    FunctionEndpoints.invokeOnObject,
    FunctionEndpoints.get,
    FunctionEndpoints.update,
    FunctionEndpoints.delete,
    FunctionEndpoints.test,
    FunctionEndpoints.contextDocumentation,
    FunctionEndpoints.searchExecutions,
    FunctionEndpoints.countExecutions,
    CaseReportTemplateEndpoints.create,
    CaseReportTemplateEndpoints.get,
    CaseReportTemplateEndpoints.update,
    CaseReportTemplateEndpoints.delete,
    CaseReportTemplateEndpoints.info,
    CaseReportTemplateEndpoints.exportCaseReportTemplate,
    CaseReportTemplateEndpoints.importCaseReportTemplateFromFile,
    AttachmentEndpoints.createInCaseReportTemplate,
    AttachmentEndpoints.deleteInCaseReportTemplate,
    AttachmentEndpoints.getInCaseReportTemplate,
    AttachmentEndpoints.downloadInCaseReportTemplate,
    CaseReportEndpoints.render,
    CaseReportEndpoints.renderGet,
    CaseReportEndpoints.generate,
    CaseReportEndpoints.upload,
    CaseReportEndpoints.download,
    CaseReportEndpoints.delete,
    CaseReportEndpoints.update,
    CaseReportEndpoints.listFormats,
    CaseReportEndpoints.view,
    EmailIntakeEndpoints.getAvailableProviders,
    EmailIntakeEndpoints.addConfig,
    EmailIntakeEndpoints.deleteConfig,
    EmailIntakeEndpoints.getConfigs,
    EmailIntakeEndpoints.getConfig,
    EmailIntakeEndpoints.getFolders,
    EmailIntakeEndpoints.setAuthorizationCode,
    EmailIntakeEndpoints.testConfig,
    EmailIntakeEndpoints.updateConfig,
    EmailIntakeEndpoints.updateConfigs,
    EmailIntakeEndpoints.sync,
    EmailIntakeEndpoints.authorizeGoogleWorkspaceAccess,
    EmailIntakeEndpoints.googleWorkspaceConsentAuthorizedRedirectUri,
    BrandingEndpoints.set,
    BrandingEndpoints.get,
    BrandingEndpoints.deleteAttachment,
    BrandingEndpoints.getAttachment,
    TagEndpoints.get,
    TagEndpoints.update,
    TagEndpoints.delete,
    FeatureEndpoints.listFeatures,
    FeatureEndpoints.activateFeature,
    FeatureEndpoints.deactivateFeature,
    AlertFeederEndpoints.getFeeders,
    AlertFeederEndpoints.createFeeder,
    AlertFeederEndpoints.runFeeder,
    AlertFeederEndpoints.deleteFeeder,
    AlertFeederEndpoints.updateFeeder,
    AlertFeederEndpoints.testFeeder,
    OrchestratorEndpoints.getConfiguration,
    OrchestratorEndpoints.setConfiguration,
    OrchestratorEndpoints.deleteConfiguration,
    OrchestratorEndpoints.testConnection,
    ThirdPartyProviderEndpoints.listLlmProviders,
    ThirdPartyProviderEndpoints.listLlmModels,
    ThirdPartyProviderEndpoints.createLlmProvider,
    ThirdPartyProviderEndpoints.updateLlmProvider,
    ThirdPartyProviderEndpoints.deleteLlmProvider
  )

  /**
   * The subset of documentedEndpoints without the endpoints flagged as internal, keeping their
   * relative order. It reads documentedEndpoints while the object initializes, so it has to stay
   * declared after that val.
   */
  val publicDocumentedEndpoints: List[Endpoint[_, _, _, _, _]] =
    // attribute returns an Option, so any value stored under
    // EntrypointWithEndpoint.internalAttribute excludes the endpoint, whatever that value is, and
    // only endpoints with no such attribute pass. Example: of three endpoints where only the
    // second has the attribute set, the result holds the first and the third.
    documentedEndpoints.filter(_.attribute(EntrypointWithEndpoint.internalAttribute).isEmpty)

}
