/*
 * Provides the HTTP actions that list, create, update, delete, test and run alert feeders. Feeders
 * are stored as one list in the organisation-scoped config item `alertFeederConfig`, and
 * `functionSrv` resolves each feeder's function. Create and update both go through `addOrUpdate`:
 * it resets the function's status fields, validates the feeder, rewrites the list and then asks
 * `alertFeederActor` to add or replace the scheduled job. Delete also writes the config list
 * before it messages the actor. Run and test look up the stored feeder through `exists` and hand
 * the work to `alertFeederSrv`.
 */
package org.cyvetra.thehive.connector.alertfeeder.controllers

import cats.syntax.all._
import org.apache.pekko.actor.typed.scaladsl.AskPattern.Askable
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.util.Timeout
import org.cyvetra.client.NoAuthentication
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.controllers.{AuthAction, AuthCallableAction}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ContextConfigItem}
import org.cyvetra.scalligraph.{ActionExecutionContext, ApiError, ApiErrorDetail, EntityIdOrName, RichOption}
import org.cyvetra.thehive.connector.alertfeeder.dto.v1.InputAlertFeeder
import org.cyvetra.thehive.connector.alertfeeder.dto.v1.InputUpdateAlertFeeder
import org.cyvetra.thehive.connector.alertfeeder.dto.v1.InputTestAlertFeeder
import org.cyvetra.thehive.connector.alertfeeder.dto.v1.OutputAlertFeeder
import org.cyvetra.thehive.connector.alertfeeder.endpoints.v1.AlertFeederEndpoints
import org.cyvetra.thehive.connector.alertfeeder.services.{AlertFeederActor, AlertFeederSrv, QuartzSchedulerAlertFeeder}
import org.cyvetra.thehive.dto.v1.OutputInvokeFunction
import org.cyvetra.thehive.dto.v1.OutputInvokeFunctionOk
import org.cyvetra.thehive.dto.v1.OutputInvokeFunctionKo
import org.cyvetra.thehive.endpoints.v1.GenericError
import org.cyvetra.thehive.enterprise.services.FunctionSrv
import org.cyvetra.thehive.models.AlertFeeder
import org.cyvetra.thehive.models.Function
import org.cyvetra.thehive.models.FunctionType
import org.cyvetra.thehive.models.Organisation
import org.cyvetra.thehive.models.User
import org.cyvetra.thehive.services.OrganisationSrv
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import org.cyvetra.thehive.services.OrganisationConfigContext
import org.cyvetra.thehive.CapabilityEndpoint
import play.api.Logger
import play.api.http.Status
import play.api.libs.json.JsValue

import scala.concurrent.duration.DurationInt
import scala.concurrent.Future
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

