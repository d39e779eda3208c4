/*
 * Keeps the orchestrator connection status as a value that refreshes on a timer, starting at
 * NotConfigured and recomputed by the status computer on the actor system's scheduler. Any failure
 * while computing the status counts as Disconnected. When the status moves into Connected, the
 * flow configuration dispatcher is told to dispatch configuration. An update to the URL or signing
 * key setting forces an immediate refresh. Callers read value and control the lifecycle through
 * init, refreshNow and cancel.
 */
package org.cyvetra.thehive.connector.flow.resource

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.actor.typed
import org.cyvetra.scalligraph.services.config.ApplicationConfig._
import org.cyvetra.scalligraph.services.config.ConfigItem
import org.cyvetra.scalligraph.utils.RefreshableResource
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.FlowConfigDispatcher
import org.cyvetra.thehive.connector.flow.models.OrchestratorConnectionStatus
import org.cyvetra.thehive.connector.flow.services.OrchestratorStatusComputer
import org.cyvetra.thehive.dto.FiniteDurationAtLeast5Seconds
import org.cyvetra.thehive.utils.BackgroundExecutionContext

import scala.concurrent.duration.FiniteDuration

class OrchestratorRefreshableResource(
    orchestratorStatusSrv: OrchestratorStatusComputer,
    statusCheckIntervalConfig: ConfigItem[FiniteDuration, FiniteDurationAtLeast5Seconds],
    actorSystem: ActorSystem,
    applicationConfig: org.cyvetra.scalligraph.services.config.ApplicationConfig,
    configActorRef: () => typed.ActorRef[FlowConfigDispatcher.Command]
)(implicit
    backgroundEc: BackgroundExecutionContext
) {
  /**
   * The interval is passed as a plain duration read once here, so a later change to the interval
   * setting does not reach this instance.
   */
  private val resource: RefreshableResource[OrchestratorConnectionStatus] = new RefreshableResource[OrchestratorConnectionStatus](
    "orchestrator-connection",
    OrchestratorConnectionStatus.NotConfigured,
    () => orchestratorStatusSrv.computeStatus(),
    _ => OrchestratorConnectionStatus.Disconnected, // Any failure while computing the status means disconnected
    statusCheckIntervalConfig.get.value,
    actorSystem.scheduler,
    { case (previousStatus, newStatus) =>
      // Only a move into Connected counts: Disconnected to Connected dispatches, while Connected
      // to Connected and Connected to Disconnected do not.
      if (
        previousStatus != OrchestratorConnectionStatus.Connected && newStatus == OrchestratorConnectionStatus.Connected
      ) // Disconnected <-> NotConfigured shouldn't trigger config coherence check
        // The actor ref is obtained through a function, so it is resolved each time a dispatch
        // happens rather than when this object is built.
        configActorRef() ! FlowConfigDispatcher.DispatchConfiguration
    }
  )(backgroundEc.ec)

  private val urlConfig: ConfigItem[Option[String], Option[String]] =
    applicationConfig.optionItem[String]("flow.url", "Orchestrator base URL")

  private val signingKeyConfig: ConfigItem[Option[String], Option[String]] =
    applicationConfig.optionItem[String]("flow.jwt_signing_key", "Orchestrator JWT signing key")

  // Both handlers ignore the old and new values and just ask for a fresh status.
  urlConfig.onUpdate((_, _) => refreshNow())
  signingKeyConfig.onUpdate((_, _) => refreshNow())

  def value: OrchestratorConnectionStatus =
    resource.value

  def init(): Unit = resource.init()
  def refreshNow(): Unit = resource.refreshNow()

  def cancel(): Unit = resource.cancel()

}
