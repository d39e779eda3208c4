/*
 * Describes an authenticated GET endpoint on the permission path that returns a JSON sequence of
 * permission descriptions with status 200, grouped under the Permission tag.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.dto.PermissionDesc
import org.cyvetra.thehive.dto.v1.CustomSchemaImplicits._
import sttp.model.StatusCode

object PermissionEndpoint extends V1Endpoints {
  val tag = "Permission"

  val list: AuthenticatedEndpoint[Unit, Seq[PermissionDesc]] =
    // Building on secureEndpoint means this route inherits its authentication input; only the path
    // segment, method and JSON output are added here.
    secureEndpoint
      .tag(tag)
      .name("List permissions")
      .summary("List all permissions")
      .description(
        """Returns all permissions available in TheHive, including their names,
        |labels, license consumption status, and applicable scopes.
        |""".stripMargin
      )
      .in("permission")
      .get
      .out(jsonBody[Seq[PermissionDesc]].description("Success").and(statusCode(StatusCode.Ok)))
}
