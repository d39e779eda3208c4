/*
 * Declares the one portal status endpoint, GET status, which needs a login but no permission.
 */
package org.cyvetra.thehive.portal.endpoints.v1

import org.cyvetra.thehive.portal.dto.v1.PortalOutputStatus

object PortalStatusEndpoints extends PortalEndpoints {
  val tag: String = "Status (Portal)"

  val get: AuthenticatedEndpoint[Unit, PortalOutputStatus] = secureEndpoint
    .tag(tag)
    .name("Get portal status")
    .description("Get the version of the server and its multi-factor authentication settings")
    .in("status")
    .get
    .out(jsonBody[PortalOutputStatus])
}
