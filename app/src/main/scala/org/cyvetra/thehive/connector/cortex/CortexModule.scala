/*
 * Adds the Cortex connector on top of the core module, whose members it imports and reuses. The
 * constructor adds the schema, two integrity checks, a query executor for jobs and a router for
 * the connector's actions. init() then registers the server quota and the capability, and hands
 * the controllers to the V1 module as function executors. The clients come from the
 * `cortex.servers` list, and the jobs and actions share one job timeout.
 */
package org.cyvetra.thehive.connector.cortex

import org.cyvetra.cortex.client.{CortexClient, CortexClientConfig}
import org.cyvetra.scalligraph.controllers.{ActionWrapper, BaseCtrl, Capability, ScalligraphServerInterpreter}
import org.cyvetra.scalligraph.services.config.ConfigItem
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.scalligraph.{ScalligraphApplication, ScalligraphModule}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.CortexCapabilitiesDefs
import org.cyvetra.thehive.connector.cortex.controllers.v0.{AnalyzerCtrl, AnalyzerTemplateCtrl}
import org.cyvetra.thehive.connector.cortex.controllers.v1._
import org.cyvetra.thehive.connector.cortex.models.CortexSchemaDefinition
import org.cyvetra.thehive.connector.cortex.services._
import org.cyvetra.thehive.controllers.v0.{EntityRenderer => EntityRendererV0}
import org.cyvetra.thehive.controllers.v1.{TheHiveModuleV1, TheHiveQueryExecutor}
import org.cyvetra.thehive.utils.EntityHelper
import play.api.routing.SimpleRouter

import scala.concurrent.duration.FiniteDuration

/**
 * The Cortex connector: the clients of the servers of `cortex.servers` (none by default, so the program
 * starts without Cortex), the analyzer jobs, the responder actions and the analyzer list under
 * /api/v1/connector/cortex, the jobs in the query API. Cortex is a capability of the licence plan, with
 * a quota of servers (`LicensePlan.cortexQuota`).
 */
class CortexModule(app: ScalligraphApplication) extends ScalligraphModule {
  /**
   * The other modules are looked up lazily, so each is fetched the first time one of its members
   * is used here.
   */
  lazy val theHiveModule: TheHiveModule     = app.getModule[TheHiveModule]
  lazy val theHiveModuleV1: TheHiveModuleV1 = app.getModule[TheHiveModuleV1]
  import theHiveModule._

  /**
   * Each server entry of the configuration becomes one client, sharing the proxy settings, the
   * materializer and the action execution context.
   */
  lazy val cortexClients: ConfigItem[Seq[CortexClientConfig], Seq[CortexClient]] =
    applicationConfig.mapItem[Seq[CortexClientConfig], Seq[CortexClient]](
      "cortex.servers",
      "The Cortex servers",
      _.map(new CortexClient(_, proxyWSProvider, materializer, actionExecutionContext))
    )
  /**
   * Parsed with finiteDurationFormat, so "10 minutes" gives a duration, while "Inf" parses as a
   * Duration but is rejected with "Finite duration expected".
   */
  lazy val jobTimeout: ConfigItem[FiniteDuration, FiniteDuration] =
    applicationConfig.item[FiniteDuration]("cortex.jobTimeout", "Maximum time to wait for the end of a Cortex job")

  lazy val cortexClientsSrv: CortexClientsSrv = new CortexClientsSrv(cortexClients, capabilitySrv)
  lazy val entityHelper: EntityHelper         = new EntityHelper(taskSrv, caseSrv, alertSrv, observableSrv, logSrv, organisationSrv, customFieldSrv)
  lazy val jobSrv: JobSrv                     = new JobSrv(cortexClientsSrv, jobTimeout, database, organisationSrv, customFieldSrv, actionExecutionContext)
  lazy val responderSrv: ResponderSrv         = new ResponderSrv(cortexClientsSrv, entityHelper, database, actionExecutionContext)
  lazy val actionSrv: ActionSrv               = new ActionSrv(cortexClientsSrv, responderSrv, entityHelper, jobTimeout, database, actionExecutionContext)

