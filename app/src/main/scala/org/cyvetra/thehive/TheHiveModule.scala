/*
 * Builds the core object graph of the program: each service, provider and actor is a lazy val,
 * created the first time it is read, so declaration order does not matter and members may refer to
 * ones declared further down. The constructor body registers the schema, the capabilities and the
 * quota checker, and reading the quota checker's arguments already builds userSrv, organisationSrv
 * and what they need. Other modules import these members and append to the public mutable buffers
 * (notifications, notifiers, connectors, extra integrity checks). init() then forces the services
 * and actors that must run from the start.
 */
package org.cyvetra.thehive

import com.softwaremill.macwire.Module
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem => TypedActorSystem, SupervisorStrategy}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.{Props, Scheduler, ActorRef => ClassicActorRef}
import org.apache.pekko.cluster.Cluster
import org.apache.pekko.cluster.typed.{ClusterSingleton, SingletonActor}
import org.apache.pekko.stream.Materializer
import org.cyvetra.client.ProxyWSConfigProvider
import org.cyvetra.scalligraph.auth.{AuthSrvProvider, RequestOrganisation}
import org.cyvetra.scalligraph.controllers.{Entrypoint, EntrypointWithEndpoint, PlayServerOptions}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, HttpContextConfig}
import org.cyvetra.scalligraph.services.{CheckBase, EventSrv}
import org.cyvetra.scalligraph.{ActionExecutionContext, ScalligraphApplication, ScalligraphModule}
import org.cyvetra.thehive.flow.config.OrchestratorConfigSrv
import org.cyvetra.thehive.flow.providers.{JanusGraphLlmProviders, LlmProvidersSrv}
import org.cyvetra.thehive.models.TheHiveSchemaDefinition
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.GDPR.{GDPRActor, GDPRCleanupSrv, GDPRSrv}
import org.cyvetra.thehive.services.async.AccessPropagationActor
import org.cyvetra.thehive.services.audits._
import org.cyvetra.thehive.services.auth.OAuth2Srv
import org.cyvetra.thehive.services.features.FeatureManager
import org.cyvetra.thehive.services.notification.notifiers._
import org.cyvetra.thehive.services.notification.triggers._
import org.cyvetra.thehive.services.notification.{Notification, NotificationSrv}
import org.cyvetra.thehive.services.session.{SessionActor, StoredSessionAuthProvider}
import org.cyvetra.thehive.services.ttp.{MitreImporter, PatternImportActor}
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import org.quartz.impl.StdSchedulerFactory
import play.api.cache.SyncCacheApi
import play.api.{Configuration, Mode}

import java.time.Clock
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import scala.collection.mutable
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._

/**
 * The core of the program: its schema, services, authentication and background actors. The other
 * modules read its members by name, and EnterpriseModule wires its classes from them by type, so
 * each type is given by one public member (the rest is private).
 */
@Module
class TheHiveModule(app: ScalligraphApplication) extends ScalligraphModule {
  /**
   * Members of the application repeated here so that other modules can take them with `import
   * theHiveModule._` and wire by type.
   */
  lazy val database: Database                       = app.database
  lazy val applicationConfig: ApplicationConfig     = app.applicationConfig
  lazy val configuration: Configuration             = app.configuration
  lazy val mode: Mode                               = app.environment.mode
  lazy val cache: SyncCacheApi                      = app.syncCacheApi
  lazy val materializer: Materializer               = app.materializer
  lazy val actionExecutionContext: ActionExecutionContext = app.executionContext
  lazy val pekkoScheduler: Scheduler                = app.actorSystem.scheduler
  /**
   * The blocking I/O dispatcher of the actor system, wrapped in its own type so that long graph
   * work runs there and not on the threads that serve requests.
   */
  lazy val backgroundEc: BackgroundExecutionContext = new BackgroundExecutionContext(app.actorSystem.dispatchers.lookup("pekko.actor.default-blocking-io-dispatcher"))
  lazy val httpContextConfig: HttpContextConfig     = new HttpContextConfig(app.httpConfiguration.context)
  lazy val proxyWSProvider: ProxyWSConfigProvider   = new ProxyWSConfigProvider(configuration)
  lazy val playServerOptions: PlayServerOptions     = PlayServerOptions(app.tempFileCreator)

