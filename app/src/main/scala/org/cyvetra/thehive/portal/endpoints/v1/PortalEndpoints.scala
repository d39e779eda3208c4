/*
 * Gives v1 portal endpoints a common base: paths under portal/api/v1, the internal marker, a
 * portal capability requirement and the Portal scope as the default scope set.
 */
package org.cyvetra.thehive.portal.endpoints.v1

import org.cyvetra.scalligraph.auth.Scope
import org.cyvetra.scalligraph.controllers.{Capability, ScalligraphEndpoint}
import org.cyvetra.thehive.capabilities.PortalCapabilitiesDefs.portal
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.endpoints.TheHiveEndpoint

object PortalEndpoints {
  val tag: String = "Portal"
}

trait PortalEndpoints extends ScalligraphEndpoint with TheHiveEndpoint {
  /**
   * Endpoints built from this base inherit the path prefix and the capability requirement.
   */
  override val baseEndpoint: BaseEndpoint = endpoint
    .in("portal" / "api" / "v1")
    .internal
    .requireCapability(Capability(portal))

  override val defaultScopes: Set[Scope] = Set(Scopes.Portal)
}
