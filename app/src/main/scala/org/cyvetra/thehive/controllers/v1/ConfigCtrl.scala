/*
 * Serves configuration settings at three levels. The application level is read through appConfig
 * and written only for paths the configuration file defines. The organisation level is stored as
 * Config vertices linked to the organisation. The user level goes through userConfigContext. The
 * user actions are AuthCallableActions bound to ConfigEndpoints and listed in actions; the others
 * are Play actions built from entrypoint, and every answer is shaped by output as path, default
 * and value. Writes at the application and organisation levels check the JSON type of the new
 * value with sameType, while userSet checks no type.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, Entrypoint, FieldsParser}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigContext, ContextConfigItem}
import org.cyvetra.scalligraph.traversal.{Graph, TraversalOps}
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, NotFoundError}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputConfig, OutputConfig}
import org.cyvetra.thehive.endpoints.v1.ConfigEndpoints
import org.cyvetra.thehive.models.{Config, OrganisationConfig}
import org.cyvetra.thehive.services.{ConfigSrv, OrganisationSrv, TheHiveOpsNoDeps}
import play.api.libs.json._
import play.api.mvc.{Action, AnyContent, Results}

import scala.util.{Failure, Success, Try}

/**
 * The settings of the application (administrators of the admin organisation only), those of the
 * organisation of the user and those of the user, as `{"path", "defaultValue", "value"}`; a setting
 * is changed with `{"value": ...}`. The value of an organisation defaults to the one of the
 * application, the one of a user to the configuration file's.
 */