  /**
   * The classic actor system seen through the typed API; the cluster singletons, the session actor
   * and the scheduler of gdprSrv all go through it.
   */
  private lazy val typedSystem: TypedActorSystem[Nothing] = app.actorSystem.toTyped
  /**
   * Implicit for the Futures built in this module, such as the Quartz stop hook; it is the same
   * context as actionExecutionContext.
   */
  private implicit lazy val ec: ExecutionContext          = actionExecutionContext

  /** Quartz jobs (GDPR cleanup, alert feeders…), in memory, started with the program */
  lazy val quartzScheduler: org.quartz.Scheduler = {
    // Jobs live in a RAMJobStore, so they are lost when the program stops and must be scheduled
    // again at each start; at most 4 jobs run at once.
    val properties = new Properties
    properties.setProperty("org.quartz.scheduler.instanceName", "security")
    properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true")
    properties.setProperty("org.quartz.threadPool.threadCount", "4")
    properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore")
    // start() runs on the first read of this member, and the stop hook then shuts the scheduler
    // down when the application stops.
    val scheduler = new StdSchedulerFactory(properties).getScheduler
    scheduler.start()
    app.applicationLifecycle.addStopHook(() => Future.successful(scheduler.shutdown()))
    scheduler
  }

  // Services
  lazy val eventSrv: EventSrv                       = new EventSrv(app.actorSystem)
  /**
   * The services below form one dependency graph with mutual references, for example auditSrv
   * takes organisationSrv and organisationSrv takes auditSrv; laziness decides which is built
   * first.
   */
  lazy val capabilitySrv: CapabilitySrv             = new CapabilitySrv(database, cache)
  lazy val storageSrv: StorageSrv                   = new StorageSrv(configuration)
  lazy val attachmentSrv: AttachmentSrv             = new AttachmentSrv(storageSrv)
  lazy val attachmentHashSrv: AttachmentHashSrv     = new AttachmentHashSrv(integrityCheckActor)
  lazy val auditSrv: AuditSrv                       = new AuditSrv(applicationConfig, auditStorageProviders, organisationSrv, userSrv, eventSrv)
  lazy val dashboardSrv: DashboardSrv               = new DashboardSrv(auditSrv)
  lazy val organisationSrv: OrganisationSrv =
    new OrganisationSrv(applicationConfig, auditSrv, dashboardSrv, attachmentSrv, integrityCheckActor, capabilitySrv, cache)
  lazy val userSrv: UserSrv                         = new UserSrv(auditSrv, attachmentSrv, organisationSrv, integrityCheckActor)
  lazy val localUserSrv: LocalUserSrv               = new LocalUserSrv(database, userSrv)
  lazy val profileSrv: ProfileSrv                   = new ProfileSrv(auditSrv, integrityCheckActor)
  lazy val configSrv: ConfigSrv                     = new ConfigSrv(organisationSrv, userSrv)
  lazy val shareSrv: ShareSrv                       = new ShareSrv(auditSrv, organisationSrv, caseSrv)
  lazy val customFieldSrv: CustomFieldSrv           = new CustomFieldSrv(auditSrv, integrityCheckActor)
  lazy val observableTypeSrv: ObservableTypeSrv     = new ObservableTypeSrv(auditSrv)
  lazy val observableSrv: ObservableSrv =
    new ObservableSrv(organisationSrv, customFieldSrv, observableTypeSrv, attachmentSrv, attachmentHashSrv, shareSrv, auditSrv, database, tagSrv)
  lazy val slaRuleSrv: SlaRuleSrv                   = new SlaRuleSrv(configuration, configSrv, organisationSrv, caseSrv, alertSrv, taskSrv, auditSrv)
  /**
   * The system UTC clock is passed in explicitly, as it is for caseLinkSrv, so that SLA times are
   * computed in UTC.
   */
  lazy val slaEvaluationSrv: SlaEvaluationSrv       = new SlaEvaluationSrvImpl(caseSrv, slaRuleSrv, capabilitySrv, Clock.systemUTC())
  lazy val taskSrv: TaskSrv                         = new TaskSrv(auditSrv, shareSrv, slaEvaluationSrv, slaRuleSrv, capabilitySrv, backgroundEc, database)
  lazy val logSrv: LogSrv                           = new LogSrv(auditSrv, attachmentSrv, taskSrv)
  lazy val pageSrv: PageSrv                         = new PageSrv(auditSrv, organisationSrv)
  lazy val pageTemplateSrv: PageTemplateSrv         = new PageTemplateSrv(organisationSrv, auditSrv)
  lazy val caseStatusSrv: CaseStatusSrv             = new CaseStatusSrv(integrityCheckActor, cache, applicationConfig)
  lazy val alertStatusSrv: AlertStatusSrv           = new AlertStatusSrv(integrityCheckActor, cache, applicationConfig)
  lazy val impactStatusSrv: ImpactStatusSrv         = new ImpactStatusSrv
  lazy val caseSrv: CaseSrv = new CaseSrv(
    organisationSrv,
    customFieldSrv,
    userSrv,
    attachmentSrv,
    auditSrv,
    shareSrv,
    profileSrv,
    taskSrv,
    observableSrv,
    pageSrv,
    caseStatusSrv,
    slaEvaluationSrv,
    slaRuleSrv,
    capabilitySrv,
    backgroundEc,
    database,
    tagSrv
  )
  lazy val alertSrv: AlertSrv = new AlertSrv(
    organisationSrv,
    customFieldSrv,
    userSrv,
    attachmentSrv,
    auditSrv,
    observableSrv,
    alertStatusSrv,
    slaEvaluationSrv,
    slaRuleSrv,
    capabilitySrv,
    backgroundEc,
    database,
    tagSrv
  )
  lazy val caseTemplateSrv: CaseTemplateSrv         = new CaseTemplateSrv(auditSrv, organisationSrv)
  lazy val commentSrv: CommentSrv                   = new CommentSrv(auditSrv, organisationSrv, caseSrv, alertSrv, database)
  lazy val customEventSrv: CustomEventSrv           = new CustomEventSrv(auditSrv, caseSrv)
  lazy val patternSrv: PatternSrv                   = new PatternSrv(auditSrv)
  lazy val procedureSrv: ProcedureSrv               = new ProcedureSrv(auditSrv, patternSrv, organisationSrv)
  lazy val tacticSrv: TacticSrv                     = new TacticSrv
  lazy val catalogOfPatternSrv: CatalogOfPatternSrv = new CatalogOfPatternSrv(auditSrv, organisationSrv)
  lazy val tagSrv: TagSrv                           = new TagSrv
  lazy val taxonomySrv: TaxonomySrv                 = new TaxonomySrv(organisationSrv)
  lazy val searchSrv: SearchSrv                     = new SearchSrv(organisationSrv)
  lazy val brandingSrv: BrandingSrv                 = new BrandingSrv(attachmentSrv)
  lazy val listViewSrv: ListViewSrv                 = new ListViewSrv
  lazy val timelineSrv: TimelineSrv                 = new TimelineSrv(organisationSrv, customFieldSrv, observableSrv, taskSrv, logSrv)
  lazy val caseLinkSrv: CaseLinkSrv                 = new CaseLinkSrv(customFieldSrv, organisationSrv, caseSrv, Clock.systemUTC(), auditSrv)
  lazy val caseReportSrv: CaseReportSrv =
    new CaseReportSrv(organisationSrv, customFieldSrv, shareSrv, storageSrv, auditSrv, materializer, database)
  lazy val caseReportTemplateSrv: CaseReportTemplateSrv =
    new CaseReportTemplateSrv(applicationConfig, database, organisationSrv, customFieldSrv, attachmentSrv)
  lazy val resetPasswordSrv: ResetPasswordSrv       = new ResetPasswordSrv(applicationConfig, authSrv, userSrv, attachmentSrv, brandingSrv, auditSrv)
  lazy val streamSrv: StreamSrv                     = new StreamSrv(eventSrv, app.actorSystem)
  lazy val featureManager: FeatureManager           = new FeatureManager(configuration, database, eventSrv, app.actorSystem)
  lazy val oAuth2Srv: OAuth2Srv                     = new OAuth2Srv(app.wsClient)
  lazy val organisationService: OrganisationService[Future] = new OrganisationServiceFuture(database, organisationSrv)
  lazy val orchestratorConfigSrv: OrchestratorConfigSrv     = new OrchestratorConfigSrv(applicationConfig)
  lazy val llmProvidersSrv: LlmProvidersSrv                 = new LlmProvidersSrv(new JanusGraphLlmProviders)
  lazy val gdprCleanupSrv: GDPRCleanupSrv =
    new GDPRCleanupSrv(database, alertSrv, caseSrv, attachmentSrv, auditSrv, capabilitySrv, materializer)
  /**
   * Takes the typed scheduler and the implicit execution context in a second parameter list, and
   * talks to the GDPR singleton through gdprActor.
   */
  lazy val gdprSrv: GDPRSrv = new GDPRSrv(gdprActor)(typedSystem.scheduler, ec)

