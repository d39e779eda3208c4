/*
 * Grants the portal capability only to the Platinum and One license plans; every other plan gets
 * an empty set.
 */
package org.cyvetra.thehive.portal

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.PortalCapabilitiesDefs
import org.cyvetra.thehive.licensing.LicensePlan

object PortalCapabilities {
  def fromPlan(plan: LicensePlan): Set[Capability] =
    plan match {
      case LicensePlan.Platinum | LicensePlan.One   => Set(Capability(PortalCapabilitiesDefs.portal))
      case LicensePlan.Gold | LicensePlan.Community | LicensePlan.No => Set.empty
    }
}
