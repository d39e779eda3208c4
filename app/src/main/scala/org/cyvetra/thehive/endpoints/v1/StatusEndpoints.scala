/*
 * Declares the two status endpoints: a public one for callers without credentials, and an
 * authenticated one whose verbose query flag asks for more detail.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.dto.v1.{OutputPublicStatus, OutputStatus}

object StatusEndpoints extends V1Endpoints {
  val tag = "Status"

  /**
   * Public: the sign-in page reads it.
   */
  val public_ : PublicEndpoint[Unit, OutputPublicStatus] = publicEndpoint
    .tag(tag)
    .name("Get public status")
    .summary("Get the public status of the instance")
    .description("Returns the version of the instance, its single sign-on providers and the status of the reference data imports, without credentials.")
    .in("status" / "public")
    .get
    .out(jsonBody[OutputPublicStatus].description("Success"))

  /**
   * The verbose flag is the endpoint's only input, which is why its input type is Boolean. The
   * handler receives this value to decide whether to add the cluster state and the schema versions
   * to the answer.
   */
  val authenticatedStatus: AuthenticatedEndpoint[Boolean, OutputStatus] = secureEndpoint
    .tag(tag)
    .name("Get status")
    .summary("Get the status of the instance")
    .description(
      """Returns the version of the instance, its license status, the
        |status of each connector, its non-sensitive configuration and its
        |enabled feature flags. With `verbose`, it also returns the Pekko
        |cluster state and the database schema version of each module.
        |""".stripMargin
    )
    .in("status")
    .in(flag("verbose").description("Whether the cluster state and the schema versions are returned."))
    .get
    .out(jsonBody[OutputStatus].description("Success"))
}
