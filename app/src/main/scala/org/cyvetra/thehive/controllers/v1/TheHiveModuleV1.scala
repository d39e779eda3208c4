/*
 * Wires the v1 API together with macwire. It builds the shared Properties, every v1 controller,
 * the query executor and the model description from the services of TheHiveModule. It also
 * registers routers, the query executor, SLA condition properties and a notification with the
 * application. Most members are lazy and are built on first use. The class-body statements (the
 * entityDescriptions buffer, the SLA registrations and the router additions) run at construction,
 * in source order. Routers are added as thunks in this order: API documentation, export fields,
 * endpoint controllers, then the legacy router under /api/v1. The buffers entityDescriptions and
 * cortexFunctionExecutors can be appended to by other modules.
 */
package org.cyvetra.thehive.controllers.v1

import com.softwaremill.macwire.Module
import org.cyvetra.scalligraph.controllers.{BaseCtrl, ScalligraphServerInterpreter}
import org.cyvetra.scalligraph.{ScalligraphApplication, ScalligraphModule}
import org.cyvetra.thehive.TheHiveModule
import play.api.routing.SimpleRouter

/**
 * The API v1: its controllers, served under /api/v1 by their endpoints, and its query executor.
 * The other modules read its controllers by name (or by type, through `import theHiveModuleV1._`).
 */
@Module
class TheHiveModuleV1(app: ScalligraphApplication) extends ScalligraphModule {
  /**
   * The import below makes every service name used in this class resolve against this
   * TheHiveModule instance, which is fetched from the application on first use.
   */
  lazy val theHiveModule: TheHiveModule = app.getModule[TheHiveModule]
  import theHiveModule._

  /**
   * A single instance is shared by the controllers and the query executor. It is forced at
   * construction, because entityDescriptions builds the query executor and the SLA registrations
   * read its properties.
   */
  lazy val properties: Properties = new Properties(
    alertSrv,
    alertStatusSrv,
    caseSrv,
    caseStatusSrv,
    impactStatusSrv,
    patternSrv,
    tacticSrv,
    catalogOfPatternSrv,
    profileSrv,
    taxonomySrv,
    pageSrv,
    pageTemplateSrv,
    taskSrv,
    userSrv,
    caseTemplateSrv,
    observableTypeSrv,
    searchSrv,
    dashboardSrv,
    attachmentSrv,
    customFieldSrv,
    organisationSrv
  )

  // Controllers of cases, tasks, logs, shares, case templates, custom fields, tags and taxonomies
  lazy val caseRenderer: CaseRenderer = new CaseRenderer(alertSrv, caseSrv, slaRuleSrv, capabilitySrv, organisationSrv, customFieldSrv)
  /**
   * caseRenderer is shared with taskCtrl, and observableUtils with alertCtrl and observableCtrl.
   */
  lazy val caseCtrl: CaseCtrl = new CaseCtrl(
    capabilityEndpoint,
    properties,
    database,
    caseSrv,
    caseTemplateSrv,
    caseStatusSrv,
    userSrv,
    customFieldSrv,
    organisationSrv,
    profileSrv,
    shareSrv,
    taskSrv,
    alertSrv,
    observableSrv,
    auditSrv,
    capabilitySrv,
    caseRenderer,
    observableUtils,
    httpContextConfig
  )
  lazy val taskCtrl: TaskCtrl =
    new TaskCtrl(capabilityEndpoint, properties, database, taskSrv, caseSrv, userSrv, organisationSrv, shareSrv, caseRenderer)
  lazy val logCtrl: LogCtrl = new LogCtrl(capabilityEndpoint, properties, database, logSrv, taskSrv, attachmentSrv, auditSrv, httpContextConfig)
  lazy val shareCtrl: ShareCtrl =
    new ShareCtrl(capabilityEndpoint, properties, database, shareSrv, caseSrv, taskSrv, observableSrv, organisationSrv, profileSrv)
  lazy val caseTemplateCtrl: CaseTemplateCtrl =
    new CaseTemplateCtrl(capabilityEndpoint, properties, database, caseTemplateSrv, pageTemplateSrv, customFieldSrv)
  lazy val customFieldCtrl: CustomFieldCtrl = new CustomFieldCtrl(capabilityEndpoint, properties, database, customFieldSrv, auditSrv)
  lazy val tagCtrl: TagCtrl                 = new TagCtrl(capabilityEndpoint, properties, database, tagSrv, organisationSrv)
  /**
   * Like patternCtrl, this controller takes app.executionContext rather than
   * actionExecutionContext; importZip maps the importer's future on it.
   */
  lazy val taxonomyCtrl: TaxonomyCtrl = new TaxonomyCtrl(
    capabilityEndpoint,
    properties,
    taxonomyImporter,
    taxonomySrv,
    tagSrv,
    database,
    app.executionContext
  )

