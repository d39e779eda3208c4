/*
 * Reports the orchestrator connection status, checking cheapest conditions first. A disabled
 * feature gives Disabled. A missing URL or signing key gives NotConfigured. Only then is a version
 * probe sent, and its HTTP status decides between Connected and Disconnected.
 */
package org.cyvetra.thehive.connector.flow.services

import org.cyvetra.thehive.connector.flow.models.OrchestratorConnectionStatus
import org.cyvetra.thehive.flow.config.OrchestratorConfigSrv
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}

import scala.concurrent.{ExecutionContext, Future}

class OrchestratorStatusSrv(
    orchestratorSrv: OrchestratorSrv,
    orchestratorConfigSrv: OrchestratorConfigSrv,
    featureManager: FeatureManager
)(implicit ec: ExecutionContext)
    extends OrchestratorStatusComputer {
  def computeStatus(): Future[OrchestratorConnectionStatus] =
    if (featureManager.isDisabled(Feature.Orchestrator))
      Future.successful(OrchestratorConnectionStatus.Disabled)
    else if (orchestratorConfigSrv.getOrchestratorUrl.isEmpty || orchestratorConfigSrv.getSigningKey.isEmpty)
      Future.successful(OrchestratorConnectionStatus.NotConfigured)
    else
      // Only 2xx responses count as Connected. If the probe Future itself fails, the failure
      // passes through unmapped instead of becoming Disconnected.
      orchestratorSrv.probeVersion().map { response =>
        if (response.status >= 200 && response.status < 300)
          OrchestratorConnectionStatus.Connected
        else
          OrchestratorConnectionStatus.Disconnected
      }
}

trait OrchestratorStatusComputer {
  def computeStatus(): Future[OrchestratorConnectionStatus]
}