  lazy val jobCtrl: JobCtrl = new JobCtrl(capabilityEndpoint, database, jobSrv, observableSrv, organisationSrv, customFieldSrv, actionExecutionContext)
  lazy val jobRenderer: JobRenderer       = new JobRenderer(organisationSrv, customFieldSrv, httpContextConfig)
  lazy val publicJobCtrl: PublicJobCtrl   = new PublicJobCtrl(jobSrv, searchSrv, jobRenderer, organisationSrv, customFieldSrv, httpContextConfig)
  lazy val publicActionCtrl: PublicActionCtrl = new PublicActionCtrl
  lazy val actionCtrl: ActionCtrl = new ActionCtrl(
    capabilityEndpoint,
    database,
    actionSrv,
    caseSrv,
    alertSrv,
    publicActionCtrl,
    theHiveModuleV1.properties,
    entityHelper,
    new EntityRendererV0(customFieldSrv, cache, database),
    organisationSrv,
    customFieldSrv,
    actionExecutionContext,
    httpContextConfig
  )
  lazy val responderCtrl: ResponderCtrl = new ResponderCtrl(capabilityEndpoint, responderSrv, actionExecutionContext)
  lazy val analyzerCtrl: AnalyzerCtrl   = new AnalyzerCtrl(capabilityEndpoint, cortexClientsSrv, actionExecutionContext)
  lazy val analyzerTemplateSrv: AnalyzerTemplateSrv   = new AnalyzerTemplateSrv
  lazy val analyzerTemplateCtrl: AnalyzerTemplateCtrl = new AnalyzerTemplateCtrl(capabilityEndpoint, database, analyzerTemplateSrv)

  override def init(): Unit = {
    // The quota of the plan is compared with the number of servers configured, for example a plan
    // quota of 2 with 3 servers configured.
    capabilitySrv.registerQuota(
      plan => Map(CortexCapabilitiesDefs.cortex -> plan.cortexQuota),
      Map(CortexCapabilitiesDefs.cortex -> (_ => cortexClientsSrv.countConfigured))
    )
    // A quota of 0 removes the capability; any other quota grants it.
    capabilitySrv.registerCapabilities(plan => if (plan.cortexQuota != 0) Set(Capability(CortexCapabilitiesDefs.cortex)) else Set.empty)
    // Only these four controllers are added, for the V1 module to call.
    theHiveModuleV1.cortexFunctionExecutors ++= Seq(jobCtrl, actionCtrl, responderCtrl, analyzerCtrl)
  }

  app.schemas += CortexSchemaDefinition
  // Adds the job and action checks to the buffer of the core module, next to its own integrity
  // checks.
  theHiveModule.extraIntegrityChecks ++= Seq(new JobIntegrityCheck(database, jobSrv), new ActionIntegrityCheck(database, actionSrv))
  // Only publicJobCtrl is queryable here, so the query API reaches jobs through this executor.
  app.queryExecutors += new TheHiveQueryExecutor(database, actionExecutionContext, Seq(publicJobCtrl), theHiveModuleV1.properties, featureManager)

  private lazy val interpreter = new ScalligraphServerInterpreter(playServerOptions, app.httpConfiguration, materializer)
  // The router is added as a function, so its action list is built when the function is called;
  // only create is taken from jobCtrl, while the other controllers give all their actions.
  app.routers += (() =>
    SimpleRouter(interpreter.toRoutes(new BaseCtrl {
      override def actions: Seq[ActionWrapper[_, _]] = Seq(jobCtrl.create) ++ actionCtrl.actions ++ responderCtrl.actions ++ analyzerCtrl.actions ++
        analyzerTemplateCtrl.actions
    }))
  )
}