  // Controllers of alerts, observables, observable types, procedures and patterns
  lazy val observableUtils: ObservableUtils = new ObservableUtils(attachmentSrv, alertSrv, caseSrv)
  lazy val alertCtrl: AlertCtrl = new AlertCtrl(
    capabilityEndpoint,
    properties,
    database,
    alertSrv,
    alertStatusSrv,
    caseSrv,
    caseTemplateSrv,
    observableTypeSrv,
    attachmentSrv,
    procedureSrv,
    patternSrv,
    organisationSrv,
    customFieldSrv,
    userSrv,
    observableUtils,
    observableSrv,
    httpContextConfig
  )
  lazy val observableCtrl: ObservableCtrl = new ObservableCtrl(
    capabilityEndpoint,
    properties,
    database,
    observableSrv,
    observableTypeSrv,
    caseSrv,
    alertSrv,
    observableUtils,
    httpContextConfig
  )
  lazy val observableTypeCtrl: ObservableTypeCtrl = new ObservableTypeCtrl(capabilityEndpoint, database, observableTypeSrv, searchSrv)
  lazy val procedureCtrl: ProcedureCtrl = new ProcedureCtrl(capabilityEndpoint, properties, database, procedureSrv, patternSrv, caseSrv, alertSrv)
  /**
   * The MitreImporter is created inline and is not kept as a member of the module, so only
   * patternCtrl holds it.
   */
  lazy val patternCtrl: PatternCtrl = new PatternCtrl(
    capabilityEndpoint,
    properties,
    database,
    patternSrv,
    caseSrv,
    catalogOfPatternSrv,
    new org.cyvetra.thehive.services.ttp.MitreImporter(database, patternSrv, tacticSrv, catalogOfPatternSrv, materializer),
    app.executionContext
  )

  // Controllers of authentication, users, organisations, profiles and dashboards
  lazy val authenticationCtrl: AuthenticationCtrl =
    new AuthenticationCtrl(capabilityEndpoint, database, authSrv, userSrv, organisationSrv, capabilitySrv, auditSrv, app.httpConfiguration)
  lazy val userCtrl: UserCtrl =
    new UserCtrl(capabilityEndpoint, properties, database, authSrv, userSrv, organisationSrv, profileSrv, attachmentSrv, capabilitySrv, featureManager, auditSrv)
  lazy val organisationCtrl: OrganisationCtrl =
    new OrganisationCtrl(capabilityEndpoint, properties, database, organisationSrv, attachmentSrv, auditSrv, configuration)
  lazy val profileCtrl: ProfileCtrl     = new ProfileCtrl(capabilityEndpoint, properties, database, profileSrv, auditSrv)
  lazy val dashboardCtrl: DashboardCtrl =
    new DashboardCtrl(capabilityEndpoint, properties, database, dashboardSrv, organisationSrv, userSrv, capabilitySrv, auditSrv)

  // Query API, API documentation, describe, status and administration
  lazy val queryCtrl: QueryCtrl = new QueryCtrl(capabilityEndpoint, app.getQueryExecutor(1))
  /**
   * Building this forces queryExecutor, which in turn forces properties.
   */
  lazy val theHiveModelDescription: TheHiveModelDescription = new TheHiveModelDescription(queryExecutor, customFieldSrv, database)

