/*
 * Port that answers whether an orchestrator is connected; only a Yes answer carries the base URL
 * and signing key needed to reach it.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports

trait ForCheckingOrchestratorConnection {
  def orchestratorIsConnected: ForCheckingOrchestratorConnection.OrchestratorIsConnected
}

object ForCheckingOrchestratorConnection {
  /**
   * Sealed, so matches over Yes and No are checked for exhaustiveness.
   */
  sealed trait OrchestratorIsConnected

  case class Yes(configuration: OrchestratorConnectionConfiguration) extends OrchestratorIsConnected
  case object No                                                     extends OrchestratorIsConnected
}
case class OrchestratorConnectionConfiguration(baseUrl: String, signingKey: String)