  /**
   * Both audit stores are handed to AuditSrv in this order: the graph store first, then the
   * Elasticsearch one.
   */
  private lazy val auditStorageProviders: Seq[AuditStorageProvider] = Seq(
    new AuditStorageJanusgraphProvider(database, userSrv, caseSrv, observableSrv, taskSrv, organisationSrv, customFieldSrv),
    new AuditStorageElasticsearchProvider(configuration, organisationSrv, database, materializer)
  )

  // Notifications: other modules add built-in notifications and notifiers
  lazy val templateEngine: TemplateEngine             = new TemplateEngine(database)
  /**
   * One pool of web service clients, built with the proxy configuration and shared by the three
   * built-in notifiers.
   */
  private lazy val wsPool: WsPool                     = new WsPool(proxyWSProvider, materializer)
  /**
   * Appended to by other modules; notificationSrv copies this buffer and notifierProviders with
   * toSeq when it is first built, so only entries already added by then reach it.
   */
  val builtInNotifications: mutable.Buffer[Notification] = mutable.Buffer.empty
  val notifierProviders: mutable.Buffer[NotifierProvider] = mutable.Buffer(
    new HttpRequestProvider(applicationConfig, database, organisationSrv, templateEngine, wsPool, oAuth2Srv),
    new SlackProvider(applicationConfig, database, organisationSrv, wsPool, templateEngine),
    new TeamsProvider(applicationConfig, database, organisationSrv, wsPool, templateEngine)
  )
  /**
   * Objects such as AlertSlaAtRiskProvider are used as they are; the four plain triggers at the
   * end are each wrapped in a SimpleTriggerProvider.
   */
  private lazy val triggerProviders: Seq[TriggerProvider] =
    Seq(
      new AlertObservableCreatedProvider,
      AlertSlaAtRiskProvider,
      AlertSlaOverdueProvider,
      new CaseObservableCreatedProvider,
      new NoEventProvider,
      new ObservableCreatedProvider,
      new TaskClosedProvider,
      new TaskMandatoryProvider
    ) ++ Seq(ActionFinished, AlertAssigned, AlertClosed, AlertImported).map(new SimpleTriggerProvider(_))
  /**
   * init() reads this member, so it is built no later than the start of the program.
   */
  lazy val notificationSrv: NotificationSrv =
    new NotificationSrv(
      database,
      organisationSrv,
      userSrv,
      triggerProviders,
      notifierProviders.toSeq,
      builtInNotifications.toSeq,
      capabilitySrv,
      eventSrv,
      app.actorSystem
    )

