/*
 * Assembles the orchestrator connector from the core module's services: a web-service client, JWT
 * and orchestrator services, a status service behind a refreshable resource, and a configuration
 * dispatcher run as a cluster singleton. Strict vals run top to bottom, so declaration order
 * matters. Lazy vals and the resolveDispatchActor closure let earlier values reach the dispatcher
 * actor created further down. Routers are added to the application as thunks, so the interpreter
 * behind them is built only when a thunk runs. init registers the connector and its capabilities,
 * starts the refreshable resource and ties cleanup to actor-system termination.
 */
package org.cyvetra.thehive.connector.flow

import com.softwaremill.macwire.Module
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.actor.typed.scaladsl.adapter.ClassicActorSystemOps
import org.apache.pekko.cluster.typed.ClusterSingleton
import org.apache.pekko.cluster.typed.SingletonActor
import org.cyvetra.scalligraph.BadConfigurationError
import org.cyvetra.scalligraph.ScalligraphApplication
import org.cyvetra.scalligraph.ScalligraphModule
import org.cyvetra.scalligraph.controllers.ScalligraphServerInterpreter
import org.cyvetra.scalligraph.services.config.ConfigItem
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.FlowConfigDispatcher
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.FlowConfigDispatcher.DispatchConfiguration
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.adapters
import org.cyvetra.thehive.connector.flow.controllers.OrchestratorCtrl
import org.cyvetra.thehive.connector.flow.controllers.OrchestratorRouter
import org.cyvetra.thehive.connector.flow.controllers.OrchestratorTestCtrl
import org.cyvetra.thehive.connector.flow.resource.OrchestratorRefreshableResource
import org.cyvetra.thehive.connector.flow.resource.OrchestratorWSClient
import org.cyvetra.thehive.connector.flow.services.OrchestratorJwtSrv
import org.cyvetra.thehive.connector.flow.services.OrchestratorSrv
import org.cyvetra.thehive.connector.flow.services.OrchestratorStatusSrv
import org.cyvetra.thehive.connector.flow.services.WSRequestMaker
import org.cyvetra.thehive.controllers.v1.TheHiveModuleV1
import org.cyvetra.thehive.dto.FiniteDurationAtLeast5Seconds
import org.cyvetra.thehive.flow.config.OrchestratorConfigCtrl
import org.cyvetra.thehive.flow.providers.LlmProvidersCtrl
import org.cyvetra.thehive.services.Connector

import java.time.Clock
import scala.annotation.unused
import scala.concurrent.duration.FiniteDuration
import scala.util.Failure
import scala.util.Success

@Module
class FlowModule(app: ScalligraphApplication) extends Connector with ScalligraphModule {

  import com.softwaremill.macwire._

  /**
   * Builds a config item whose raw FiniteDuration is checked by
   * FiniteDurationAtLeast5Seconds.from. A rejected value becomes a Failure holding a
   * BadConfigurationError prefixed with the path, such as "flow.dispatchInterval: <error>". An
   * accepted value passes through unchanged.
   */
  private def intervalItem(path: String, description: String) =
    app
      .applicationConfig()
      .validatedMapItem[FiniteDuration, FiniteDurationAtLeast5Seconds](
        path,
        description,
        rawValue =>
          FiniteDurationAtLeast5Seconds
            .from(rawValue)
            .fold(
              error => Failure(BadConfigurationError(s"$path: $error")),
              _ => Success(rawValue)
            ),
        dto => FiniteDurationAtLeast5Seconds.unsafe(dto)
      )

