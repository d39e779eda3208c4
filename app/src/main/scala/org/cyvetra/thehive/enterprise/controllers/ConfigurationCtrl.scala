/*
 * Exposes HTTP actions that read, change and test configuration stored through ConfigItem and
 * ContextConfigItem values: the global mailer, misp, cortex and forgot-password settings, global
 * and per-organisation notification endpoints, and per-organisation and per-user notification
 * rules. The global settings pass through adminActionRO, adminAction or asyncAdminAction, which
 * require the configuration capability, the manageConfig permission and membership of the admin
 * organisation, and which parse the request's "value" field with fieldsParserFromJson. List-valued
 * settings are rewritten read-modify-write: entries with the same name are dropped, the new one is
 * appended, and the notification cache is invalidated only after the write succeeds. Test actions
 * build a short-lived client from the submitted settings, call the remote server, and close the
 * client once the call completes.
 */
package org.cyvetra.thehive.enterprise.controllers

import com.github.jknack.handlebars.Handlebars
import com.github.jknack.handlebars.helper.ConditionalHelpers
import com.typesafe.config.{ConfigFactory, ConfigRenderOptions}
import org.apache.pekko.stream.Materializer
import org.scalactic.{Bad, Every, Good, One}
import org.cyvetra.client.ProxyWSConfigProvider
import org.cyvetra.cortex.client.{CortexClient, CortexClientConfig}
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config._
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.thehive.CapabilityEntrypoint
import org.cyvetra.thehive.capabilities._
import org.cyvetra.thehive.connector.misp.services.{TheHiveMispClientConfig, TheHiveMispClientImpl}
import org.cyvetra.thehive.dto._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.notification.NotificationSrv
import org.cyvetra.thehive.services.notification.notifiers.Endpoint
import play.api.libs.functional.syntax._
import play.api.libs.json.{
  JsArray,
  JsError,
  JsPath,
  JsResult,
  JsResultException,
  JsSuccess,
  JsValue,
  Json,
  JsonConfiguration,
  JsonValidationError,
  OFormat,
  OptionHandlers,
  Reads,
  Writes
}
import play.api.mvc.{Action, AnyContent, Result, Results}
import play.api.{Configuration, Logger}

import java.util.concurrent.TimeUnit
import scala.annotation.unused
import scala.concurrent.Future
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try, Using}

/**
 * Holds no mutable state of its own. Each action reads or writes the config items declared below
 * through appConfig, so values persist in the shared configuration store and not in this
 * controller.
 */
