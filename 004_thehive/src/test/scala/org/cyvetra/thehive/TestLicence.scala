package org.cyvetra.thehive

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.licensing.LicensePlan

/**
 * Test code only: without a licence every quota is 0 (and the licence is then invalid as soon as
 * one node or user exists); the tests that need case work give the running program unlimited
 * quotas.
 */
object TestLicence {
  lazy val grantQuotas: () => Unit = {
    val capabilitySrv = TestServer.app.getModule[TheHiveModule].capabilitySrv
    capabilitySrv.registerQuota(_ => TheHiveCapabilities.quotasFromPlan(LicensePlan.Community).map { case (c, _) => c -> -1 }, Map.empty[Capability, org.cyvetra.scalligraph.traversal.Graph => Int])
    capabilitySrv.invalidateCache()
    () => ()
  }
}
