/*
 * Wires the orchestrator connector. It builds the web-service client, JWT, status and
 * configuration services with macwire, starts a cluster-singleton actor that periodically
 * dispatches configuration, and registers HTTP routers. Strict vals initialise top to bottom, so
 * every dependency that `wire` picks up from a strict field must be declared above it; the lazy
 * vals and the thunk let some services depend on fields declared further down. After construction,
 * `init` registers the connector and capabilities, starts the refreshable resource, and hooks
 * cleanup to actor-system termination. `status` reports that resource's current value together
 * with the configured orchestrator URL.
 */
package org.cyvetra.thehive.connector.orchestrator

import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.actor.typed.scaladsl.adapter.ClassicActorSystemOps
import org.apache.pekko.cluster.typed.ClusterSingleton
import org.apache.pekko.cluster.typed.SingletonActor
import com.softwaremill.macwire.Module
import com.softwaremill.macwire.wire
import com.softwaremill.macwire.wireWith
import org.cyvetra.scalligraph.BadConfigurationError
import org.cyvetra.scalligraph.ScalligraphApplication
import org.cyvetra.scalligraph.ScalligraphModule
import org.cyvetra.scalligraph.controllers.ScalligraphServerInterpreter
import org.cyvetra.scalligraph.services.config.ConfigItem
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs
import org.cyvetra.thehive.connector.orchestrator.actors.configdispatcher.adapters._
import org.cyvetra.thehive.connector.orchestrator.actors.configdispatcher.OrchestratorConfigDispatcher
import org.cyvetra.thehive.connector.orchestrator.controllers.OrchestratorCtrl
import org.cyvetra.thehive.connector.orchestrator.controllers.OrchestratorRouter
import org.cyvetra.thehive.connector.orchestrator.controllers.OrchestratorTestCtrl
import org.cyvetra.thehive.connector.orchestrator.resource.OrchestratorWSClient
import org.cyvetra.thehive.connector.{orchestrator => orchestratorpkg}
import org.cyvetra.thehive.connector.orchestrator.services.OrchestratorJwtSrv
import org.cyvetra.thehive.controllers.v1.TheHiveModuleV1
import org.cyvetra.thehive.dto.FiniteDurationAtLeast5Seconds
import org.cyvetra.thehive.services.Connector
import play.api.libs.json.JsObject
import play.api.libs.json.Json
import play.api.routing._

import java.time.Clock
import scala.annotation.unused
import scala.concurrent.duration.FiniteDuration
import scala.util.Failure
import scala.util.Success

/**
 * Acts as a `Connector` named "orchestrator" and also as a Scalligraph module, so the application
 * can look it up and it can expose routes.
 */
@Module
class OrchestratorModule(app: ScalligraphApplication) extends Connector with ScalligraphModule {

  // Duration setting that must be at least 5 seconds
  private def intervalItem(path: String, description: String): ConfigItem[FiniteDuration, FiniteDurationAtLeast5Seconds] =
    // The first function checks the duration: a rejected value becomes a Failure carrying a
    // `BadConfigurationError` prefixed with the path, so 3 seconds at
    // "orchestrator.dispatchInterval" reads "orchestrator.dispatchInterval: " followed by the
    // `from` error. The second function wraps the value with `unsafe` and relies on the first
    // having filtered out short durations.
    app.applicationConfig.validatedMapItem[FiniteDuration, FiniteDurationAtLeast5Seconds](
      path,
      description,
      duration =>
        FiniteDurationAtLeast5Seconds
          .from(duration)
          .fold(
            error => Failure(BadConfigurationError(s"$path: $error")),
            _ => Success(duration)
          ),
      duration => FiniteDurationAtLeast5Seconds.unsafe(duration)
    )

  /**
   * Fetched eagerly, so `TheHiveModule` must already be obtainable when this module is
   * constructed.
   */
  private val theHiveModule: TheHiveModule = app.getModule[TheHiveModule]
  @unused lazy private val theHiveModuleV1: TheHiveModuleV1 = app.getModule[TheHiveModuleV1]

  override val name: String = "orchestrator"