class ConfigurationCtrl(
    entrypoint: CapabilityEntrypoint,
    appConfig: ApplicationConfig,
    organisationConfigContext: OrganisationConfigContext,
    userConfigContext: UserConfigContext,
    db: Database,
    organisationSrv: OrganisationSrv,
    userSrv: UserSrv,
    brandingSrv: BrandingSrv,
    attachmentSrv: AttachmentSrv,
    capabilitySrv: CapabilitySrv,
    notificationSrv: NotificationSrv,
    proxyWSProvider: ProxyWSConfigProvider,
    mat: Materializer,
    implicit val actionExecutionContext: ActionExecutionContext
) extends TheHiveOpsNoDeps
    with BrandingOps {
  import ConfigurationCtrl._

  private val logger: Logger                                                     = Logger(getClass)
  /**
   * Read only by testMailerServer, where it fills the appUrl variable of the email template.
   */
  private val baseUrlConfig: ConfigItem[String, String]                          = appConfig.item[String]("application.baseUrl", "Base url")
  private val mailerConfig: ConfigItem[MailerConfig, MailerConfig]               = appConfig.item[MailerConfig]("mailer", "Mailer configuration")
  private val mispServersConfig: ConfigItem[Seq[TheHiveMispClientConfig], Seq[TheHiveMispClientConfig]] =
    appConfig.item[Seq[TheHiveMispClientConfig]]("misp.servers", "MISP server configuration")
  private val mispSyncIntervalConfig: ConfigItem[FiniteDuration, FiniteDuration] = appConfig.item[FiniteDuration]("misp.syncInterval", "")
  private val cortexServersConfig: ConfigItem[Seq[CortexClientConfig], Seq[CortexClientConfig]] = appConfig.item[Seq[CortexClientConfig]](
    "cortex.servers",
    "Cortex servers configuration"
  )
  private val cortexStatusIntervalConfig: ConfigItem[FiniteDuration, FiniteDuration] = appConfig.item[FiniteDuration]("cortex.statusCheckInterval", "")
  private val cortexRefreshDelayConfig: ConfigItem[FiniteDuration, FiniteDuration]   = appConfig.item[FiniteDuration]("cortex.refreshDelay", "")
  private val cortexMaxRetryOnErrorConfig: ConfigItem[Int, Int]                      = appConfig.item[Int]("cortex.maxRetryOnError", "")
  private val jobTimeoutConfig: ConfigItem[FiniteDuration, FiniteDuration] =
    appConfig.item[FiniteDuration]("cortex.jobTimeout", "Maximum time TheHive waits for the job to complete")
  private val globalEndpointConfig: ConfigItem[Seq[Endpoint], Seq[Endpoint]] = appConfig.item[Seq[Endpoint]]("notification.endpoints", "endpoints")
  /**
   * Scoped to an organisation, so get and set need the request, which supplies the organisation
   * whose list is read or written.
   */
  private val orgEndpointConfig: ContextConfigItem[Seq[Endpoint]] =
    appConfig.context(organisationConfigContext).item[Seq[Endpoint]]("notification.endpoints", "endpoints", true)
  private val notificationOrgConfig: ContextConfigItem[JsValue] =
    appConfig.context(organisationConfigContext).item[JsValue]("notification.items", "", true)
  /**
   * Scoped to the calling user rather than the organisation, so each user keeps a separate list of
   * notification rules.
   */
  private val notificationUserConfig: ContextConfigItem[JsValue] =
    appConfig.context(userConfigContext).item[JsValue]("notification.items", "")
  private val forgotPasswordConfig: ConfigItem[ForgotPasswordConfiguration, ForgotPasswordConfiguration] =
    appConfig.item[ForgotPasswordConfiguration]("forgotPassword", "")
  /**
   * Classpath resource loaded with Source.fromResource on each SMTP test, so a missing resource
   * fails only that request.
   */
  private val mailTemplateFile: String = "emails/email-notification-generic-template.html"

  // Mailer configuration reader that also validates the sender address
  implicit val mailerConfigReads: Reads[MailerConfig] =
    (MailerConfig.format: Reads[MailerConfig]).keepAnd((JsPath \ "from").read(formatEmailAddress))

  /**
   * Returns the stored mailer settings as JSON. adminActionRO evaluates the body only after the
   * admin organisation check succeeds.
   */
  def getMailerConfig: Action[AnyContent] =
    adminActionRO("get config for mailer") {
      Results.Ok(Json.toJson(mailerConfig.get))
    }

  /**
   * The value is parsed with the implicit mailerConfigReads in scope, so the sender address is
   * checked while parsing and checked again here before anything is written.
   */
  def setMailerConfig(): Action[AnyContent] =
    adminAction("set config for mailer", fieldsParserFromJson[MailerConfig]("MailerConfig")) { (value, authContext) =>
      // Any exception from building the address becomes a BadRequestError carrying its message,
      // and mailerConfig.set is never reached.
      Try(EmailAddress("from", value.from)) // check if is valid email
        .recoverWith {
          case error => Failure(BadRequestError(error.getMessage))
        }
        .flatMap { _ =>
          mailerConfig
            .set(value)(authContext)
            .map(_ => Results.NoContent)
        }
    }

  /**
   * Sends a test message using the submitted settings, not the stored ones, so a mailer setup can
   * be tried before it is saved. The steps run in order: validate the sender, load the current
   * user, read branding, render the template, send, then answer with the recipient.
   */
  def testMailerServer: Action[AnyContent] =
    adminAction("test mailer config", fieldsParserFromJson[MailerConfig]("MailerConfig")) { (value, authContext) =>
      // The read-only transaction supplies the graph for both the current-user lookup and the
      // branding traversal.
      db.roTransaction { implicit graph =>
        Try(EmailAddress("from", value.from)) // check if is valid email
          .recoverWith {
            case error => Failure(BadRequestError(error.getMessage))
          }
          .flatMap { _ =>
            for {
              user <- userSrv.current(graph, authContext).getOrFail("User")
              // Falls back to the login when the user has no email, so the recipient may not be a
              // valid address.
              to = user.email.getOrElse(user.login)
              // Projects each branding vertex into a pair of (branding, optional login logo).
              // headOption gives None when no branding exists; the default title and no logo are
              // then used.
              brandingWithLogo = brandingSrv
                .startTraversal(graph)
                .project(
                  _.by
                    .by(_.loginLogo.option)
                )
                .headOption()
              appTitle            = brandingWithLogo.flatMap(_._1.title).getOrElse("TheHive")
              emailSubject        = s"SMTP Configuration Test - Email Delivery Status"
              // The attachment is optional; its contentId goes into the template so the message
              // body can reference the embedded logo.
              logoEmailAttachment = Mailer.getLogoAttachment(brandingWithLogo.flatMap(_._2), attachmentSrv, logger)
              logoContentId       = logoEmailAttachment.map(_.contentId)
              // ConditionalHelpers are registered so the template may use conditional blocks.
              handlebars          = new Handlebars().registerHelpers(classOf[ConditionalHelpers])
              // Load the template with the handlebars process, by replacing all the variables
              // previously set with their values.
              compiledMessage <- Using(Source.fromResource(mailTemplateFile)) { source =>
                val mailTemplate = source.mkString
                // Handlebars takes a Java map, hence asJava. Using closes the Source even when
                // compiling or rendering throws.
                handlebars
                  .compileInline(mailTemplate)
                  .apply(
                    Map(
                      "title"             -> emailSubject,
                      "appTitle"          -> appTitle,
                      "appUrl"            -> baseUrlConfig.get,
                      "user"              -> user.name, // User name to be greeted
                      "change"            -> "the result of the SMTP configuration test",
                      "action"            -> "successful",
                      "updateType"        -> "SMTP Configuration Test",
                      "updateDescription" -> "SMTP Configuration Test Completed",
                      "nextStep"          -> "",
                      "logoContentId"     -> logoContentId.getOrElse("")
                    ).asJava
                  )
              }.recoverWith {
                // Any failure while reading or rendering the template is reported as a
                // BadRequestError that wraps the cause.
                case e =>
                  Failure(BadRequestError("Invalid SMTP configuration test message", e))
              }
            } yield {
              logger.info(s"Sending SMTP configuration test email to $to")
              // Passes value, the submitted settings, as the mailer configuration, with the
              // rendered HTML and the optional logo attachment.
              Mailer.sendMail(
                emailSubject,
                None,
                Seq(to),
                None,
                Some(compiledMessage),
                logoEmailAttachment,
                value,
                logger
              )
              logger.debug("The email for SMTP configuration test has been sent.")
              Results
                .Ok(
                  Json.obj(
                    "to"          -> to,
                    "title"       -> "SMTP Configuration Test Initiated",
                    "description" -> s"A test email has been sent to your inbox ($to), please check it."
                  )
                )
            }
          }
          .recoverWith {
            // Logs a failure from any earlier step, including the address check, and passes the
            // same exception on unchanged.
            case e =>
              logger.error("Could not send email from SMTP configuration test", e)
              Failure(e)
          }
      }
    }

  /**
   * Joins the two stored items into one object, so the JSON carries the interval and servers
   * fields of MispConfiguration.
   */
  def getMispConfig: Action[AnyContent] =
    adminActionRO("get misp config") {
      Results.Ok(Json.toJson(MispConfiguration(mispSyncIntervalConfig.get, mispServersConfig.get)))
    }

  /**
   * The for-comprehension stops at the first Failure. If the quota check fails, nothing is
   * written. If the interval write fails, the server list is not written.
   */
  def setMispConfig(): Action[AnyContent] =
    adminAction("set misp config", fieldsParserFromJson[MispConfiguration]("MispConfiguration")) { (config, authContext) =>
      for {
        _ <- checkQuota(MispCapabilitiesDefs.misp, config.servers)
        _ <- mispSyncIntervalConfig.set(config.interval)(authContext)
        _ <- mispServersConfig.set(config.servers)(authContext)
      } yield Results.NoContent
    }

  /**
   * Checks a misp server without saving it: the client is built from the submitted settings and
   * asked for its version.
   */
  def testMispServer: Action[AnyContent] =
    asyncAdminAction("test misp config", fieldsParserFromJson[TheHiveMispClientConfig]("TheHiveMispClientConfig")) { (config, _) =>
      val client = new TheHiveMispClientImpl(config, proxyWSProvider, actionExecutionContext, mat)
      val response =
        client
          .getVersion(actionExecutionContext)
          .map(version => Results.Ok(Json.obj("version" -> version, "health" -> "ok")))(actionExecutionContext)
          .recoverWith {
            // The server answered but its body could not be parsed, so the error names the URL
            // called and is logged as a warning.
            case parseError: JsResultException =>
              val errorMessage = s"Cannot parse JSON result from ${config.url}/servers/getVersion"
              logger.warn(errorMessage, parseError)
              Future
                .failed(BadConfigurationError(errorMessage))
            // Any other non-fatal failure, such as a connection error, becomes a BadRequestError
            // wrapping the cause. Fatal errors are not caught.
            case NonFatal(e) =>
              Future.failed(BadRequestError("Error from MISP server", e))
          }(actionExecutionContext)
      // andThen closes the client once the future completes, on success or failure. The original
      // future is returned, so the caller sees the same outcome.
      response.andThen { case _ => client.close() }(actionExecutionContext)
      response
    }

  /**
   * jobTimeout is wrapped in Some because CortexConfiguration holds it as an Option.
   */
  def getCortexConfig: Action[AnyContent] =
    adminActionRO("get cortex config") {
      Results.Ok(
        Json.toJson(
          CortexConfiguration(
            cortexStatusIntervalConfig.get,
            cortexRefreshDelayConfig.get,
            cortexMaxRetryOnErrorConfig.get,
            Some(jobTimeoutConfig.get),
            cortexServersConfig.get
          )
        )
      )
    }

  /**
   * Checks the server count against the cortex quota before writing anything, then writes the
   * items in order and stops at the first failure.
   */
  def setCortexConfig(): Action[AnyContent] =
    adminAction("set cortex config", fieldsParserFromJson[CortexConfiguration]("CortexConfiguration")) { (config, authContext) =>
      for {
        _ <- checkQuota(CortexCapabilitiesDefs.cortex, config.servers)
        _ <- cortexStatusIntervalConfig.set(config.statusCheckInterval)(authContext)
        _ <- cortexRefreshDelayConfig.set(config.refreshDelay)(authContext)
        _ <- cortexMaxRetryOnErrorConfig.set(config.maxRetryOnError)(authContext)
        // A missing jobTimeout leaves the stored timeout as it is instead of clearing it.
        _ <- config.jobTimeout.map(v => jobTimeoutConfig.set(v)(authContext)).getOrElse(Success(()))
        _ <- cortexServersConfig.set(config.servers)(authContext)
      } yield Results.NoContent
    }

  /**
   * Takes its value from a path parameter, not the body, so it does the admin check itself instead
   * of using adminAction. For example, "5" rewrites every stored cortex server with maxConcurrent
   * = 5. An empty server list is written back empty.
   */
  def setCortexNbOfSubmissions(nbStr: String): Action[AnyContent] =
    entrypoint("set nb of concurrent submissions for all cortex clients")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .authPermittedRoTransaction(db, Permissions.manageConfig) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(AuthorizationError("You must be in `admin` organisation to get/change/test global configuration"))
        else
          // A non-numeric string fails here with the NumberFormatException from toInt. "0" or "-2"
          // fail in the next step.
          Try(nbStr.toInt)
            .flatMap {
              case nb if nb > 0 => Success(nb)
              case nb           => Failure(BadRequestError(s"Value must be greater than 0: $nb"))
            }
            .flatMap(nb => cortexServersConfig.set(cortexServersConfig.get.map(_.copy(maxConcurrent = nb))).map(_ => Results.NoContent))
      }

  /**
   * Checks a cortex server by asking it for the current user. Any non-fatal error becomes a
   * BadRequestError, and the client is closed after completion.
   */
  def testCortexServer: Action[AnyContent] =
    asyncAdminAction("test cortex server", fieldsParserFromJson[CortexClientConfig]("CortexClientConfig")) { (config, _) =>
      val client = new CortexClient(config, proxyWSProvider, mat, actionExecutionContext)
      val response =
        client
          .getCurrentUser()
          .map { user => Results.Ok(Json.obj("user" -> user, "health" -> "ok")) }(actionExecutionContext)
          .recoverWith {
            case NonFatal(e) => Future.failed(BadRequestError("Error from Cortex server", e))
          }(actionExecutionContext)
      response.andThen { case _ => client.close() }(actionExecutionContext)
      response
    }

  /**
   * Any holder of manageConfig may list endpoints. Members of the admin organisation see all
   * global endpoints; others see only those whose organisationAuthorised accepts their
   * organisation's name. Both lists are returned together.
   */
  def listEndpoints: Action[AnyContent] =
    entrypoint("list endpoints")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .authPermittedRoTransaction(db, Permissions.manageConfig) { implicit request => implicit graph =>
        val globalEndpoints       = globalEndpointConfig.get
        val organisationEndpoints = orgEndpointConfig.get(request)
        val organizationName      = organisationSrv.getName(request.organisation)
        val global =
          if (organisationSrv.current.isAdmin) globalEndpoints
          else globalEndpoints.filter(_.organisationAuthorised(organizationName))
        Success(Results.Ok(Json.obj("global" -> global, "organisation" -> organisationEndpoints)))
      }

  /**
   * Adds or replaces by name: the stored list [a, b] plus a new b gives [a, b'], so the replaced
   * entry moves to the end.
   */
  def addGlobalEndpoint(): Action[AnyContent] =
    entrypoint("add global endpoint")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .extract("endpoint", FieldsParser.json)
      .authPermittedRoTransaction(db, Permissions.manageConfig) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(AuthorizationError("You must be in `admin` organisation to change global configuration"))
        else {
          val endpointJson: JsValue = request.body("endpoint")
          endpointJson.validate[Endpoint] match {
            case JsSuccess(endpoint, _) =>
              val updatedEndpointList = globalEndpointConfig.get.filterNot(_.name == endpoint.name) :+ endpoint
              globalEndpointConfig.set(updatedEndpointList).map { _ =>
                // Runs only after set succeeds, so notifiers reload the list that was actually
                // written.
                notificationSrv.invalidateConfigCache()
                Results.NoContent
              }
            case JsError(errors) => Failure(BadRequestError(s"Invalid format: ${errors.mkString(",")}"))
          }
        }
      }

  /**
   * An unknown name leaves the list unchanged, but the list is still written and the cache still
   * invalidated.
   */
  def removeGlobalEndpoint(endpointName: String): Action[AnyContent] =
    entrypoint("remove global endpoint")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .authPermittedRoTransaction(db, Permissions.manageConfig) { implicit request => implicit graph =>
        if (!organisationSrv.current.isAdmin)
          Failure(AuthorizationError("You must be in `admin` organisation to change global configuration"))
        else {
          val updatedEndpointList = globalEndpointConfig.get.filterNot(_.name == endpointName)
          globalEndpointConfig.set(updatedEndpointList).map { _ =>
            notificationSrv.invalidateConfigCache()
            Results.NoContent
          }
        }
      }

  /**
   * Unlike the global variant, no admin organisation is required. The list belongs to the caller's
   * own organisation through the request context.
   */
  def addOrganisationEndpoint(): Action[AnyContent] =
    entrypoint("add organisation endpoint")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .extract("endpoint", FieldsParser.json)
      .authPermitted(Permissions.manageConfig) { implicit request =>
        val endpointJson: JsValue = request.body("endpoint")
        endpointJson.validate[Endpoint] match {
          case JsSuccess(endpoint, _) =>
            val updatedEndpointList = orgEndpointConfig.get(request).filterNot(_.name == endpoint.name) :+ endpoint
            orgEndpointConfig.set(updatedEndpointList).map { _ =>
              notificationSrv.invalidateConfigCache()
              Results.NoContent
            }
          case JsError(errors) => Failure(BadRequestError(s"Invalid format: ${errors.mkString(",")}"))
        }
      }

  def removeOrganisationEndpoint(endpointName: String): Action[AnyContent] =
    entrypoint("remove organisation endpoint")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .authPermitted(Permissions.manageConfig) { implicit request =>
        val updatedEndpointList = orgEndpointConfig.get(request).filterNot(_.name == endpointName)
        orgEndpointConfig.set(updatedEndpointList).map { _ =>
          notificationSrv.invalidateConfigCache()
          Results.NoContent
        }
      }

  /**
   * Returns the stored JSON as it is, whatever its shape.
   */
  def listOrganisationNotifications: Action[AnyContent] =
    entrypoint("get notification config")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .authPermitted(Permissions.manageConfig) { implicit request =>
        Success(Results.Ok(notificationOrgConfig.get(request)))
      }

  /**
   * The notification is validated with notificationSrv.notificationReads for the current
   * organisation. The raw submitted JSON is stored, not the parsed object. A stored value that is
   * not an array is treated as empty and overwritten.
   */
  def addOrganisationNotification(): Action[AnyContent] =
    entrypoint("add notification config")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .extract("notification", FieldsParser.json)
      .authPermittedRoTransaction(db, Permissions.manageConfig) { implicit request => implicit graph =>
        val reads                     = notificationSrv.notificationReads(organisationSrv.currentId)
        val notificationJson: JsValue = request.body("notification")
        reads
          .reads(notificationJson)
          .fold(e => Failure(BadRequestError(s"Invalid notification: ${JsError.toJson(JsError(e))}")), s => Success(s))
          .flatMap { newNotification =>
            val notifications = notificationOrgConfig.get(request) match {
              // forall is true on None, so stored entries with no string "name" are dropped too.
              // For example, [{name:"x"}, {}] with a new "y" becomes [{name:"x"}, new].
              case JsArray(n) => n.filterNot(j => (j \ "name").asOpt[String].forall(_ == newNotification.name))
              case _          => Nil
            }
            val updatedNotifications = notifications :+ notificationJson
            notificationOrgConfig.set(JsArray(updatedNotifications)).map { _ =>
              notificationSrv.invalidateConfigCache()
              Results.NoContent
            }
          }
      }

  /**
   * Uses the same filter as the add path: entries named notificationName, and any entry without a
   * string name, are removed before the array is written back.
   */
  def removeOrganisationNotification(notificationName: String): Action[AnyContent] =
    entrypoint("remove notification config")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .authPermitted(Permissions.manageConfig) { implicit request =>
        val notifications = notificationOrgConfig.get(request) match {
          case JsArray(n) => n.filterNot(j => (j \ "name").asOpt[String].forall(_ == notificationName))
          case _          => Nil
        }
        notificationOrgConfig.set(JsArray(notifications)).map { _ =>
          notificationSrv.invalidateConfigCache()
          Results.NoContent
        }
      }

  /**
   * Needs only authentication, not manageConfig, since each user manages their own notification
   * rules.
   */
  def listUserNotifications: Action[AnyContent] =
    entrypoint("get notification config")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .auth { implicit request =>
        Success(Results.Ok(notificationUserConfig.get(request)))
      }

  /**
   * Validates with the current organisation's reads but stores in the user's own context,
   * replacing any entry with the same name.
   */
  def addUserNotification(): Action[AnyContent] =
    entrypoint("add notification config")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .extract("notification", FieldsParser.json)
      .authTransaction(db) { implicit request => implicit graph =>
        val reads                     = notificationSrv.notificationReads(organisationSrv.currentId)
        val notificationJson: JsValue = request.body("notification")
        reads
          .reads(notificationJson)
          .fold(e => Failure(BadRequestError(s"Invalid notification: ${JsError.toJson(JsError(e))}")), s => Success(s))
          .flatMap { newNotification =>
            val notifications = notificationUserConfig.get(request) match {
              case JsArray(n) => n.filterNot(j => (j \ "name").asOpt[String].forall(_ == newNotification.name))
              case _          => Nil
            }
            val updatedNotifications = notifications :+ notificationJson
            notificationUserConfig.set(JsArray(updatedNotifications)).map { _ =>
              notificationSrv.invalidateConfigCache()
              Results.NoContent
            }
          }
      }

  /**
   * Same filtering as removeOrganisationNotification, applied to the caller's user-scoped list.
   */
  def removeUserNotification(notificationName: String): Action[AnyContent] =
    entrypoint("remove notification config")
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .auth { implicit request =>
        val notifications = notificationUserConfig.get(request) match {
          case JsArray(n) => n.filterNot(j => (j \ "name").asOpt[String].forall(_ == notificationName))
          case _          => Nil
        }
        notificationUserConfig.set(JsArray(notifications)).map { _ =>
          notificationSrv.invalidateConfigCache()
          Results.NoContent
        }
      }

  /**
   * Since CortexConfiguration and the others are written with WritesNull, an unset expiration is
   * rendered as null, not omitted.
   */
  def getForgotPasswordConfig: Action[AnyContent] =
    adminActionRO("get forgot password config") {
      Results.Ok(Json.toJson(forgotPasswordConfig.get))
    }

  /**
   * Stores the parsed configuration as a whole, so an absent expiration is saved as None.
   */
  def setForgotPasswordConfig(): Action[AnyContent] =
    adminAction("set forgot password config", fieldsParserFromJson[ForgotPasswordConfiguration]("ForgotPasswordConfig")) { (config, authContext) =>
      forgotPasswordConfig.set(config)(authContext).map(_ => Results.NoContent)
    }

  /**
   * body is by-name, so the configuration is read only after the caller is found to be in the
   * admin organisation.
   */
  private def adminActionRO(name: String)(body: => Result): Action[AnyContent] =
    entrypoint(name)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .authPermittedRoTransaction(db, Permissions.manageConfig) { implicit request => implicit graph =>
        if (organisationSrv.current.isAdmin)
          Success(body)
        else
          Failure(AuthorizationError("You must be in `admin` organisation to get/change/test global configuration"))
      }

  /**
   * Extracts the body field "value" with fp before the handler runs. body then runs inside the
   * read-only transaction, and its Try becomes the response or error.
   */
  private def adminAction[V](name: String, fp: FieldsParser[V])(body: (V, AuthContext) => Try[Result]): Action[AnyContent] =
    entrypoint(name)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .extract("value", fp)
      .authPermittedRoTransaction(db, Permissions.manageConfig) { implicit request => implicit graph =>
        if (organisationSrv.current.isAdmin) {
          val value: V = request.body("value")
          body(value, request)
        } else
          Failure(AuthorizationError("You must be in `admin` organisation to get/change/test global configuration"))
      }

  /**
   * The graph is held only for the short admin check. The asynchronous body then runs outside any
   * transaction, so remote calls do not keep it open.
   */
  private def asyncAdminAction[V](name: String, fp: FieldsParser[V])(body: (V, AuthContext) => Future[Result]): Action[AnyContent] =
    entrypoint(name)
      .requireCapability(EnterpriseCapabilitiesDefs.configuration)
      .extract("value", fp)
      .asyncAuthPermitted(Permissions.manageConfig) { implicit request =>
        val isAdmin = db.roTransaction(implicit graph => organisationSrv.current.isAdmin)
        if (!isAdmin)
          Future.failed(AuthorizationError("You must be in `admin` organisation to get/change/test global configuration"))
        else {
          val value: V = request.body("value")
          body(value, request)
        }
      }

  /**
   * Adapts a Play Reads to a FieldsParser: the field is first turned into a JsValue by
   * FieldsParser.json, then read with the Reads. Each JsError entry becomes an attribute error.
   */
  private def fieldsParserFromJson[T: Reads](name: String): FieldsParser[T] = {
    val reader = implicitly[Reads[T]]
    def jsErrorToAttributeError(jsError: (JsPath, List[JsonValidationError])): DeprecatedAttributeError =
      jsError match {
        // The path is shown without its leading slash; for example JsPath \ "from" becomes "from".
        // Only the first message of the entry decides whether it counts as missing.
        case (path, errors) if errors.head.message == "error.path.missing" =>
          DeprecatedMissingAttributeError(path.path.mkString(".").stripPrefix("/"))
        case (path, errors) =>
          DeprecatedInvalidFormatAttributeError(name, errors.map(_.message).mkString(", "), Set.empty, FString(path.path.mkString(".").stripPrefix("/")))
      }
    val parse = FieldsParser.json.parse.andThen {
      case Good(jsValue) =>
        reader
          .reads(jsValue)
          .fold(
            errors => {
              val attributeErrors = errors.toSeq.map(err => jsErrorToAttributeError((err._1, err._2.toList)))
              // Every must be non-empty, so it is built from the first error and the rest.
              Bad(Every(attributeErrors.head, attributeErrors.tail: _*))
            },
            settings => Good(settings)
          )
    }
    // The same name is used as the parser name and as its only accepted name.
    new FieldsParser[T](name, Set(name), parse)
  }

  /**
   * A negative quota means unlimited. Otherwise the number of configs must not exceed it: with a
   * limit of 2, two servers pass and three fail.
   */
  private def checkQuota[T](capability: Capability, configs: Seq[T]): Try[Unit] = {
    val limit = capabilitySrv.currentQuota(capability)
    if (limit < 0 || configs.sizeCompare(limit) <= 0) Success(())
    else
      Failure(
        BadConfigurationError(
          s"You have reached your quota for $capability: the limit is $limit and you have configured ${configs.size} item(s)"
        )
      )
  }
}

