/*
 * Closed set of orchestrator connection states, written to JSON by object name and read back
 * ignoring case.
 */
package org.cyvetra.thehive.connector.flow.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}

sealed trait OrchestratorConnectionStatus extends EnumEntry

object OrchestratorConnectionStatus extends Enum[OrchestratorConnectionStatus] with PlayInsensitiveJsonEnum[OrchestratorConnectionStatus] {
  case object Connected     extends OrchestratorConnectionStatus
  case object Disconnected  extends OrchestratorConnectionStatus
  case object NotConfigured extends OrchestratorConnectionStatus
  case object Disabled      extends OrchestratorConnectionStatus

  /**
   * Name lookup and JSON reading only match entries listed here, so new cases must be added.
   */
  val values: IndexedSeq[OrchestratorConnectionStatus] = IndexedSeq(Connected, Disconnected, NotConfigured, Disabled)
}
