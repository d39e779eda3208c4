/*
 * Holds two capability constants, named "cortex" and "notification.cortex".
 */
package org.cyvetra.thehive.capabilities

import org.cyvetra.scalligraph.controllers.Capability

object CortexCapabilitiesDefs {
  val cortex: Capability = Capability("cortex")

  val notification: Capability = Capability("notification.cortex")
}
