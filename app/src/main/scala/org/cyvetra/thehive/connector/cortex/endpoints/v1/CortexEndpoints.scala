/*
 * Shared base of the Cortex endpoints: the path prefix, the cortex capability, the default TheHive
 * scope and the tag.
 */
package org.cyvetra.thehive.connector.cortex.endpoints.v1

import org.cyvetra.scalligraph.auth.Scope
import org.cyvetra.scalligraph.controllers.ScalligraphEndpoint
import org.cyvetra.thehive.capabilities.CortexCapabilitiesDefs
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.endpoints.TheHiveEndpoint

/**
 * Keeps the tag in the companion so code without an instance can use it; the trait re-exposes it.
 */
object CortexEndpoints {
  val tag: String = "Cortex"
}

trait CortexEndpoints extends ScalligraphEndpoint with TheHiveEndpoint {

  /**
   * Every endpoint built from this base sits under api/v1/connector/cortex and requires the cortex
   * capability.
   */
  override val baseEndpoint: BaseEndpoint = endpoint
    .in("api" / "v1" / "connector" / "cortex")
    .requireCapability(CortexCapabilitiesDefs.cortex)

  /**
   * Endpoints built on this base use the TheHive scope unless they set their own.
   */
  override val defaultScopes: Set[Scope] = Set(Scopes.TheHive)

  val tag: String = CortexEndpoints.tag
}
