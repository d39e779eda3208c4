/*
 * Declares the feature-flag endpoints: a public listing of flag states keyed by feature name, and
 * two authenticated POSTs that turn a named flag on or off. The two POSTs share one shape and
 * differ only in their last path segment. Both require managePlatform and answer 204 No Content
 * with no body.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.dto.Permissions
import sttp.model.StatusCode

object FeatureEndpoints extends V1Endpoints {
  val tag = "Feature"

  /**
   * Public: the frontend reads the feature flags before the user signs in.
   */
  val listFeatures: PublicEndpoint[Unit, Map[String, Boolean]] = publicEndpoint
    .tag(tag)
    .name("List features")
    .summary("List the feature flags")
    .description("Returns whether each feature flag of the instance is turned on, keyed by feature name.")
    .in("feature")
    .get
    .out(jsonBody[Map[String, Boolean]].description("Success").example(Map("StreamSSE" -> true, "Automation" -> false)))

  /**
   * The feature name is a plain String path segment between feature and activate, so the
   * declaration accepts any name and leaves its meaning to the handler.
   */
  val activateFeature: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Activate feature")
    .summary("Turn a feature flag on")
    .description(
      """Turns on a feature flag for every node of the cluster.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .in("feature" / path[String]("featureName").description("Name of the feature, as listed by `GET /api/v1/feature`.") / "activate")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This endpoint mirrors activateFeature, with deactivate as its last segment. A change to one of
   * them, such as its permission, its path or its status code, needs the same change in the other
   * to keep the pair symmetric.
   */
  val deactivateFeature: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Deactivate feature")
    .summary("Turn a feature flag off")
    .description(
      """Turns off a feature flag for every node of the cluster.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .in("feature" / path[String]("featureName").description("Name of the feature, as listed by `GET /api/v1/feature`.") / "deactivate")
    .post
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
