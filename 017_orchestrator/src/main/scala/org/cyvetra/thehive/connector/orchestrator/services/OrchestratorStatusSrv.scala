/*
 * Derives the orchestrator connection status by checking, in order, the feature flag, then the
 * configured URL and signing key, and only then probing the orchestrator's version over the
 * network.
 */
package org.cyvetra.thehive.connector.orchestrator.services

import org.cyvetra.thehive.connector.orchestrator.models.OrchestratorConnectionStatus
import org.cyvetra.thehive.orchestrator.config.OrchestratorConfigSrv
import org.cyvetra.thehive.services.features.Feature
import org.cyvetra.thehive.services.features.FeatureManager

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

class OrchestratorStatusSrv(
    orchestratorSrv: OrchestratorSrv,
    orchestratorConfigSrv: OrchestratorConfigSrv,
    featureManager: FeatureManager
)(implicit ec: ExecutionContext)
    extends OrchestratorStatusComputer {

  override def computeStatus(): Future[OrchestratorConnectionStatus] =
    // Disabled takes precedence, so a disabled feature with no URL still reports Disabled rather
    // than NotConfigured.
    if (featureManager.isDisabled(Feature.Orchestrator))
      Future.successful(OrchestratorConnectionStatus.Disabled)
    else if (orchestratorConfigSrv.getOrchestratorUrl.isEmpty || orchestratorConfigSrv.getSigningKey.isEmpty)
      Future.successful(OrchestratorConnectionStatus.NotConfigured)
    else
      orchestratorSrv
        .probeVersion()
        .map { response =>
          // Any 2xx counts as Connected, e.g. 204; 301 or 500 gives Disconnected. A failed probe
          // future stays failed instead of becoming Disconnected.
          if (response.status >= 200 && response.status < 300)
            OrchestratorConnectionStatus.Connected
          else
            OrchestratorConnectionStatus.Disconnected
        }
}

trait OrchestratorStatusComputer {
  def computeStatus(): Future[OrchestratorConnectionStatus]
}
