/*
 * Maps a license plan to the set of capabilities it unlocks, with each higher plan adding its own
 * tier to every tier below it.
 */
package org.cyvetra.thehive.enterprise

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs._
import org.cyvetra.thehive.licensing.LicensePlan
import org.cyvetra.thehive.licensing.LicensePlan.{Community, Gold, No, Platinum}

object EnterpriseCapabilities {

  def fromPlan(plan: LicensePlan): Set[Capability] = {
    val community = Set(new Capability(configuration), new Capability(authHtpasswd))
    val gold      = Set(new Capability(caseImportArchive), new Capability(caseExportArchive), new Capability(sessionManager))
    val platinum = Set(
      new Capability(userSync),
      new Capability(notificationKafka),
      new Capability(notificationRedis),
      new Capability(notificationFunction),
      new Capability(functions)
    )

    // No and Community grant only the community tier, Gold adds the archive import, archive export
    // and session tier, and Platinum adds the remaining tier on top; any other plan throws a
    // RuntimeException through sys.error.
    plan match {
      case No | Community => community
      case Gold           => community ++ gold
      case Platinum       => community ++ gold ++ platinum
      case _              => sys.error(s"Unknown plan $plan")
    }
  }
}
