/*
 * Wires the enterprise controllers, services and actors into the application. Macwire builds each
 * lazy val by matching constructor parameters by type against values in scope, including members
 * imported from the core and v1 modules. Because the vals are lazy, each component is built on
 * first access, so a val may depend on one declared further down. The constructor body registers
 * the schema, router, query executor and notifier providers as soon as the module is instantiated.
 * `init` then adds the model description, loads the license, adds built-in notifications and
 * forces the per-node actors to start.
 */
package org.cyvetra.thehive.enterprise

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.actor.typed.{ActorRef, Scheduler, ActorSystem => TypedActorSystem}
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.cluster.typed.{ClusterSingleton, SingletonActor}
import com.softwaremill.macwire._
import com.softwaremill.tagging._
import org.cyvetra.scalligraph.query.QueryExecutor
import org.cyvetra.scalligraph.{ScalligraphApplication, ScalligraphModule}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.controllers.v1.TheHiveModuleV1
import org.cyvetra.thehive.enterprise.controllers._
import org.cyvetra.thehive.enterprise.models.EnterpriseSchemaDefinition
import org.cyvetra.thehive.enterprise.services._
import org.cyvetra.thehive.enterprise.services.notification.{FunctionNotifierProvider, KafkaProvider, RedisProvider}
import org.cyvetra.thehive.services.{OrganisationConfigContext, UserConfigContext}
import org.cyvetra.thehive.utils.EntityHelper
import play.api.routing.Router

@Module
class EnterpriseModule(app: ScalligraphApplication) extends ScalligraphModule {
  lazy val thehiveModuleV1: TheHiveModuleV1 = app.getModule[TheHiveModuleV1]
  lazy val actorSystem: ActorSystem         = app.actorSystem
  /**
   * The two imports below expose every member of the core and v1 modules, so `wire` can resolve
   * dependencies such as `capabilitySrv` or `templateEngine` without passing them explicitly.
   */
  lazy val theHiveModule: TheHiveModule     = app.getModule[TheHiveModule]
  import theHiveModule._
  import thehiveModuleV1._

  lazy val importExportCtrl: ImportExportCtrl = wire[ImportExportCtrl]
  lazy val licenseSrv: LicenseSrv             = wire[LicenseSrv]
  lazy val licenseCtrl: LicenseCtrl           = wire[LicenseCtrl]
  lazy val configurationCtrl: ConfigurationCtrl =
    wire[ConfigurationCtrl]
  lazy val sessionCtrl: SessionCtrl   = wire[SessionCtrl]
  lazy val ldapSyncCtrl: LdapSyncCtrl = wire[LdapSyncCtrl]
  lazy val ldapSync: LdapSync         = wire[LdapSync]
  lazy val organisationConfigContext: OrganisationConfigContext =
    wire[OrganisationConfigContext]
  lazy val userConfigContext: UserConfigContext        = wire[UserConfigContext]
  /**
   * Typed view of the classic actor system, needed for `systemActorOf`, `ClusterSingleton` and the
   * scheduler.
   */
  lazy val typedActorSystem: TypedActorSystem[Nothing] = actorSystem.toTyped
  lazy val scheduler: Scheduler                        = typedActorSystem.scheduler

  lazy val licenseListenerActor: ActorRef[LicenseActor.ReloadMessage] =
    // Spawned as a system actor on each node rather than as a cluster singleton. The lazy val
    // ensures the name "license-reload-actor" is registered only once per module instance.
    typedActorSystem.systemActorOf(LicenseActor.updateListenerActor(app.applicationConfig, licenseSrv, capabilitySrv, app.database), "license-reload-actor")
  /**
   * Built by hand instead of with `wire`. `functionCtrl` is declared further down, and the lazy
   * vals let this forward reference resolve.
   */
  lazy val enterpriseQueryExecutor: EnterpriseQueryExecutor = new EnterpriseQueryExecutor(database, actionExecutionContext, functionCtrl, featureManager)
  lazy val modelDescription: EnterpriseModelDescription     = wire[EnterpriseModelDescription]
  lazy val functionSrv: FunctionSrv                         = wire[FunctionSrv]

  lazy val globalExecutor: QueryExecutor @@ FunctionContext.GlobalQueryExecutor =
    // The tag distinguishes this executor from other `QueryExecutor` values in scope, so `wire`
    // injects it wherever the tagged type is required.
    app.getQueryExecutor(1).taggedWith[FunctionContext.GlobalQueryExecutor]
  lazy val entityHelper: EntityHelper       = wire[EntityHelper]
  lazy val functionContext: FunctionContext = wire[FunctionContext]
  lazy val functionCtrl: FunctionCtrl       = wire[FunctionCtrl]

  // Register user update notification
  lazy val userUpdateNotificationsSrv: UserUpdateNotificationsSrv = wire[UserUpdateNotificationsSrv]

  lazy val legacyRouter: Router = wire[EnterpriseRouter]

  /**
   * `ClusterSingleton.init` runs at most one `LdapSync` actor across the cluster and returns a ref
   * on each node that routes messages to it.
   */
  lazy val ldapSyncActor: ActorRef[LdapSyncActor.Message] = ClusterSingleton(app.actorSystem.toTyped).init(
    SingletonActor(
      LdapSyncActor.behavior(ldapSync, capabilitySrv, app.applicationConfig, app.database),
      "LdapSync"
    )
  )
  /**
   * Same singleton pattern, under the name "licenseActor". `init` does not reference it, so it is
   * created on first access only.
   */
  lazy val licenseActor: ActorRef[LicenseActor.Message] = ClusterSingleton(app.actorSystem.toTyped).init(
    SingletonActor(
      LicenseActor.behavior(app.applicationConfig, licenseSrv, app.database),
      "licenseActor"
    )
  )

  override def init(): Unit = {
    // Registers the enterprise model description under key 1.
    entityDescriptions += (1 -> modelDescription)

    // Ensure the license is loaded before starting the application
    licenseSrv.loadLicense()

    // Adds the three user-update notification handlers to the built-in notifications.
    builtInNotifications += userUpdateNotificationsSrv.sendPasswordUpdatedNotification
    builtInNotifications += userUpdateNotificationsSrv.sendLoginUpdatedNotification
    builtInNotifications += userUpdateNotificationsSrv.sendEmailAddressUpdatedNotification

    // Ensure that the actors are spawned
    licenseListenerActor
    // Evaluating the lazy vals here is what spawns these actors; without these lines, neither
    // actor would start until first used.
    ldapSyncActor
  }

  app.schemas += EnterpriseSchemaDefinition
  // Enterprise routes are served under the `/api/v1` prefix.
  app.routers += legacyRouter.withPrefix("/api/v1")
  app.queryExecutors += enterpriseQueryExecutor
  // Adds the Kafka, Redis and function-based notifier providers alongside any providers already
  // registered.
  notifierProviders += new KafkaProvider(app.applicationConfig, templateEngine)
  notifierProviders += new RedisProvider(templateEngine)
  notifierProviders += new FunctionNotifierProvider(functionContext, functionSrv, templateEngine, app.database, app.applicationConfig, entityHelper)
}