/**
 * Holds the JSON and FieldsParser implicits that the controller imports, plus the request and
 * response shapes for the grouped settings.
 */
object ConfigurationCtrl {
  /**
   * Applies to the Json.format macros below, so None fields are written as null instead of being
   * left out.
   */
  @unused implicit private val jsonConfig: JsonConfiguration = JsonConfiguration(optionHandlers = OptionHandlers.WritesNull)

  /**
   * Renders the HOCON tree as concise JSON text, then parses that text back into a Play JsValue.
   */
  @unused implicit private val configWrites: Writes[Configuration] =
    Writes[Configuration](config => Json.parse(config.underlying.root.render(ConfigRenderOptions.concise())))

  /**
   * JSON text is valid HOCON, so it is parsed as a config. A parse exception becomes a JsError
   * through fromTry instead of escaping.
   */
  @unused implicit private val configReads: Reads[Configuration] = Reads[Configuration] { jsValue =>
    JsResult.fromTry(Try(Configuration(ConfigFactory.parseString(jsValue.toString))))
  }

  /**
   * Accepts a string such as "10 seconds" through Duration.create, and rejects infinite results
   * such as "Inf". A number is taken as seconds, with any fraction dropped: 1.5 gives 1 second.
   */
  @unused implicit private val finiteDurationParser: FieldsParser[FiniteDuration] =
    FieldsParser("finiteDuration") {
      case (_, FString(duration)) =>
        Try(Duration.create(duration)) match {
          case Failure(exception) =>
            Bad(
              One(
                DeprecatedInvalidFormatAttributeError(
                  "duration",
                  s"FiniteDuration expected: $exception",
                  Set("finiteDuration", "number"),
                  FString("")
                )
              )
            )
          case Success(finiteDuration: FiniteDuration) => Good(finiteDuration)
          case Success(duration) =>
            Bad(
              One(
                DeprecatedInvalidFormatAttributeError(
                  "duration",
                  s"FiniteDuration expected but $duration is not finite",
                  Set("finiteDuration", "number"),
                  FString("")
                )
              )
            )
        }
      case (_, FNumber(duration)) => Good(FiniteDuration(duration.toLong, TimeUnit.SECONDS))
    }

  /**
   * Read and written by the macro format, using the imported finiteDurationFormat for the
   * interval.
   */
  case class MispConfiguration(interval: FiniteDuration, servers: Seq[TheHiveMispClientConfig])

  object MispConfiguration {
    implicit val format: OFormat[MispConfiguration] = Json.format[MispConfiguration]
  }

  /**
   * jobTimeout is optional so that setCortexConfig can leave the stored timeout unchanged when it
   * is absent.
   */
  case class CortexConfiguration(
      statusCheckInterval: FiniteDuration,
      refreshDelay: FiniteDuration,
      maxRetryOnError: Int,
      jobTimeout: Option[FiniteDuration],
      servers: Seq[CortexClientConfig]
  )

  object CortexConfiguration {
    implicit val format: OFormat[CortexConfiguration] = Json.format[CortexConfiguration]
  }

  /**
   * With WritesNull in scope, an absent expiration is written as "expiration": null.
   */
  case class ForgotPasswordConfiguration(expiration: Option[FiniteDuration])

  object ForgotPasswordConfiguration {
    implicit val format: OFormat[ForgotPasswordConfiguration] = Json.format[ForgotPasswordConfiguration]
  }
}