  /** The entity descriptions of each API version; other modules add theirs */
  val entityDescriptions: scala.collection.mutable.Buffer[(Int, org.cyvetra.thehive.controllers.ModelDescription)] =
    // This is a strict val, so theHiveModelDescription is built when the module is constructed.
    // The buffer starts with version 1 mapped to this module's description.
    scala.collection.mutable.Buffer(1 -> theHiveModelDescription)
  /**
   * toSeq copies the buffer when describeCtrl is first built, so descriptions appended later are
   * not seen. SlaRuleCtrl instead wraps the buffer lazily.
   */
  lazy val describeCtrl: DescribeCtrl = new DescribeCtrl(capabilityEndpoint, cache, applicationConfig, entityDescriptions.toSeq)
  lazy val statusCtrl: StatusCtrl =
    // connectors.map(_()) calls each connector function when statusCtrl is first built.
    new StatusCtrl(
      capabilityEndpoint,
      authSrv,
      capabilitySrv,
      featureManager,
      connectors.map(_()).toSeq,
      patternImportActor,
      app.schemas.toSeq,
      database,
      configuration,
      app.actorSystem
    )
  lazy val adminCtrl: AdminCtrl = new AdminCtrl(capabilityEndpoint, database, app.schemas.toSeq, integrityCheckActor, app.actorSystem, actionExecutionContext)

  /** The API documentation: /api/v1/docs/index.html (ReDoc) and /api/v1/docs/docs.yaml (OpenAPI) */
  lazy val apiDocumentationEndpoints: List[sttp.tapir.server.ServerEndpoint[Any, scala.concurrent.Future]] =
    // The ReDoc page and the OpenAPI document are served under api/v1/docs, relative to the HTTP
    // context, titled API, with the build version.
    org.cyvetra.thehive.controllers.TapirUtils.toRedocEndpoints[scala.concurrent.Future](
      "API",
      org.cyvetra.thehive.build.BuildInfo.version,
      org.cyvetra.thehive.documentation.v1.ApiDocumentation.publicDocumentedEndpoints,
      app.httpConfiguration.context,
      "api/v1/docs"
    )(org.cyvetra.thehive.documentation.v1.ApiDocumentation.document)
  // The router is added as a thunk, so the documentation endpoints and their routes are built only
  // when the application asks for its routers.
  app.routers += (() =>
    SimpleRouter(
      new org.cyvetra.scalligraph.controllers.ServerEndpointRouter(
        new org.cyvetra.scalligraph.controllers.PlayTapirServer(playServerOptions, app.httpConfiguration)(materializer),
        apiDocumentationEndpoints
      )(actionExecutionContext).routes
    )
  )

