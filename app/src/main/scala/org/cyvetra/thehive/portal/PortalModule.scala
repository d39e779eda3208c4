/*
 * Builds the portal's controllers and helpers from services owned by the TheHive module and
 * exposes them over HTTP. All members are lazy and read from theHiveModule, so each is created on
 * first use. The controllers in the controllers list get endpoint routes from the interpreter, and
 * the query controllers are reached only through portalQueryExecutor via POST
 * /portal/api/v1/query. Before each query runs, the query action checks that the current
 * capabilities include the portal capability. init registers the portal capabilities, and both
 * routers are appended to the application when the module is constructed.
 */
package org.cyvetra.thehive.portal

import com.softwaremill.macwire.Module
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.controllers.{BaseCtrl, Capability, Entrypoint, FieldsParser, Output, ScalligraphServerInterpreter}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.PortalCapabilitiesDefs
import org.cyvetra.thehive.controllers.v1._
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.portal.controllers.v1._
import org.cyvetra.thehive.portal.services.PortalMailer
import play.api.libs.json.JsResultException
import play.api.mvc.{Action, AnyContent}
import play.api.routing.{Router, SimpleRouter}
import play.api.routing.sird._
import shapeless.Witness

import scala.concurrent.Future

@Module
class PortalModule(app: ScalligraphApplication) extends ScalligraphModule with ActorSingletonUtils {
  /**
   * Looked up from the application on first access rather than injected, so every lazy member
   * below that touches theHiveModule triggers this lookup.
   */
  lazy val theHiveModule: TheHiveModule = app.getModule[TheHiveModule]
  /**
   * One instance is shared by the case, observable, comment, user, case-status and taxonomy
   * controllers and by the query executor.
   */
  lazy val properties: Properties = new Properties(
    theHiveModule.alertSrv,
    theHiveModule.alertStatusSrv,
    theHiveModule.caseSrv,
    theHiveModule.caseStatusSrv,
    theHiveModule.impactStatusSrv,
    theHiveModule.patternSrv,
    theHiveModule.tacticSrv,
    theHiveModule.catalogOfPatternSrv,
    theHiveModule.profileSrv,
    theHiveModule.taxonomySrv,
    theHiveModule.pageSrv,
    theHiveModule.pageTemplateSrv,
    theHiveModule.taskSrv,
    theHiveModule.userSrv,
    theHiveModule.caseTemplateSrv,
    theHiveModule.observableTypeSrv,
    theHiveModule.searchSrv,
    theHiveModule.dashboardSrv,
    theHiveModule.attachmentSrv,
    theHiveModule.customFieldSrv,
    theHiveModule.organisationSrv
  )

  lazy val caseRenderer: CaseRenderer =
    new CaseRenderer(
      theHiveModule.alertSrv,
      theHiveModule.caseSrv,
      theHiveModule.slaRuleSrv,
      theHiveModule.capabilitySrv,
      theHiveModule.organisationSrv,
      theHiveModule.customFieldSrv
    )

  /**
   * Only portalObservableCtrl uses this, built from the application config and its temp file
   * creator.
   */
  lazy val zipUtils: ZipUtils = new ZipUtils(app.applicationConfig, app.tempFileCreator)
  lazy val observableUtils: ObservableUtils =
    new ObservableUtils(
      theHiveModule.attachmentSrv,
      theHiveModule.alertSrv,
      theHiveModule.caseSrv
    )
  lazy val portalMailer: PortalMailer = new PortalMailer(app.applicationConfig, theHiveModule.attachmentSrv, theHiveModule.brandingSrv)
  lazy val portalAttachmentUtils: PortalAttachmentUtils =
    new PortalAttachmentUtils(
      theHiveModule.attachmentSrv,
      theHiveModule.organisationSrv,
      theHiveModule.customFieldSrv,
      theHiveModule.httpContextConfig
    )
  /**
   * Wraps the generic observableUtils defined above, so forcing this value also forces that one.
   */
  lazy val portalObservableUtils: PortalObservableUtils =
    new PortalObservableUtils(
      theHiveModule.attachmentSrv,
      theHiveModule.caseSrv,
      theHiveModule.observableTypeSrv,
      observableUtils
    )
  /**
   * Unlike the other controllers here, this one also gets portalMailer and the background
   * execution context.
   */
  lazy val portalCaseCtrl: PortalCaseCtrl =
    new PortalCaseCtrl(
      theHiveModule.capabilityEndpoint,
      app.database,
      properties,
      theHiveModule.caseSrv,
      theHiveModule.userSrv,
      theHiveModule.caseStatusSrv,
      portalObservableUtils,
      portalAttachmentUtils,
      theHiveModule.organisationSrv,
      theHiveModule.customFieldSrv,
      portalMailer,
      theHiveModule.httpContextConfig,
      theHiveModule.backgroundEc
    )
  lazy val portalObservableCtrl: PortalObservableCtrl =
    new PortalObservableCtrl(
      theHiveModule.capabilityEndpoint,
      app.database,
      properties,
      theHiveModule.observableSrv,
      theHiveModule.observableTypeSrv,
      theHiveModule.caseSrv,
      theHiveModule.organisationSrv,
      theHiveModule.customFieldSrv,
      theHiveModule.httpContextConfig,
      app.applicationConfig,
      zipUtils
    )
  lazy val portalCommentCtrl: PortalCommentCtrl =
    new PortalCommentCtrl(
      theHiveModule.capabilityEndpoint,
      properties,
      app.database,
      theHiveModule.caseSrv,
      theHiveModule.commentSrv,
      theHiveModule.organisationSrv,
      theHiveModule.customFieldSrv
    )
  lazy val portalAttachmentCtrl: PortalAttachmentCtrl =
    new PortalAttachmentCtrl(
      theHiveModule.capabilityEndpoint,
      app.database,
      theHiveModule.attachmentSrv,
      theHiveModule.caseSrv,
      properties,
      theHiveModule.organisationSrv,
      theHiveModule.customFieldSrv,
      portalAttachmentUtils,
      theHiveModule.httpContextConfig
    )
  lazy val portalUserCtrl: PortalUserCtrl =
    new PortalUserCtrl(
      theHiveModule.capabilityEndpoint,
      app.database,
      properties,
      theHiveModule.userSrv,
      theHiveModule.organisationSrv,
      theHiveModule.customFieldSrv
    )
  lazy val portalStatusCtrl: PortalStatusCtrl =
    new PortalStatusCtrl(
      theHiveModule.capabilityEndpoint,
      theHiveModule.authSrv,
      theHiveModule.organisationSrv,
      theHiveModule.customFieldSrv,
      app.executionContext
    )
  /**
   * Not listed in controllers, so it gets no route of its own and is reachable only through
   * portalQueryExecutor.
   */
  lazy val caseStatusCtrl =
    new CaseStatusCtrl(
      theHiveModule.capabilityEndpoint,
      properties,
      app.database,
      theHiveModule.caseStatusSrv
    )
  lazy val taxonomyCtrl =
    new TaxonomyCtrl(
      theHiveModule.capabilityEndpoint,
      properties,
      theHiveModule.taxonomyImporter,
      theHiveModule.taxonomySrv,
      theHiveModule.tagSrv,
      app.database,
      app.executionContext
    )