  /** The connectors that the modules of the program add, for their status */
  val connectors: mutable.Buffer[() => Connector] = mutable.Buffer.empty

  // Authentication: the services of `auth.providers`, with the second factor on top
  lazy val organisationNameGetter: RequestOrganisation = new RequestOrganisation()
  /**
   * A system actor of this node, not a cluster singleton, so each node has its own session actor.
   */
  lazy val sessionActor: ActorRef[SessionActor.Command] = typedSystem.systemActorOf(SessionActor(applicationConfig), "session")
  private lazy val authSrvProviders: Seq[AuthSrvProvider] = Seq(
    new StoredSessionAuthProvider(localUserSrv, sessionActor, organisationNameGetter, typedSystem, capabilitySrv, actionExecutionContext),
    new BasicAuthProvider(authSrv, organisationNameGetter, capabilitySrv),
    new LocalPasswordAuthProvider(database, userSrv, localUserSrv, auditSrv),
    new LocalKeyAuthProvider(database, userSrv, localUserSrv, auditSrv, organisationNameGetter, capabilitySrv),
    new HtPasswdAuthSrvProvider(localUserSrv)
  )
  /**
   * Every authentication request goes through this service, which combines the providers of the
   * list above with the second factor.
   */
  lazy val authSrv: TOTPAuthSrv = new TOTPAuthSrv(applicationConfig, authSrvProviders, capabilitySrv, database, userSrv)