  // Controllers of comments, pages, timelines, statuses, list views, branding, attachments and SLA rules
  lazy val alertStatusCtrl: AlertStatusCtrl = new AlertStatusCtrl(capabilityEndpoint, properties, database, alertStatusSrv)
  lazy val caseStatusCtrl: CaseStatusCtrl   = new CaseStatusCtrl(capabilityEndpoint, properties, database, caseStatusSrv)
  lazy val catalogOfPatternCtrl: CatalogOfPatternCtrl =
    new CatalogOfPatternCtrl(capabilityEndpoint, properties, database, catalogOfPatternSrv)
  lazy val commentCtrl: CommentCtrl =
    new CommentCtrl(capabilityEndpoint, properties, database, alertSrv, commentSrv, caseSrv, organisationSrv, customFieldSrv)
  lazy val customEventCtrl: CustomEventCtrl =
    new CustomEventCtrl(capabilityEndpoint, properties, database, customEventSrv, caseSrv, organisationSrv, customFieldSrv)
  lazy val pageCtrl: PageCtrl = new PageCtrl(capabilityEndpoint, properties, database, pageSrv, caseSrv, organisationSrv, customFieldSrv)
  lazy val pageTemplateCtrl: PageTemplateCtrl =
    new PageTemplateCtrl(capabilityEndpoint, properties, database, pageTemplateSrv, organisationSrv, customFieldSrv)
  lazy val permissionCtrl: PermissionCtrl = new PermissionCtrl(capabilityEndpoint)
  lazy val featureCtrl: FeatureCtrl       = new FeatureCtrl(entrypointWithEndpoint, featureManager)
  lazy val listViewCtrl: ListViewCtrl     = new ListViewCtrl(capabilityEndpoint, listViewSrv, organisationSrv, database, properties)
  lazy val zipUtils: ZipUtils             = new ZipUtils(applicationConfig, app.tempFileCreator)
  /**
   * One instance is shared by attachmentCtrl, brandingCtrl and caseReportTemplateCtrl.
   */
  lazy val attachmentUtils: AttachmentUtils =
    new AttachmentUtils(organisationSrv, customFieldSrv, attachmentSrv)(httpContextConfig)
  lazy val attachmentCtrl: AttachmentCtrl = new AttachmentCtrl(
    capabilityEndpoint,
    properties,
    database,
    attachmentSrv,
    caseSrv,
    alertSrv,
    observableSrv,
    organisationSrv,
    customFieldSrv,
    userSrv,
    attachmentUtils,
    zipUtils,
    httpContextConfig,
    actionExecutionContext
  )
  lazy val brandingCtrl: BrandingCtrl = new BrandingCtrl(capabilityEndpoint, brandingSrv, attachmentUtils, database)
  lazy val caseLinkCtrl: CaseLinkCtrl =
    // The link controller reads time from a UTC system clock.
    new CaseLinkCtrl(capabilityEndpoint, database, caseSrv, caseLinkSrv, organisationSrv, customFieldSrv, java.time.Clock.systemUTC())
  /** The entity descriptions are read when the SLA rules are described, after the init of every module */
  lazy val slaRuleCtrl: SlaRuleCtrl = new SlaRuleCtrl(
    capabilityEndpoint,
    properties,
    database,
    slaRuleSrv,
    organisationSrv,
    customFieldSrv,
    cache,
    applicationConfig,
    LazyList.empty.lazyAppendedAll(entityDescriptions)
  )
  /** The properties that the conditions of the SLA rules on alerts, cases and tasks may test */
  slaRuleSrv.registerConditionProperties(
    org.cyvetra.thehive.models.SlaEntityType.Alert,
    properties.alert,
    scala.reflect.runtime.universe.typeOf[org.cyvetra.scalligraph.traversal.Traversal.V[org.cyvetra.thehive.models.Alert]]
  )
  // Like the alert registration above, this runs at construction. Each SLA entity type is paired
  // with its public properties and the runtime type of its vertex traversal.
  slaRuleSrv.registerConditionProperties(
    org.cyvetra.thehive.models.SlaEntityType.Case,
    properties.`case`,
    scala.reflect.runtime.universe.typeOf[org.cyvetra.scalligraph.traversal.Traversal.V[org.cyvetra.thehive.models.Case]]
  )
  slaRuleSrv.registerConditionProperties(
    org.cyvetra.thehive.models.SlaEntityType.Task,
    properties.task,
    scala.reflect.runtime.universe.typeOf[org.cyvetra.scalligraph.traversal.Traversal.V[org.cyvetra.thehive.models.Task]]
  )
  lazy val timelineCtrl: TimelineCtrl =
    new TimelineCtrl(capabilityEndpoint, caseSrv, timelineSrv, database, organisationSrv, customFieldSrv, httpContextConfig)
  /** Built for the functions; the case archive endpoints are served by the enterprise ImportExportCtrl */
  lazy val caseImportExportCtrl: CaseImportExportCtrl = new CaseImportExportCtrl(
    capabilityEndpoint,
    caseSrv,
    observableTypeSrv,
    userSrv,
    organisationSrv,
    customFieldSrv,
    attachmentSrv,
    commentSrv,
    logSrv,
    pageSrv,
    patternSrv,
    procedureSrv,
    customEventSrv,
    database,
    actionExecutionContext,
    httpContextConfig
  )
  /**
   * A single Markdown renderer is shared: it is passed on its own and also given to the DOCX
   * renderer, which runs on backgroundEc.
   */
  lazy val caseReportRenderers: org.cyvetra.thehive.services.reports.CaseReportRenderers = {
    val markdown = new org.cyvetra.thehive.services.reports.CaseReportRendererMd
    org.cyvetra.thehive.services.reports.CaseReportRenderers(
      new org.cyvetra.thehive.services.reports.CaseReportRendererHtml(applicationConfig),
      markdown,
      new org.cyvetra.thehive.services.reports.CaseReportRendererDocx(backgroundEc, markdown)
    )
  }
  lazy val caseReportDataSrv: org.cyvetra.thehive.services.reports.CaseReportDataSrv = new org.cyvetra.thehive.services.reports.CaseReportDataSrv(
    database,
    userSrv,
    queryExecutor,
    observableSrv,
    taskSrv,
    procedureSrv,
    patternSrv,
    alertSrv,
    organisationSrv,
    customFieldSrv,
    attachmentSrv,
    timelineSrv,
    caseSrv,
    cache
  )
  lazy val caseReportCtrl: CaseReportCtrl = new CaseReportCtrl(
    database,
    caseReportSrv,
    caseReportTemplateSrv,
    caseReportRenderers,
    caseReportDataSrv,
    capabilityEndpoint,
    caseSrv,
    organisationSrv,
    customFieldSrv,
    backgroundEc,
    actionExecutionContext,
    materializer,
    httpContextConfig
  )
  lazy val caseReportTemplateCtrl: CaseReportTemplateCtrl = new CaseReportTemplateCtrl(
    caseReportTemplateSrv,
    capabilityEndpoint,
    database,
    attachmentSrv,
    organisationSrv,
    customFieldSrv,
    attachmentUtils,
    httpContextConfig,
    actionExecutionContext
  )
  lazy val entityRenderer: EntityRenderer = new EntityRenderer(caseSrv, organisationSrv, cache, database, httpContextConfig)
  /** The queries of the entities of any type: listAny and getAny */
  lazy val anyEntityQueries: WithExtraQueries = new WithExtraQueries {
    // Because this is a def, the four any-entity queries are rebuilt on each call. entityRenderer
    // is passed by name and is read only when a page or an output is rendered.
    override def extraQueries: Seq[org.cyvetra.scalligraph.query.ParamQuery[_]] = TheHiveQueryExecutor.anyEntityQueries(entityRenderer)
  }
  /** A new organisation gets the default case report templates (organisation.defaultCaseReportTemplates) */
  builtInNotifications += caseReportTemplateSrv.createDefaultTemplateOnOrgCreation

