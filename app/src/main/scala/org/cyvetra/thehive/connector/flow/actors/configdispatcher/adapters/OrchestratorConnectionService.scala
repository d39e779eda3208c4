/*
 * Decides whether the orchestrator can receive configuration by combining the observed connection
 * status with the stored URL and signing key. Only a Connected status together with both settings
 * gives Yes, carrying the connection configuration. Anything else is No.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher.adapters

import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports.ForCheckingOrchestratorConnection.{OrchestratorIsConnected, No, Yes}
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports._
import org.cyvetra.thehive.connector.flow.models.OrchestratorConnectionStatus
import org.cyvetra.thehive.connector.flow.resource.OrchestratorRefreshableResource
import org.cyvetra.thehive.flow.config.OrchestratorConfigSrv

/**
  * This code is an adapter of [[OrchestratorConnectionStatus]], its [[OrchestratorRefreshableResource]] that is the observable holding the current status and the actual implementation [[OrchestratorConfigSrv]]
  * to the [[ForCheckingOrchestratorConnection]] port.
  */
class OrchestratorConnectionService(
    orchestratorStatus: OrchestratorRefreshableResource,
    orchestratorConfigSrv: OrchestratorConfigSrv
) extends ForCheckingOrchestratorConnection {

  override def orchestratorIsConnected: OrchestratorIsConnected = {
    import OrchestratorConnectionStatus._
    orchestratorStatus.value match {
      // Connected with either the URL or the key missing still gives No, so callers never get a
      // partial configuration.
      case Connected => connectionConfig.map(Yes).getOrElse(No)
      case _         => No
    }
  }

  /**
   * Both lookups must return Some. If the URL is None, the key is not read at all.
   */
  private def connectionConfig: Option[OrchestratorConnectionConfiguration] = {
    for {
      baseUrl    <- orchestratorConfigSrv.getOrchestratorUrl
      signingKey <- orchestratorConfigSrv.getSigningKey
    } yield OrchestratorConnectionConfiguration(baseUrl, signingKey)
  }
}
