/*
 * Defines the "orchestrator" capability and the license plan that grants it.
 */
package org.cyvetra.thehive.capabilities

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.licensing.LicensePlan

object OrchestratorCapabilitiesDefs {
  val orchestrator: Capability = Capability("orchestrator")

  /**
   * Only One returns Set(orchestrator); No, Community, Gold and Platinum return an empty set.
   */
  def fromPlan(plan: LicensePlan): Set[Capability] =
    plan match {
      case LicensePlan.One => Set(orchestrator)
      case LicensePlan.No | LicensePlan.Community | LicensePlan.Gold | LicensePlan.Platinum => Set.empty
    }
}