  // The routes of LegacyRouter: charts, monitoring, search, statistics, configuration, export, password reset and GDPR
  lazy val chartCtrl: ChartCtrl           = new ChartCtrl(entrypoint, database, queryExecutor)
  /**
   * chartCtrl, searchCtrl, statsCtrl and monitoringCtrl are built on entrypoint rather than
   * capabilityEndpoint and are reached only through legacyRouter.
   */
  lazy val monitoringCtrl: MonitoringCtrl = new MonitoringCtrl(entrypoint, configuration, storageSrv)
  lazy val searchCtrl: SearchCtrl         = new SearchCtrl(entrypoint, database, queryExecutor)
  lazy val statsCtrl: StatsCtrl           = new StatsCtrl(entrypoint, database, queryExecutor)
  lazy val exportCtrl: ExportCtrl         = new ExportCtrl(entrypoint, capabilityEndpoint, customFieldSrv, queryExecutor, database)
  lazy val configCtrl: ConfigCtrl =
    // userConfigContext is fetched from EnterpriseModule when configCtrl is first built.
    // configCtrl sits both in legacyRouter and in controllers.
    new ConfigCtrl(entrypoint, capabilityEndpoint, database, applicationConfig, configSrv, organisationSrv, app.getModule[org.cyvetra.thehive.enterprise.EnterpriseModule].userConfigContext)
  lazy val auditCtrl: AuditCtrl = new AuditCtrl(
    capabilityEndpoint,
    database,
    auditSrv,
    streamSrv,
    flowActor,
    caseSrv,
    entityRenderer,
    app.actorSystem.scheduler,
    organisationSrv,
    customFieldSrv
  )(actionExecutionContext)
  lazy val gdprCtrl: GDPRCtrl             = new GDPRCtrl(capabilityEndpoint, gdprSrv, actionExecutionContext)
  lazy val resetPasswordCtrl: ResetPasswordCtrl = new ResetPasswordCtrl(
    app.environment,
    licenseEntrypoint,
    database,
    userSrv,
    resetPasswordSrv,
    streamSrv,
    backgroundEc,
    app.fileMimeTypes,
    app.httpConfiguration,
    applicationConfig,
    cache,
    organisationSrv,
    actionExecutionContext
  )
  /**
   * The router is registered with the /api/v1 prefix, after the endpoint controllers.
   */
  lazy val legacyRouter: LegacyRouter =
    new LegacyRouter(chartCtrl, monitoringCtrl, searchCtrl, statsCtrl, exportCtrl, configCtrl, resetPasswordCtrl, gdprCtrl)