  /**
   * Two request layers share authSrv and errorHandler: the endpoint-based one, used by the
   * capability endpoint, and the action-based one, used by the capability entrypoint.
   */
  lazy val entrypointWithEndpoint: EntrypointWithEndpoint =
    new EntrypointWithEndpoint(authSrv, playServerOptions, app.httpConfiguration, errorHandler, materializer, actionExecutionContext)
  lazy val entrypoint: Entrypoint =
    new Entrypoint(authSrv, organisationNameGetter, app.defaultActionBuilder, errorHandler, actionExecutionContext, configuration)
  lazy val capabilityEndpoint: CapabilityEndpoint   = new CapabilityEndpoint(entrypointWithEndpoint, capabilitySrv)
  lazy val licenseEntrypoint: CapabilityEntrypoint  = new CapabilityEntrypoint(entrypoint, app.defaultActionBuilder, capabilitySrv, actionExecutionContext)

  // Actors
  private def singleton[M](name: String, behavior: => org.apache.pekko.actor.typed.Behavior[M]): ActorRef[M] =
    // One instance of the behavior runs in the whole cluster, and each caller gets a reference
    // that routes to it; the behavior is restarted after any Exception. The by-name argument is
    // evaluated once, when the singleton is set up.
    ClusterSingleton(typedSystem).init(SingletonActor(Behaviors.supervise(behavior).onFailure[Exception](SupervisorStrategy.restart), name))

