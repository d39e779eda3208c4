package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{Entrypoint, FieldsParser}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.traversal.{Graph, TraversalOps}
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, NotFoundError}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models.{Config, OrganisationConfig}
import org.cyvetra.thehive.services.{ConfigSrv, OrganisationSrv, TheHiveOpsNoDeps}
import play.api.libs.json._
import play.api.mvc.{Action, AnyContent, Results}

import scala.util.{Failure, Success, Try}

/**
 * The settings of the application (administrators of the admin organisation only) and those of
 * the organisation of the user, as `{"path", "defaultValue", "value"}`; a setting is changed with
 * `{"value": ...}`. The value of an organisation defaults to the one of the application.
 */
class ConfigCtrl(entrypoint: Entrypoint, db: Database, appConfig: ApplicationConfig, configSrv: ConfigSrv, organisationSrv: OrganisationSrv)
    extends TraversalOps
    with TheHiveOpsNoDeps {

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
        val configs = organisationSrv.get(request.organisation).out[OrganisationConfig].v[Config].toSeq
        Success(Results.Ok(JsArray(configs.map(c => output(c.name, appConfig.json(c.name), c.definition)))))
      }

  def organisationGet(path: String): Action[AnyContent] =
    entrypoint("get organisation configuration")
      .authRoTransaction(db) { implicit request => implicit graph =>
        val default = appConfig.json(path)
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
          _ <- if (default == JsNull) Success(()) else sameType(path, default, value)
          _ <- db.tryTransaction(implicit graph => configSrv.organisation.setConfigValue(request.organisation, path, value))
        } yield Results.Ok(output(path, default, value))
      }

  private def adminOnly(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    if (organisationSrv.current.isAdmin) Success(())
    else Failure(AuthorizationError("You must be in the admin organisation to manage the configuration of the application"))

  private def sameType(path: String, default: JsValue, value: JsValue): Try[Unit] =
    if (default.getClass == value.getClass || (default.isInstanceOf[JsBoolean] && value.isInstanceOf[JsBoolean])) Success(())
    else Failure(BadRequestError(s"Invalid value for $path: ${Json.stringify(value)} has not the type of ${Json.stringify(default)}"))

  private def output(path: String, default: JsValue, value: JsValue): JsObject = Json.obj("path" -> path, "defaultValue" -> default, "value" -> value)
}