  private val theHiveModule                           = app.getModule[org.cyvetra.thehive.TheHiveModule]
  private val httpContextConfig                       = theHiveModule.httpContextConfig
  override val name: String                           = "orchestrator"
  /**
   * Built with the core proxy provider. init registers its close on actor-system termination.
   */
  private[flow] val orchestratorWSClient              = new OrchestratorWSClient(app.applicationConfig(), theHiveModule.proxyWSProvider, app.materializer)
  /**
   * Marked unused, but this value and clock are constructor arguments below. Being strict vals,
   * they must stay above their users, or those users would receive null.
   */
  @unused private val wsRequestMaker: WSRequestMaker  = new WSRequestMaker
  @unused private val clock: Clock                    = Clock.systemDefaultZone()
  private[flow] val orchestratorJwtSrv                = new OrchestratorJwtSrv(clock)
  /**
   * Although lazy, it is forced as soon as the strict orchestratorStatusSrv below is built.
   * Everything it takes must therefore be declared above that point.
   */
  lazy private[flow] val orchestratorSrv: OrchestratorSrv = new OrchestratorSrv(
    theHiveModule.organisationService,
    theHiveModule.orchestratorConfigSrv,
    theHiveModule.orchestratorConfigSrv,
    wsRequestMaker,
    orchestratorWSClient,
    orchestratorJwtSrv
  )
  private[flow] val orchestratorStatusSrv: OrchestratorStatusSrv =
    new OrchestratorStatusSrv(
      orchestratorSrv,
      theHiveModule.orchestratorConfigSrv,
      theHiveModule.featureManager
    )(app.executionContext)
  private[flow] val statusCheckIntervalConfig: ConfigItem[FiniteDuration, FiniteDurationAtLeast5Seconds] =
    intervalItem("flow.statusCheckInterval", "Interval between two orchestrator connectivity checks")
  /**
   * Unlike the two interval items, this delay goes through no validation.
   */
  private val dispatchInitialDelayConfig = app
    .applicationConfig()
    .item[FiniteDuration]("flow.dispatchInitialDelay", "Time before the first configuration dispatch")
  private[flow] val dispatchIntervalConfig: ConfigItem[FiniteDuration, FiniteDurationAtLeast5Seconds] =
    intervalItem("flow.dispatchInterval", "Interval between two configuration dispatches")

  /**
   * Lazy, but first forced by the strict orchestratorConnectionService below, before
   * flowConfigDispatcherActor has been assigned. That is why it receives the dispatcher through
   * resolveDispatchActor rather than as a direct reference.
   */
  lazy private[flow] val orchestratorRefreshableResource: OrchestratorRefreshableResource = new OrchestratorRefreshableResource(
    orchestratorStatusSrv,
    statusCheckIntervalConfig,
    app.actorSystem,
    app.applicationConfig(),
    resolveDispatchActor
  )(theHiveModule.backgroundEc)
  /**
   * The closure reads flowConfigDispatcherActor only when it is called. Reading the val directly
   * at this point would yield null, because it is assigned later in the constructor.
   */
  @unused
  private[flow] val resolveDispatchActor: () => ActorRef[FlowConfigDispatcher.Command] = () => flowConfigDispatcherActor
  lazy private[flow] val orchestratorCtrl: OrchestratorCtrl = new OrchestratorCtrl(
    theHiveModule.licenseEntrypoint,
    orchestratorSrv,
    theHiveModule.featureManager,
    httpContextConfig,
    app.executionContext
  )
  lazy private[flow] val orchestratorTestCtrl: OrchestratorTestCtrl = new OrchestratorTestCtrl(
    theHiveModule.capabilityEndpoint,
    app.database,
    orchestratorSrv,
    theHiveModule.organisationSrv)(
    app.executionContext
  )
  /**
   * The interpreter-based router built from this list serves only the test controller.
   */
  lazy val controllers: Seq[OrchestratorTestCtrl] = Seq(
    orchestratorTestCtrl
  )

  @unused private[flow] val orchestratorConnectionService =
    new adapters.OrchestratorConnectionService(orchestratorRefreshableResource, theHiveModule.orchestratorConfigSrv)
  @unused private[flow] val sharedConfigurationDispatcher =
    new adapters.SharedConfigurationDispatcher(orchestratorSrv)(app.executionContext)
  @unused private[flow] val mailerConfigurationService = new adapters.MailerConfigurationService(app.applicationConfig())
  @unused private[flow] val proxyConfigurationService  = new adapters.ProxyConfigurationService(theHiveModule.proxyWSProvider)
  private[flow] val llmProvidersConfigurationService =
    new adapters.LlmProvidersConfigurationService(app.database, theHiveModule.llmProvidersSrv)
  private[flow] val licenseConfigurationService = new adapters.LicenseConfigurationService(theHiveModule.capabilitySrv)
  /**
   * wire fills FlowConfigDispatcher's constructor by matching parameter types against values in
   * this module. This is why the adapter services above are declared even though nothing else here
   * reads several of them.
   */
  private val flowConfigDispatcher              = wire[FlowConfigDispatcher]