  /**
   * The checks of this module; each takes the database and the service of the entity it checks,
   * and most also take the cache.
   */
  private lazy val integrityChecks: Seq[CheckBase[_]] = Seq(
    new UserIntegrityCheck(database, userSrv, cache),
    new ProfileIntegrityCheck(database, profileSrv, cache),
    new CustomFieldIntegrityCheck(database, customFieldSrv, cache),
    new ObservableTypeIntegrityCheck(database, observableTypeSrv, cache),
    new CaseStatusIntegrityCheck(database, caseStatusSrv, cache),
    new AlertStatusIntegrityCheck(database, alertStatusSrv, cache),
    new AttachmentHashIntegrityCheck(database, attachmentHashSrv, cache),
    new PatternIntegrityCheck(patternSrv, database),
    new ShareIntegrityCheck(database, shareSrv, profileSrv),
    new ProcedureIntegrityCheck(database, procedureSrv, organisationSrv)
  )
  /** The integrity checks of the other modules, added when they are built; the check actor reads the list at each request */
  val extraIntegrityChecks: mutable.Buffer[CheckBase[_]] = new CopyOnWriteArrayList[CheckBase[_]]().asScala
  /**
   * Checks run every 30 seconds at first and every 6 hours after that; they run on the blocking
   * dispatcher.
   */
  lazy val integrityCheckActor: ActorRef[IntegrityCheck.Request] =
    singleton("integrity-check", IntegrityCheck(integrityChecks ++ extraIntegrityChecks, 30.seconds, Some(6.hours), backgroundEc))
  /**
   * Checks of access propagation for cases, comments and case reports; init() sends
   * CheckPendingPropagations so that work left over from an earlier run is done at start.
   */
  lazy val accessPropagationActor: ActorRef[AccessPropagationActor.Message] =
    singleton("access-propagation", AccessPropagationActor(caseSrv, Seq(commentSrv, caseReportSrv), database))
  /**
   * Receives the Quartz scheduler, which it can use to plan the cleanup jobs of gdprCleanupSrv.
   */
  lazy val gdprActor: ActorRef[GDPRActor.Request] = singleton("gdpr", GDPRActor.behavior(gdprCleanupSrv, quartzScheduler, applicationConfig))
  /**
   * Its settings come from the `sla.poll` section of the configuration, read when this member is
   * first read.
   */
  lazy val slaPollerActor: ActorRef[SlaPollerActor.SlaPollTick.type] =
    singleton(
      "sla-poller",
      SlaPollerActor(
        database,
        applicationConfig.item[SlaPollConfig]("sla.poll", "Polling of the SLA states").get,
        slaRuleSrv,
        caseSrv,
        alertSrv,
        taskSrv,
        auditSrv,
        capabilitySrv,
        backgroundEc
      )
    )
  /**
   * The MITRE importer is built here for this actor alone and is not shared with other members.
   */
  lazy val patternImportActor: ActorRef[PatternImportActor.Message] =
    singleton(
      "pattern-import",
      PatternImportActor(
        database,
        patternSrv,
        catalogOfPatternSrv,
        organisationSrv,
        new MitreImporter(database, patternSrv, tacticSrv, catalogOfPatternSrv, materializer),
        backgroundEc
      )
    )
  /**
   * A public member, not private, so that other code can run the same import as the actor.
   */
  lazy val taxonomyImporter: org.cyvetra.thehive.services.taxonomy.TaxonomyImporter =
    new org.cyvetra.thehive.services.taxonomy.TaxonomyImporter(database, taxonomySrv, tagSrv, materializer)
  /** Imports the taxonomies of the resources (tlp, PAP, severity) once the database has none */
  lazy val taxonomyImportActor: ActorRef[org.cyvetra.thehive.services.taxonomy.TaxonomyImportActor.LoadTaxonomies.type] =
    // Runs as a singleton, so only one node in the cluster imports the taxonomies.
    singleton(
      "taxonomy-import",
      org.cyvetra.thehive.services.taxonomy.TaxonomyImportActor(
        database,
        taxonomyImporter,
        taxonomySrv,
        organisationSrv,
        backgroundEc
      )
    )
  /** The live flow of the audits, on each node */
  lazy val flowActor: ClassicActorRef =
    // A plain classic actor on each node, not a singleton; the lazy val creates it once, so the
    // name "flow" is used only once in the actor system.
    app.actorSystem.actorOf(Props(new FlowActor(cache, organisationSrv, customFieldSrv, database, applicationConfig, eventSrv, auditSrv)), "flow")

  // Registration happens in the constructor, not in init(), so the schema and the capabilities are
  // in place before any module's init() runs.
  app.schemas += TheHiveSchemaDefinition
  capabilitySrv.registerCapabilities(TheHiveCapabilities.fromPlan)
  // The quota checker gets the cluster, with user, organisation, case template and dashboard
  // services, to count what the plan limits.
  capabilitySrv.registerQuota(
    TheHiveCapabilities.quotasFromPlan,
    TheHiveCapabilities.quotaChecker(userSrv, organisationSrv, Cluster(app.actorSystem), caseTemplateSrv, dashboardSrv)
  )

  /**
   * Only the first line calls a method; the other bare references force their lazy vals, which
   * starts the services and actors.
   */
  override def init(): Unit = {
    featureManager.init()
    notificationSrv
    streamSrv
    flowActor
    integrityCheckActor
    // Sending the message both builds the actor and asks it to finish the propagations still
    // pending.
    accessPropagationActor ! AccessPropagationActor.CheckPendingPropagations
    gdprActor
    slaPollerActor
    patternImportActor
    taxonomyImportActor
    ()
  }
}