  lazy val observableTypeCtrl =
    new ObservableTypeCtrl(
      theHiveModule.capabilityEndpoint,
      app.database,
      theHiveModule.observableTypeSrv,
      theHiveModule.searchSrv
    )

  /**
   * Receives controllers rather than services. Its reader parses the query JSON and execute
   * returns a Try, which queryPortal lifts into a Future.
   */
  lazy val portalQueryExecutor: PortalQueryExecutor =
    new PortalQueryExecutor(
      app.database,
      app.executionContext,
      portalCaseCtrl,
      portalCommentCtrl,
      portalAttachmentCtrl,
      portalObservableCtrl,
      portalUserCtrl,
      caseStatusCtrl,
      taxonomyCtrl,
      observableTypeCtrl,
      properties,
      theHiveModule.featureManager
    )

  /**
   * Only these six controllers are turned into routes by scalligraphInterpreter in router. A
   * controller left out of this list is reachable only through the query executor, if at all.
   */
  lazy val controllers: Seq[BaseCtrl] = Seq(
    portalCaseCtrl,
    portalObservableCtrl,
    portalCommentCtrl,
    portalAttachmentCtrl,
    portalUserCtrl,
    portalStatusCtrl
  )

  lazy val scalligraphInterpreter: ScalligraphServerInterpreter =
    new ScalligraphServerInterpreter(theHiveModule.playServerOptions, app.httpConfiguration, app.materializer)

  /**
   * Registers the capabilities from PortalCapabilities.fromPlan with the shared capability
   * service. The capability check in queryPortal reads currentCapabilities from that same service.
   */
  override def init(): Unit =
    theHiveModule
      .capabilitySrv
      .registerCapabilities(PortalCapabilities.fromPlan)

  lazy val entrypoint: Entrypoint =
    new Entrypoint(
      theHiveModule.authSrv,
      theHiveModule.organisationNameGetter,
      app.defaultActionBuilder,
      theHiveModule.errorHandler,
      app.executionContext,
      app.configuration
    )

  /**
   * Parses the query JSON and the optional includeFields and excludeFields string sets from the
   * body, then runs the query under the Portal scope.
   */
  def queryPortal: Action[AnyContent] =
    entrypoint("query")
      .extract("query", FieldsParser.json.on("query"))
      .extract("includeFields", FieldsParser.string.set.on("includeFields"))
      .extract("excludeFields", FieldsParser.string.set.on("excludeFields"))
      .asyncAuth[Any, Any](request => {
        // Fails with an AuthorizationError before the query body is read when the portal
        // capability is absent.
        if (!theHiveModule.capabilitySrv.currentCapabilities.contains(new Capability(PortalCapabilitiesDefs.portal)))
          Future
            .failed[Output[Any]](AuthorizationError(s"Invalid license for /portal/api/query. Required capabilities are ${PortalCapabilitiesDefs.portal}"))
        else {
          val queryJs = request.body("query")
          // recoverTotal turns a JSON read failure into an InvalidJsonError that is thrown right
          // here, inside the auth function, rather than returned as a failed Future.
          val query   = portalQueryExecutor.reader.reads(queryJs).recoverTotal(e => throw InvalidJsonError(Some(JsResultException(e.errors))))
          // Runs execute on the application execution context, then flattens its Try result, so a
          // Failure from the executor becomes a failed Future.
          Future
            .apply(
              portalQueryExecutor.execute(
                query,
                request.body("includeFields"),
                request.body("excludeFields")
              )(request)
            )(app.executionContext)
            .flatMap(Future.fromTry)(app.executionContext)
        }
      })(Scopes.Portal)

  /**
   * Handles only POST on /portal/api/v1/query. Any other method or path falls through to the other
   * routers.
   */
  lazy val queryRouter: Router = SimpleRouter {
    case POST(p"/portal/api/v1/query") => queryPortal
  }

  /**
   * Generated from the endpoint definitions of the controllers list.
   */
  lazy val router: Router = SimpleRouter(scalligraphInterpreter.toRoutes(controllers: _*))

  // Both routers are registered as thunks during construction, so the lazy router values are
  // forced only when the application calls them.
  app.routers += (() => router)
  app.routers += (() => queryRouter)
}