class ConfigCtrl(
    entrypoint: Entrypoint,
    withEndpoint: CapabilityEndpoint,
    db: Database,
    appConfig: ApplicationConfig,
    configSrv: ConfigSrv,
    organisationSrv: OrganisationSrv,
    userConfigContext: => ConfigContext[AuthContext]
) extends BaseCtrl
    with TraversalOps
    with TheHiveOpsNoDeps {
  /**
   * Only the user-level actions are callable actions; the application and organisation ones are
   * plain Play actions. It is lazy because userList, userGet and userSet are vals defined further
   * down, which would still be null while the class is constructed if this were a strict val.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(userList, userGet, userSet)

  /**
   * Each call builds the item again from the by-name user context, so it reads and writes the
   * settings of the requesting user; the path is passed as both arguments of item.
   */
  private def userItem(path: String): ContextConfigItem[JsValue] = appConfig.context(userConfigContext).item[JsValue](path, path)

  /** The items that the user set (a dotted path as nested objects), or the value of one */
  val userList: AuthCallableAction[Option[String], JsValue] =
    // Without a path, merges every setting of the user into one object. With a path, answers the
    // bare value that userGet finds, or its NotFoundError.
    withEndpoint(ConfigEndpoints.userList).authRoTransaction(db) { implicit request => implicit graph =>
      request.body.fold[Try[JsValue]](
        Success(configSrv.user.configs(request.userId).toSeq.foldLeft(Json.obj()) { (items, config) =>
          // foldRight nests the keys from the innermost one out, and deepMerge joins objects that
          // share a prefix instead of letting the later one replace the earlier: "ui.theme" =
          // "dark" and "ui.lang" = "fr" give {"ui": {"theme": "dark", "lang": "fr"}}.
          items.deepMerge(config.name.split('.').foldRight(config.definition)((key, value) => Json.obj(key -> value)).as[JsObject])
        })
      )(path => userGet.call(request, path)(graph).map(_.value))
    }

  val userGet: AuthCallableAction[String, OutputConfig] =
    withEndpoint(ConfigEndpoints.userGet).auth { implicit request =>
      val path = request.body
      // JsNull means the user context holds no value for the path, which is reported as not found;
      // the default shown comes from appConfig, not from the user's value.
      userItem(path).getJson match {
        case JsNull => Failure(NotFoundError(s"Configuration $path not found"))
        case value  => Success(OutputConfig(path, appConfig.defaultJson(path), value))
      }
    }

  val userSet: AuthCallableAction[(String, InputConfig), OutputConfig] =
    withEndpoint(ConfigEndpoints.userSet).auth { implicit request =>
      val (path, input) = request.body
      // The answer echoes the input value once set succeeds; a failed set is returned as it is and
      // no output is built.
      userItem(path).set(input.value).map(_ => OutputConfig(path, appConfig.defaultJson(path), input.value))
    }

  /**
   * Needs both the manageConfig permission and membership of the admin organisation; a path whose
   * application value is JsNull is not found.
   */
  def get(path: String): Action[AnyContent] =
    entrypoint("get configuration")
      .authPermittedRoTransaction(db, Permissions.manageConfig) { implicit request => implicit graph =>
        for {
          _     <- adminOnly
          value <- Some(appConfig.json(path)).filterNot(_ == JsNull).fold[Try[JsValue]](Failure(NotFoundError(s"Configuration $path not found")))(Success(_))
        } yield Results.Ok(output(path, appConfig.defaultJson(path), value))
      }

  /** Only the settings of the configuration file can be changed, with a value of the same JSON type */
  def set(path: String): Action[AnyContent] =
    // The admin check runs first, in its own read-only transaction, so a non-admin gets an
    // authorization error even for an unknown path. A path without a default in the configuration
    // file can't be set, and the value must keep the JSON type of that default.
    entrypoint("set configuration")
      .extract("value", FieldsParser.json.on("value"))
      .authPermitted(Permissions.manageConfig) { implicit request =>
        val value: JsValue = request.body("value")
        val default        = appConfig.defaultJson(path)
        for {
          _ <- db.roTransaction(implicit graph => adminOnly)
          _ <- if (default == JsNull) Failure(NotFoundError(s"Configuration $path not found")) else sameType(path, default, value)
          _ <- appConfig.item[JsValue](path, path).set(value)
        } yield Results.Ok(output(path, default, value))
      }

  def organisationList: Action[AnyContent] =
    entrypoint("list organisation configuration")
      .authRoTransaction(db) { implicit request => implicit graph =>
        // Lists only the settings the organisation stored; the default shown for each is the
        // application value of the same name.
        val configs = organisationSrv.get(request.organisation).out[OrganisationConfig].v[Config].toSeq
        Success(Results.Ok(JsArray(configs.map(c => output(c.name, appConfig.json(c.name), c.definition)))))
      }

  def organisationGet(path: String): Action[AnyContent] =
    entrypoint("get organisation configuration")
      .authRoTransaction(db) { implicit request => implicit graph =>
        val default = appConfig.json(path)
        // The stored organisation value wins, then the application value: with nothing stored and
        // an application value of 10, both value and default are 10. If neither exists, the path
        // is not found.
        configSrv.organisation.getConfigValue(request.organisation, path).map(_.definition).orElse(Some(default).filterNot(_ == JsNull)) match {
          case Some(value) => Success(Results.Ok(output(path, default, value)))
          case None        => Failure(NotFoundError(s"Configuration $path not found"))
        }
      }

  def organisationSet(path: String): Action[AnyContent] =
    entrypoint("set organisation configuration")
      .extract("value", FieldsParser.json.on("value"))
      .authPermitted(Permissions.manageConfig) { implicit request =>
        val value: JsValue = request.body("value")
        val default        = appConfig.json(path)
        for {
          // Unlike set, a path unknown to the application accepts a value of any type, and there
          // is no admin check: manageConfig in one's own organisation is enough.
          _ <- if (default == JsNull) Success(()) else sameType(path, default, value)
          _ <- db.tryTransaction(implicit graph => configSrv.organisation.setConfigValue(request.organisation, path, value))
        } yield Results.Ok(output(path, default, value))
      }

  /**
   * The admin organisation is tested on the current organisation of the authContext, read in the
   * graph the caller opened.
   */
  private def adminOnly(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    if (organisationSrv.current.isAdmin) Success(())
    else Failure(AuthorizationError("You must be in the admin organisation to manage the configuration of the application"))

  private def sameType(path: String, default: JsValue, value: JsValue): Try[Unit] =
    // Compares the JsValue classes, so 1 and 2.5 (both JsNumber) match but "1" and 1 don't.
    // Booleans need their own test because true and false are separate classes in play-json: a
    // default of false and a value of true differ by class yet pass.
    if (default.getClass == value.getClass || (default.isInstanceOf[JsBoolean] && value.isInstanceOf[JsBoolean])) Success(())
    else Failure(BadRequestError(s"Invalid value for $path: ${Json.stringify(value)} has not the type of ${Json.stringify(default)}"))

  private def output(path: String, default: JsValue, value: JsValue): JsObject = Json.obj("path" -> path, "defaultValue" -> default, "value" -> value)
}