  // the export fields, the only action of these controllers that is served by its endpoint
  app.routers += (() => SimpleRouter(interpreter.toRoutes(exportCtrl)))

  // For the functions of EnterpriseModule: the Cortex jobs and actions, through the executors that the Cortex connector registers
  val cortexFunctionExecutors: scala.collection.mutable.Buffer[CortexFunctionCtrl.CortexFunctionExecutor] = scala.collection.mutable.Buffer.empty
  /**
   * The buffer is wrapped in a LazyList, so it is read only when first traversed; executors
   * appended before that point are included.
   */
  lazy val cortexFunctionCtrl: CortexFunctionCtrl =
    new CortexFunctionCtrl(LazyList.empty.lazyAppendedAll(cortexFunctionExecutors), organisationSrv, customFieldSrv)

  /** The controllers served by their endpoints */
  lazy val controllers: Seq[BaseCtrl] = Seq(
    // cases
    caseCtrl,
    taskCtrl,
    logCtrl,
    shareCtrl,
    caseTemplateCtrl,
    customFieldCtrl,
    tagCtrl,
    taxonomyCtrl,
    // alerts
    alertCtrl,
    observableCtrl,
    observableTypeCtrl,
    procedureCtrl,
    patternCtrl,
    // users
    authenticationCtrl,
    userCtrl,
    organisationCtrl,
    profileCtrl,
    dashboardCtrl,
    // query
    queryCtrl,
    describeCtrl,
    statusCtrl,
    adminCtrl,
    // case work
    alertStatusCtrl,
    caseStatusCtrl,
    catalogOfPatternCtrl,
    commentCtrl,
    customEventCtrl,
    pageCtrl,
    pageTemplateCtrl,
    permissionCtrl,
    featureCtrl,
    listViewCtrl,
    attachmentCtrl,
    brandingCtrl,
    caseLinkCtrl,
    slaRuleCtrl,
    timelineCtrl,
    caseReportCtrl,
    caseReportTemplateCtrl,
    auditCtrl,
    configCtrl
  )

  /** The controllers that add entities, properties or queries to the query API */
  lazy val queryableControllers: Seq[WithExtraQueries] = Seq(
    // cases
    caseCtrl,
    taskCtrl,
    logCtrl,
    shareCtrl,
    caseTemplateCtrl,
    customFieldCtrl,
    tagCtrl,
    taxonomyCtrl,
    // alerts
    alertCtrl,
    observableCtrl,
    observableTypeCtrl,
    procedureCtrl,
    patternCtrl,
    // users
    userCtrl,
    organisationCtrl,
    profileCtrl,
    dashboardCtrl,
    // query
    // case work
    alertStatusCtrl,
    caseStatusCtrl,
    catalogOfPatternCtrl,
    commentCtrl,
    customEventCtrl,
    pageCtrl,
    pageTemplateCtrl,
    attachmentCtrl,
    slaRuleCtrl,
    timelineCtrl,
    caseReportCtrl,
    caseReportTemplateCtrl,
    anyEntityQueries
  )

  /**
   * The executor takes its controllers by name. queryableControllers leaves out several members of
   * controllers and adds anyEntityQueries, which is not a controller.
   */
  lazy val queryExecutor: TheHiveQueryExecutor =
    new TheHiveQueryExecutor(database, actionExecutionContext, queryableControllers, properties, featureManager)

  lazy val interpreter: ScalligraphServerInterpreter = new ScalligraphServerInterpreter(playServerOptions, app.httpConfiguration, materializer)

  // Only the actions of these controllers get routes here. The export fields of exportCtrl were
  // routed separately above.
  app.routers += (() => SimpleRouter(interpreter.toRoutes(controllers)))
  // after the controllers: its `/config/$path` must not take the paths of their endpoints
  app.routers += (() => legacyRouter.withPrefix("/api/v1"))
  // This registers the executor with the application. queryCtrl fetches its own executor
  // separately, through app.getQueryExecutor(1).
  app.queryExecutors += queryExecutor
}
