/*
 * Holds a single capability constant whose name is "portal".
 */
package org.cyvetra.thehive.capabilities

import org.cyvetra.scalligraph.controllers.Capability

object PortalCapabilitiesDefs {
  val portal: Capability = Capability("portal")
}
