/*
 * Defines the "alertFeeder" capability and maps a license plan to the set of capabilities it
 * grants.
 */
package org.cyvetra.thehive.capabilities

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.licensing.LicensePlan
import org.cyvetra.thehive.licensing.LicensePlan.{Gold, Platinum}

object AlertFeederCapabilitiesDefs {
  val af: Capability = Capability("alertFeeder")

  def fromPlan(plan: LicensePlan): Set[Capability] =
    plan match {
      // Platinum and One grant af; the other three plans grant nothing.
      case Platinum | LicensePlan.One => Set(af)
      case LicensePlan.No | LicensePlan.Community | Gold      => Set.empty
    }
}