  // Initialize cluster singleton actor
  private val clusterSingleton = ClusterSingleton(app.actorSystem.toTyped)
  /**
   * ClusterSingleton keeps one dispatcher running across the cluster under this name and returns a
   * ref to it on each node. The two delays handed to behaviors are the values read from config at
   * this moment.
   */
  private[flow] val flowConfigDispatcherActor: ActorRef[FlowConfigDispatcher.Command] = clusterSingleton.init(
    SingletonActor(
      flowConfigDispatcher.behaviors(dispatchInitialDelayConfig.get, dispatchIntervalConfig.get),
      "orchestrator-config-dispatcher"
    )
  )
  // Any change to the LLM providers sends the singleton a DispatchConfiguration message. This line
  // must follow the actor's creation, which it does.
  llmProvidersConfigurationService.onChange(() => flowConfigDispatcherActor ! DispatchConfiguration)

  /**
   * Lazy, so the interpreter and the routes built from it are created only when a registered
   * router thunk first runs, not while the module is being constructed.
   */
  lazy private val interpreter = new ScalligraphServerInterpreter(theHiveModule.playServerOptions, app.httpConfiguration, app.materializer)
  lazy private val router      = play.api.routing.SimpleRouter(interpreter.toRoutes(controllers))
  @unused lazy private val theHiveModuleV1 = app.getModule[TheHiveModuleV1]

  // Inject the flow router
  app.routers += (() => new OrchestratorRouter(orchestratorCtrl).withPrefix("/"))

  // Inject the test router
  app.routers += (() => router)

  // The connection configuration and the LLM providers of the core, served here by their endpoints
  lazy val orchestratorConfigCtrl: OrchestratorConfigCtrl = new OrchestratorConfigCtrl(
    theHiveModule.capabilityEndpoint,
    app.database,
    theHiveModule.orchestratorConfigSrv,
    theHiveModule.organisationSrv
  )
  /**
   * This controller and orchestratorConfigCtrl are served together through one router built by the
   * shared interpreter below.
   */
  lazy val llmProvidersCtrl: LlmProvidersCtrl =
    new LlmProvidersCtrl(theHiveModule.capabilityEndpoint, app.database, theHiveModule.llmProvidersSrv, theHiveModule.organisationSrv)
  app.routers += (() => play.api.routing.SimpleRouter(interpreter.toRoutes(orchestratorConfigCtrl, llmProvidersCtrl)))

  /**
    * Returns the status of the connector
    */
  override def status: play.api.libs.json.JsObject = play.api.libs.json.Json.obj(
    "status"  -> orchestratorRefreshableResource.value,
    "url"     -> theHiveModule.orchestratorConfigSrv.getOrchestratorUrl,
    "enabled" -> true
  )

  /**
    * Init method
    */
  override def init(): Unit = {
    // Registered as a thunk that returns this module, so the core reaches the connector and its
    // status through that list.
    theHiveModule.connectors += (() => this)
    theHiveModule.capabilitySrv.registerCapabilities(org.cyvetra.thehive.capabilities.OrchestratorCapabilitiesDefs.fromPlan)
    // Starts the refreshable resource that tracks orchestrator status. Its cancel is tied to
    // actor-system termination on the next line.
    orchestratorRefreshableResource.init()
    app.actorSystem.registerOnTermination(orchestratorRefreshableResource.cancel())
    // Closes the orchestrator web-service client when the actor system shuts down.
    app.actorSystem.registerOnTermination(orchestratorWSClient.close())
  }
}
