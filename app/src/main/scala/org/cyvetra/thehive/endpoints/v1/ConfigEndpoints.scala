/*
 * Describes five HTTP endpoints, each built by chaining tag, name, summary, description, method,
 * route, inputs and outputs onto secureEndpoint. These values define only the request and response
 * contract; the code that handles the requests lives elsewhere. Two admin endpoints on
 * admin/config/auth read and replace the authentication provider configuration, and only these two
 * also require a capability and the manageConfig permission. The other three, on config/user,
 * list, replace and read the caller's configuration items by a string key. In each
 * AuthenticatedEndpoint, the first type parameter is the decoded request input and the second is
 * the response output.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import play.api.libs.json.{JsValue, Json}

/** Endpoint definitions for the authentication configuration (admin) and the
  * per-user configuration items.
  */
object ConfigEndpoints extends V1Endpoints {
  /**
   * One shared tag so all five endpoints are grouped under the same heading in the generated API
   * documentation.
   */
  val tag = "Config"

  /**
   * Input is Unit because the route takes nothing beyond its fixed path; the response is an
   * OutputAuthProvidersConfig written as a JSON body.
   */
  val getAuthConfig: AuthenticatedEndpoint[Unit, OutputAuthProvidersConfig] =
    // The capability and permission requirements are chained before the documentation text, so the
    // endpoint carries both access checks alongside its description.
    secureEndpoint
      .tag(tag)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .requirePermission(Permissions.manageConfig)
      .name("Get authentication configuration")
      .summary("Get authentication configuration")
      .description(
        """Returns the current authentication configuration: the ordered
        |list of configured providers, the provider types your license
        |allows, multifactor authentication settings, the automatic user
        |provisioning settings applied when someone signs in through
        |SSO, and the default user domain.
        |
        |TheHive tries each provider in list order until one grants
        |access. See
        |[Configure Authentication](https://docs.vendor.example/thehive/administration/authentication/configure-authentication/)
        |for what each provider type does.
        |
        |Required permission: `manageConfig`. Call this endpoint with
        |the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .internal
      .get
      .in("admin" / "config" / "auth")
      .out(jsonBody[OutputAuthProvidersConfig].description("Success"))

  /**
   * Uses the same route as getAuthConfig and is told apart only by PUT. The input is the decoded
   * JSON body, and the Unit output goes with a 204 No Content status, so a successful call returns
   * no body.
   */
  val setAuthConfig: AuthenticatedEndpoint[InputAuthProvidersConfig, Unit] =
    // Applies the same capability and manageConfig permission as the read endpoint, so any caller
    // allowed to replace the configuration must meet the same checks needed to read it.
    secureEndpoint
      .tag(tag)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .requirePermission(Permissions.manageConfig)
      .name("Set authentication configuration")
      .summary("Set authentication configuration")
      .description(
        """Replaces the authentication configuration: the ordered list of
        |providers, multifactor authentication settings, the automatic
        |user provisioning settings applied when someone signs in
        |through SSO, and the default user domain. Any field left out of
        |the request body keeps its current value.
        |
        |TheHive tries each provider in list order until one grants
        |access, so put the most secure or most used provider first.
        |
        |A paid license is required to configure any provider other than
        |the local database managed by TheHive. Active Directory,
        |OAuth 2.0, OpenID, and SAML require a Platinum or One license. Use
        |`GET /api/v1/admin/config/auth` to read the provider types your
        |license allows, and see
        |[Configure Authentication](https://docs.vendor.example/thehive/administration/authentication/configure-authentication/)
        |for the fields each provider type accepts.
        |
        |Required permission: `manageConfig`. Call this endpoint with
        |the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .internal
      .put
      .in("admin" / "config" / "auth")
      .in(jsonBody[InputAuthProvidersConfig])
      .out(statusCode(sttp.model.StatusCode.NoContent).description("Success"))

  /**
   * The input comes from the optional query parameter named path and is None when the client
   * leaves it out. The output is a bare JsValue instead of a typed DTO because each key can hold
   * any JSON shape.
   */
  val userList: AuthenticatedEndpoint[Option[String], JsValue] =
    // In the documented example, the dotted key notification.items appears as a nested object,
    // notification containing items, rather than as a flat key.
    secureEndpoint
      .tag(tag)
      .name("List user configuration items")
      .summary("List your configuration items")
      .description(
        """Returns your configuration as a single JSON object, merging
        |your saved overrides with TheHive default values.
        |
        |Configuration items are stored under keys such as `dashboards`,
        |`list-views-cases`, `list-views-tasks`, `list-views-alerts`,
        |`notification.items`, `organisation`, and `profile`. Each key
        |can hold any JSON value: an object, an array, a string, or a
        |boolean.
        |""".stripMargin
      )
      .get
      .in("config" / "user")
      .in(
        query[Option[String]]("path")
          .description("Key of a single configuration item. Omit it to return your full configuration.")
      )
      .out(
        jsonBody[JsValue]
          .description("Success")
          .example(
            Json.obj(
              "dashboards"        -> Json.obj(),
              "organisation"      -> "TheOrganization",
              "profile"           -> "analyst",
              "list-views-cases"  -> Json.arr(),
              "list-views-tasks"  -> Json.arr(),
              "list-views-alerts" -> Json.arr(),
              "notification"      -> Json.obj("items" -> Json.arr())
            )
          )
      )

  /**
   * The input tuple lists the key from the path segment first and the JSON body second, following
   * the order of the two in calls. Here path is a URL segment, while in userList it is a query
   * parameter.
   */
  val userSet: AuthenticatedEndpoint[(String, InputConfig), OutputConfig] =
    secureEndpoint
      .tag(tag)
      .name("Set user configuration item")
      .summary("Set a configuration item")
      .description(
        """Creates or replaces one of your configuration items, identified
        |by its key.
        |
        |Use `GET /api/v1/config/user` to list your current
        |configuration items and their keys.
        |
        |""".stripMargin
      )
      .put
      .in("config" / "user" / path[String]("path").description("Key of the configuration item."))
      .in(jsonBody[InputConfig])
      .out(jsonBody[OutputConfig].description("Success"))

  /**
   * Shares userSet's route and differs only in using GET; the key from the path segment is the
   * only input.
   */
  val userGet: AuthenticatedEndpoint[String, OutputConfig] =
    secureEndpoint
      .tag(tag)
      .name("Get user configuration item")
      .summary("Get a configuration item")
      .description(
        """Returns a single configuration item, identified by its key.
        |
        |Use `GET /api/v1/config/user` to list your current
        |configuration items and their keys.
        |
        |""".stripMargin
      )
      .get
      .in("config" / "user" / path[String]("path").description("Key of the configuration item."))
      .out(jsonBody[OutputConfig].description("Success"))
}