class AlertFeederConfigCtrl(
    withEndpoint: CapabilityEndpoint,
    appConfig: ApplicationConfig,
    organisationConfigContext: OrganisationConfigContext,
    db: Database,
    organisationSrv: OrganisationSrv,
    functionSrv: FunctionSrv,
    alertFeederSrv: AlertFeederSrv,
    alertFeederActor: ActorRef[AlertFeederActor.Message],
    implicit val actionExecutionContext: ActionExecutionContext,
    implicit val actorSystem: ActorSystem
) extends TheHiveOpsNoDeps
    with AlertFeederConversion {

  /**
   * Bounds every `ask` sent to `alertFeederActor`. If no reply comes within five seconds, the
   * request's Future fails, even though the config list has already been written by then. The
   * typed ask also needs the scheduler below, which is taken from the classic actor system.
   */
  implicit val timeout: Timeout      = 5.seconds
  implicit val scheduler: Scheduler  = actorSystem.toTyped.scheduler
  /**
   * Holds the feeders of the organisation resolved through `organisationConfigContext`, under the
   * key "alertFeeder.items". Each `get` and `set` reads or replaces the whole list.
   */
  val alertFeederConfig: ContextConfigItem[Seq[AlertFeeder]] =
    appConfig.context(organisationConfigContext).item[Seq[AlertFeeder]]("alertFeeder.items", "The list of AlertFeeders")
  private val logger: Logger = Logger(getClass)

  val getConfigs: AuthCallableAction[Unit, Seq[OutputAlertFeeder]] =
    withEndpoint(AlertFeederEndpoints.getFeeders).authRoTransaction(db) { implicit request => implicit graph =>
      // Each feeder is paired with its function by `functionName`. A feeder whose function cannot
      // be found is dropped by `toOption` instead of failing the request. For example, with three
      // stored feeders and one missing function, two outputs are returned.
      Success(
        alertFeederConfig
          .get
          .flatMap(af => functionSrv.getByName(af.functionName).getOrFail(s"Function ${af.name}").map(f => af.toOutput(f)).toOption)
      )
    }

  val createFeeder: AuthAction[InputAlertFeeder, OutputAlertFeeder] =
    withEndpoint(AlertFeederEndpoints.createFeeder).asyncAuth[OutputAlertFeeder] { implicit request =>
      val inputAlertFeeder: InputAlertFeeder = request.body
      for {
        // The current organisation is read in a read-only transaction. A lookup failure becomes a
        // failed Future, so `addOrUpdate` never runs.
        org <- Future(db.roTransaction(graph => organisationSrv.current(graph, request).getOrFail("Organisation")))
                 .flatMap(Future.fromTry)
        output <- addOrUpdate(inputAlertFeeder, org, None)(preAuthContext(request.organisation), request)
      } yield output
    }

  val updateFeeder: AuthAction[(String, InputUpdateAlertFeeder), OutputAlertFeeder] =
    withEndpoint(AlertFeederEndpoints.updateFeeder).asyncAuth[OutputAlertFeeder] { implicit request =>
      val (name, updateAlertFeeder): (String, InputUpdateAlertFeeder) = request.body
      for {
        // Fails with 404 before any database work if no feeder has this name. The stored
        // `functionName` and `auth` are carried into the rebuilt input, so an update cannot change
        // them.
        existing <- exists(name)
        org <- Future(db.roTransaction(graph => organisationSrv.current(graph, request).getOrFail("Organisation")))
                 .flatMap(Future.fromTry)
        output <-
          addOrUpdate(updateAlertFeeder.toInputAlertFeeder(name, existing.functionName, existing.auth), org, Some(name))(
            preAuthContext(request.organisation),
            request
          )
      } yield output
    }

  val run: AuthAction[(String, Boolean), OutputInvokeFunction] =
    withEndpoint(AlertFeederEndpoints.runFeeder).asyncAuth[OutputInvokeFunction] { implicit request =>
      // Taken before the feeder lookup, so the logged and returned duration also covers the lookup
      // and the run.
      val start: Long               = System.currentTimeMillis
      val (alertFeederName, dryRun) = request.body
      for {
        feeder <- exists(alertFeederName)
        // A disabled feeder is reported as not found, with the same 404 as a missing one.
        _      <- if (feeder.enabled) Future.successful(()) else Future.failed(ApiError(Status.NOT_FOUND, ApiErrorDetail(GenericError.resourceNotFound).name(feeder.name)))
        (runResult, stdout, stderr) <- alertFeederSrv.run(feeder, dryRun, request)
        result                      <- Future(toInvokeResult(runResult, stdout, stderr, feeder.name, start)).flatMap(Future.fromTry)
      } yield result
    }

  private def toInvokeResult(
      result: Try[JsValue],
      stdout: String,
      stderr: String,
      name: String,
      start: Long
  ): Try[OutputInvokeFunction] =
    // On success, wraps the JSON with its elapsed milliseconds and the captured output. On a
    // non-fatal error, `adaptError` swaps the error for an `OutputInvokeFunctionKo` that carries
    // the error's class name and message plus stdout and stderr, so the returned Try stays a
    // Failure. Fatal errors pass through unchanged.
    result
      .map { jsResult =>
        val duration = System.currentTimeMillis() - start
        logger.info(s"Alert feeder $name finished executing in $duration ms")
        OutputInvokeFunctionOk(jsResult, duration, stdout, stderr)
      }
      .adaptError {
        case NonFatal(error) =>
          logger.error(s"Error while invoking alert feeder $name", error)
          OutputInvokeFunctionKo(error.getClass.getName, error.getMessage, stdout, stderr)
      }

  private def addOrUpdate(
      inputAlertFeeder: InputAlertFeeder,
      org: Organisation with Entity,
      oldName: Option[String]
  )(implicit preAuthContext: PreAuthContext, authContext: AuthContext): Future[OutputAlertFeeder] =
    for {
      // Looks up the function and clears its last success and error dates and details in the same
      // transaction. This reset is committed before `checkConfigAndOrganisation` runs.
      existingFn <-
        Future(
          db.tryTransaction(graph =>
            functionSrv
              .getByName(inputAlertFeeder.functionName)(graph)
              .update(_.lastErrorDate, None)
              .update(_.lastSuccessDate, None)
              .update(_.lastErrorDetails, None)
              .update(_.lastSuccessDetails, None)
              .markUpdated
              .getOrFail(s"Function ${inputAlertFeeder.functionName}")
          )
        ).flatMap(Future.fromTry)
      // The organisation id always comes from the organisation given here, never from the input.
      newAlertFeeder = inputAlertFeeder.toAlertFeeder.copy(organisationId = org._id.toString)
      _ <- Future(checkConfigAndOrganisation(existingFn, newAlertFeeder, org)).flatMap(Future.fromTry)
      // Removes the entry named `oldName` on update, or the input name on create, then appends the
      // new feeder. Example: [a, b] plus a created b gives [a, b'], so a create with an existing
      // name replaces that entry instead of duplicating it.
      newList = alertFeederConfig.get.filterNot(_.name == oldName.getOrElse(inputAlertFeeder.name)) :+ newAlertFeeder
      _ <- Future(alertFeederConfig.set(newList)).flatMap(Future.fromTry)
      // Updates send `UpdateFeeder` keyed by the old name, and creates send `AddFeeder`. Both
      // carry the organisation name and the pre-auth context used for scheduled runs.
      _ <- alertFeederActor.ask((r: ActorRef[AlertFeederActor.Message]) =>
        oldName
          .map(oldName => AlertFeederActor.UpdateFeeder(oldName, QuartzSchedulerAlertFeeder(org.name, newAlertFeeder, preAuthContext), r))
          .getOrElse(AlertFeederActor.AddFeeder(QuartzSchedulerAlertFeeder(org.name, newAlertFeeder, preAuthContext), r))
      )
    } yield newAlertFeeder.toOutput(existingFn)

  /**
   * Runs the checks in order and returns the first failure as a 400. The function must have the
   * AlertFeeder type. The interval must be at least one minute and its seconds must fit in an Int,
   * so 30 seconds fails with badInterval. The organisation ids must match, and the administration
   * organisation is refused.
   */
  private def checkConfigAndOrganisation(function: Function, alertFeeder: AlertFeeder, organisation: Organisation with Entity): Try[Unit] =
    for {
      _ <-
        if (function.types.contains(FunctionType.AlertFeeder)) Success(())
        else Failure(ApiError(Status.BAD_REQUEST, ApiErrorDetail(GenericError.AlertFeederError.wrongFunctionType)))
      _ <-
        if (alertFeeder.interval >= 1.minute && alertFeeder.interval.toSeconds <= Int.MaxValue) Success(())
        else Failure(ApiError(Status.BAD_REQUEST, ApiErrorDetail(GenericError.AlertFeederError.badInterval)))
      _ <-
        if (alertFeeder.organisationId == organisation._id.toString) Success(())
        else Failure(ApiError(Status.BAD_REQUEST, ApiErrorDetail(GenericError.AlertFeederError.badOrganisation)))
      _ <-
        if (organisation.name != Organisation.administration.name) Success(())
        else Failure(ApiError(Status.BAD_REQUEST, ApiErrorDetail(GenericError.AlertFeederError.adminOrganisation)))
    } yield ()

  val testFeeder: AuthAction[InputTestAlertFeeder, JsValue] =
    withEndpoint(AlertFeederEndpoints.testFeeder).asyncAuth[JsValue] { implicit request =>
      val alertFeeder: InputTestAlertFeeder = request.body

      for {
        // A stored feeder with this name lends its `auth`. Any ApiError, such as the 404 from
        // `exists`, falls back to `NoAuthentication`.
        existingAuth <- exists(alertFeeder.name.value).map(_.auth).recover { case _: ApiError => NoAuthentication }
        feeder = alertFeeder.toAlertFeeder(existingAuth)
        // Only the HTTP request is run. Nothing is saved and the scheduler is not told.
        res <- alertFeederSrv.runHttpRequest(feeder, None)
      } yield res
    }

  val deleteFeeder: AuthAction[String, Unit] =
    withEndpoint(AlertFeederEndpoints.deleteFeeder).asyncAuth { implicit request =>
      val feederName: String = request.body
      for {
        // Unlike `exists`, the 404 here carries no feeder name. The enabled flag is not checked,
        // so disabled feeders can be deleted.
        feeder <- Future(alertFeederConfig.get.find(_.name == feederName).toTry(Failure(ApiError(Status.NOT_FOUND, ApiErrorDetail(GenericError.resourceNotFound))))).flatMap(Future.fromTry)
        org <- Future(db.roTransaction(graph => organisationSrv.current(graph, request).getOrFail("Organisation")))
                 .flatMap(Future.fromTry)
        newList = alertFeederConfig.get.filterNot(_.name == feederName)
        _ <- Future(alertFeederConfig.set(newList)).flatMap(Future.fromTry)
        // `DeleteFeeder` is built from the removed feeder and the current organisation's name,
        // after the reduced list has been stored.
        _ <- alertFeederActor.ask((r: ActorRef[AlertFeederActor.Message]) =>
          AlertFeederActor.DeleteFeeder(QuartzSchedulerAlertFeeder(org.name, feeder, preAuthContext(request.organisation)), r)
        )
      } yield ()
    }

  private def exists(name: String)(implicit authContext: AuthContext): Future[AlertFeeder] =
    // Uses the first feeder whose name matches. A missing name fails with a 404 that carries the
    // requested name.
    alertFeederConfig.get.find(_.name == name) match {
      case Some(feeder) => Future.successful(feeder)
      case _            => Future.failed(ApiError(Status.NOT_FOUND, ApiErrorDetail(GenericError.resourceNotFound).name(name)))
    }

  private def preAuthContext(orgId: EntityIdOrName): PreAuthContext =
    // Acts as the system user, with its login, name and scopes, but with
    // `alertFeederSrv.permissions` and `isSystem` set to false. The context is tied to the given
    // organisation.
    PreAuthContext(User.system.login, User.system.name, orgId, alertFeederSrv.permissions, User.system.scopes, isSystem = false)

}
