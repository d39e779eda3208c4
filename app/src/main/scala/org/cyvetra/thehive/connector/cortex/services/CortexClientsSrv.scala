/*
 * Hands out the configured Cortex clients, gated by the cortex capability and cut to its quota.
 * get returns an empty Seq when the capability is absent, and onUpdate runs a callback on each
 * configuration change.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.cyvetra.cortex.client.{CortexClient, CortexClientConfig}
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.services.config.ConfigItem
import org.cyvetra.thehive.capabilities.CortexCapabilitiesDefs
import org.cyvetra.thehive.services.CapabilitySrv
import play.api.Logger

class CortexClientsSrv(
                         configItem: ConfigItem[Seq[CortexClientConfig], Seq[CortexClient]],
                         capabilitySrv: CapabilitySrv
) {

  private val logger = Logger(getClass)

  def countConfigured: Int = configItem.get.size

  def onUpdate(update: () => Unit): Unit = configItem.onUpdate((_, _) => update())

  def get: Seq[CortexClient] =
    if (capabilitySrv.currentCapabilities.contains(Capability(CortexCapabilitiesDefs.cortex))) {
      val c     = configItem.get
      val limit = capabilitySrv.currentQuota(CortexCapabilitiesDefs.cortex)
      // A negative quota means no limit. With limit 2 and three clients, the first two are kept
      // and a warning is logged; limit 0 returns none.
      if (limit >= 0 && c.sizeIs > limit) {
        logger.warn(s"You have reached your quota for Cortex servers, your limit is $limit server(s). Only the first $limit servers will work")
        c.take(limit)
      } else c
    } else Seq.empty
}