  private[orchestrator] val orchestratorWSClient: OrchestratorWSClient = wireWith(OrchestratorWSClient.apply _)
  @unused private val wsRequestMaker: orchestratorpkg.services.WSRequestMaker = new orchestratorpkg.services.WSRequestMaker
  @unused private val clock: Clock = Clock.systemDefaultZone
  private[orchestrator] val orchestratorJwtSrv: OrchestratorJwtSrv = wire[OrchestratorJwtSrv]
  lazy private[orchestrator] val orchestratorSrv: orchestratorpkg.services.OrchestratorSrv = wire[orchestratorpkg.services.OrchestratorSrv]
  private[orchestrator] val orchestratorStatusSrv: orchestratorpkg.services.OrchestratorStatusSrv =
    wire[orchestratorpkg.services.OrchestratorStatusSrv]
  private[orchestrator] val statusCheckIntervalConfig: ConfigItem[FiniteDuration, FiniteDurationAtLeast5Seconds] =
    intervalItem("orchestrator.statusCheckInterval", "Interval between two orchestrator connectivity checks")
  private val dispatchInitialDelayConfig: ConfigItem[FiniteDuration, FiniteDuration] =
    app.applicationConfig.item[FiniteDuration]("orchestrator.dispatchInitialDelay", "Time before the first configuration dispatch")
  private[orchestrator] val dispatchIntervalConfig: ConfigItem[FiniteDuration, FiniteDurationAtLeast5Seconds] =
    intervalItem("orchestrator.dispatchInterval", "Interval between two configuration dispatches")
  /**
   * The thunk defers reading `orchestratorConfigDispatcherActor`, which is declared further down.
   * Reading that val directly at this point would yield null, because strict vals are still
   * uninitialised during construction.
   */
  @unused private[orchestrator] val resolveDispatchActor: () => ActorRef[OrchestratorConfigDispatcher.Command] =
    () => orchestratorConfigDispatcherActor
  /**
   * Lazy, so macwire can wire it with fields declared below it, such as `orchestratorCtrl`.
   */
  lazy private[orchestrator] val orchestratorRefreshableResource: orchestratorpkg.resource.OrchestratorRefreshableResource =
    wire[orchestratorpkg.resource.OrchestratorRefreshableResource]
  private[orchestrator] val orchestratorCtrl: OrchestratorCtrl = wire[OrchestratorCtrl]
  @unused private[orchestrator] val orchestratorConnectionService: OrchestratorConnectionService =
    wireWith(OrchestratorConnectionService.apply _)
  @unused private[orchestrator] val sharedConfigurationDispatcher: SharedConfigurationDispatcher = wire[SharedConfigurationDispatcher]
  @unused private[orchestrator] val mailerConfigurationService: MailerConfigurationService = wire[MailerConfigurationService]
  @unused private[orchestrator] val proxyConfigurationService: ProxyConfigurationService = wire[ProxyConfigurationService]
  private[orchestrator] val llmProvidersConfigurationService: LlmProvidersConfigurationService = wire[LlmProvidersConfigurationService]
  private[orchestrator] val licenseConfigurationService: LicenseConfigurationService = wireWith(LicenseConfigurationService.apply _)
  private val orchestratorConfigDispatcher: OrchestratorConfigDispatcher = wire[OrchestratorConfigDispatcher]
  /**
   * The cluster singleton keeps one dispatcher actor running across the cluster, and `init`
   * returns a reference that forwards messages to it.
   */
  private val clusterSingleton: ClusterSingleton = ClusterSingleton(app.actorSystem.toTyped)
  private[orchestrator] val orchestratorConfigDispatcherActor: ActorRef[OrchestratorConfigDispatcher.Command] =
    // The delay and interval are read once, here, when the actor is created, so later changes to
    // these settings do not reschedule the running actor. `.value` unwraps the validated wrapper
    // into a plain `FiniteDuration`.
    clusterSingleton.init(
      SingletonActor(
        orchestratorConfigDispatcher.behaviors(dispatchInitialDelayConfig.get, dispatchIntervalConfig.get.value),
        "orchestrator-config-dispatcher"
      )
    )
  // A change to the LLM provider settings sends an immediate dispatch instead of waiting for the
  // next interval. This call sits after the actor val, so the reference is already set when the
  // callback is registered.
  llmProvidersConfigurationService.onChange(() => orchestratorConfigDispatcherActor ! OrchestratorConfigDispatcher.DispatchConfiguration)

  lazy private[orchestrator] val orchestratorTestCtrl: OrchestratorTestCtrl = wire[OrchestratorTestCtrl]

  /**
   * Only the test controller is served through the interpreter below; the other controllers go
   * through `OrchestratorRouter`.
   */
  lazy val controllers = Seq(orchestratorTestCtrl)

  lazy private val interpreter: ScalligraphServerInterpreter = wire[ScalligraphServerInterpreter]

  lazy private val router: Router = SimpleRouter(interpreter.toRoutes(controllers))

  // Routers are added as thunks, so `OrchestratorRouter` and the lazy interpreter router are built
  // only when the application asks for them.
  app.routers += (() => wire[OrchestratorRouter].withPrefix("/"))
  app.routers += (() => router)

  /**
   * Reading `status` forces the lazy refreshable resource if it has not been created yet.
   * "enabled" is hard-coded to true.
   */
  override def status: JsObject = Json.obj(
    "status"  -> orchestratorRefreshableResource.value,
    "url"     -> theHiveModule.orchestratorConfigSrv.getOrchestratorUrl(),
    "enabled" -> true
  )

  /**
   * Starts the refreshable resource only after the connector and its plan capabilities are
   * registered. The two termination hooks then cancel that resource and close the web-service
   * client when the actor system shuts down.
   */
  override def init(): Unit = {
    theHiveModule.connectors += (() => this)
    theHiveModule.capabilitySrv.registerCapabilities(OrchestratorCapabilitiesDefs.fromPlan)
    orchestratorRefreshableResource.init()
    app.actorSystem.registerOnTermination(orchestratorRefreshableResource.cancel())
    app.actorSystem.registerOnTermination(orchestratorWSClient.close())
  }
}
