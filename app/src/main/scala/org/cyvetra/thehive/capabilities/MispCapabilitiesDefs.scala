/*
 * Holds a single capability constant whose name is "misp".
 */
package org.cyvetra.thehive.capabilities

import org.cyvetra.scalligraph.controllers.Capability

object MispCapabilitiesDefs {
  val misp: Capability = Capability("misp")
}
