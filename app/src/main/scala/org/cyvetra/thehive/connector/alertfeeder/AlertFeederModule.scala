/*
 * Plugs the alert feeder connector into the application. The constructor adds an HTTP router under
 * the connector's API prefix. The services, controller and actor are lazy vals built from the
 * enterprise and core modules, so they are created on first use, in whatever order they are
 * reached. The feeder actor is started as a cluster singleton shared by the controller. `init`
 * registers the connector and its capabilities, then forces the actor into existence.
 */
package org.cyvetra.thehive.connector.alertfeeder

import org.apache.pekko.actor.typed
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.cluster.typed.{ClusterSingleton, SingletonActor}
import org.apache.pekko.stream.Materializer
import com.softwaremill.macwire.Module
import org.cyvetra.scalligraph.{ActorSingletonUtils, ScalligraphApplication, ScalligraphModule}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.AlertFeederCapabilitiesDefs
import org.cyvetra.thehive.connector.alertfeeder.controllers.{AlertFeederConfigCtrl, AlertFeederRouter}
import org.cyvetra.thehive.connector.alertfeeder.services.AlertFeederActor.Message
import org.cyvetra.thehive.connector.alertfeeder.services.{AlertFeederActor, AlertFeederSrv, AlertFeederSrvImpl}
import org.cyvetra.thehive.enterprise.EnterpriseModule
import org.cyvetra.thehive.services.{Connector, OrganisationConfigContext, OrganisationSrv}

@Module
class AlertFeederModule(app: ScalligraphApplication) extends Connector with ActorSingletonUtils with ScalligraphModule {
  // The router is added as a thunk, so `alertFeederCtrl` and everything it depends on is built
  // only when the router list is evaluated, not during construction.
  app.routers += (() => new AlertFeederRouter(alertFeederCtrl).withPrefix("/api/v1/connector/alert-feeder"))

  lazy val enterpriseModule: EnterpriseModule                   = app.getModule[EnterpriseModule]
  /**
   * One instance is shared by the actor and the controller, so both see the same organisation
   * configuration access.
   */
  lazy val organisationConfigContext: OrganisationConfigContext = new OrganisationConfigContext(app.database, theHiveModule.configSrv)
  implicit lazy val materializer: Materializer                  = app.materializer
  lazy val alertFeederSrv: AlertFeederSrv = new AlertFeederSrvImpl(
    enterpriseModule.functionSrv,
    theHiveModule.auditSrv,
    theHiveModule.oAuth2Srv,
    theHiveModule.proxyWSProvider,
    materializer,
    app.database,
    app.applicationConfig
  )
  lazy val organisationSrv: OrganisationSrv = new OrganisationSrv(
    app.applicationConfig,
    theHiveModule.auditSrv,
    theHiveModule.dashboardSrv,
    theHiveModule.attachmentSrv,
    theHiveModule.integrityCheckActor,
    theHiveModule.capabilitySrv,
    app.syncCacheApi
  )
  /**
   * `ClusterSingleton.init` runs one actor across the cluster under the name "alert-feeder-actor";
   * on other nodes the returned ref forwards messages to that single instance.
   */
  lazy val alertFeederActor: typed.ActorRef[Message] = ClusterSingleton(app.actorSystem.toTyped).init(
    SingletonActor(
      AlertFeederActor(
        theHiveModule.quartzScheduler,
        app.applicationConfig,
        organisationConfigContext,
        alertFeederSrv,
        organisationSrv,
        app.database,
        theHiveModule.backgroundEc
      ),
      "alert-feeder-actor"
    )
  )
  lazy val alertFeederCtrl: AlertFeederConfigCtrl = new AlertFeederConfigCtrl(
    theHiveModule.capabilityEndpoint,
    app.applicationConfig,
    organisationConfigContext,
    app.database,
    organisationSrv,
    enterpriseModule.functionSrv,
    alertFeederSrv,
    alertFeederActor,
    app.executionContext,
    app.actorSystem
  )
  /**
   * Lazy, so `app.getModule` is called only when a member first needs the core module.
   */
  lazy private val theHiveModule: TheHiveModule = app.getModule[TheHiveModule]

  override val name: String = "alertfeeder"

  override def init(): Unit = {
    // Registered as a thunk returning this module, matching how routers are registered.
    theHiveModule.connectors += (() => this)
    theHiveModule.capabilitySrv.registerCapabilities(AlertFeederCapabilitiesDefs.fromPlan)
    // Without this line the lazy singleton would start only when the controller first used it, so
    // scheduled feeding would not begin at startup.
    alertFeederActor // force initialization of the actor
    ()
  }
}
