/*
 * Fetches JSON from an alert feeder's HTTP endpoint and passes it to a named function, recording
 * each failed attempt against that function. run looks up the function by name, skips the call
 * when the function is disabled, calls runHttpRequest, and then invokes the function with the
 * response and the serialized run result as context. Disabled functions, HTTP failures and dry-run
 * mode all go through registerExecutionFailure, which stores the error as both the failure and its
 * stderr. runHttpRequest builds a client for each call, can exchange OAuth2 credentials for a key
 * header, checks status and size, audits and logs errors, and closes the client at the end.
 */
package org.cyvetra.thehive.connector.alertfeeder.services

import cats.syntax.all._
import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{ApplicationError, KeyAuthentication, OAuth2Authentication, ProxyWS, ProxyWSConfig, ProxyWSConfigProvider, ResponseBodyTooLarge}
import org.cyvetra.scalligraph.auth.{AuthContext, Permission}
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.enterprise.services.FunctionSrv
import org.cyvetra.thehive.models.{AlertFeeder, Function, FunctionMode}
import org.cyvetra.thehive.services.audits.AuditSrv
import org.cyvetra.thehive.services.auth.OAuth2Srv
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import play.api.http.{HeaderNames, Status}
import play.api.libs.json._
import play.api.libs.ws.WSClient
import play.api.Logger

import java.util.concurrent.TimeoutException
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Try}

case class AlertFeederRunResult(success: Boolean, result: Option[JsValue], errorMessage: Option[String])

object AlertFeederRunResult {
  implicit val writes: Writes[AlertFeederRunResult] = (o: AlertFeederRunResult) =>
    // The serialized form drops the result payload; a missing errorMessage is written as an empty
    // string.
    Json.obj("alertFeederSuccess" -> o.success, "errorMessage" -> JsString(o.errorMessage.getOrElse("")))
}

case class AlertFeederError(message: String) extends Exception(message)

trait AlertFeederSrv {
  val functionSrv: FunctionSrv
  val auditSrv: AuditSrv
  val oAuth2Srv: OAuth2Srv
  val proxyWSProvider: ProxyWSConfigProvider
  val mat: Materializer
  val database: Database
  val applicationConfig: ApplicationConfig
  val permissions: Set[Permission]

  def getClient(config: ProxyWSConfig): WSClient

  def run(
      alertFeeder: AlertFeeder,
      dryRun: Boolean,
      request: AuthenticatedRequest[_]
  )(implicit authContext: AuthContext, executionContext: ExecutionContext): Future[(Try[JsValue], String, String)]

  def runHttpRequest(alertFeeder: AlertFeeder, function: Option[Function with Entity])(implicit
      authContext: AuthContext,
      executionContext: ExecutionContext
  ): Future[JsValue]
}

class AlertFeederSrvImpl(
    override val functionSrv: FunctionSrv,
    override val auditSrv: AuditSrv,
    override val oAuth2Srv: OAuth2Srv,
    override val proxyWSProvider: ProxyWSConfigProvider,
    override val mat: Materializer,
    override val database: Database,
    override val applicationConfig: ApplicationConfig
) extends AlertFeederSrv {

  private val logger = Logger(getClass)
  override val permissions: Set[Permission] =
    // This val is initialized at construction, before the definitions below it in declaration
    // order. removedPermissionsOpt is therefore lazy so it is computed on demand here rather than
    // read while still unset.
    Permissions.all -- removedPermissions

  override def getClient(config: ProxyWSConfig): WSClient = new ProxyWS(config, mat)

  private lazy val removedPermissionsOpt =
    applicationConfig.optionItem[Seq[String]]("alertFeeder.function.removedPermissions", "").get

  private def removedPermissions: Set[Permission] =
    // Names that Permissions does not resolve produce nothing in the flatMap and are skipped. An
    // absent setting removes no permissions.
    removedPermissionsOpt.getOrElse(Nil).flatMap(Permissions(_)).toSet

  override def run(
      alertFeeder: AlertFeeder,
      dryRun: Boolean,
      request: AuthenticatedRequest[_]
  )(implicit authContext: AuthContext, ec: ExecutionContext): Future[(Try[JsValue], String, String)] =
    for {
      // getOrFail yields a Try, and fromTry turns a missing function into a failed Future. Lookup
      // failures therefore fail run itself instead of being registered as execution failures.
      function <- Future(database.roTransaction { graph =>
          functionSrv
            .getByName(alertFeeder.functionName)(graph)
            .getOrFail(s"Function ${alertFeeder.functionName}")
        }).flatMap(Future.fromTry(_))
      result <-
        if (function.mode == FunctionMode.Disabled)
          // A disabled function never triggers the HTTP call.
          Future.successful(AlertFeederRunResult(success = false, None, Some(s"Function ${function.name} is disabled")))
        else
          runHttpRequest(alertFeeder, Some(function))
            .map(r => AlertFeederRunResult(success = true, Some(r), None))
            .recover { case t => AlertFeederRunResult(success = false, None, Some(s"AlertFeeder http request failed: ${t.getMessage}")) }
    } yield
      if (result.success) {
        val (res, stdout, stderr) =
          // success is true only on the branch that also sets Some(r), so result.get has a value
          // here.
          functionSrv.invokeFunction(function,
            result.result.get,
            dryRun,
            request,
            None,
            Some(Json.toJson(result).as[JsObject])
          )
        if (stderr.nonEmpty)
          logger.error(s"Error while running function ${function.name}: $stderr")

        // In dry-run mode the function is still invoked, but its result is discarded. The run is
        // reported as a failure that keeps the invocation's stdout.
        if (function.mode == FunctionMode.DryRun) {
          val error = s"AlertFeeder function ${function.name} is in dry run mode"
          registerExecutionFailure(function, AlertFeederRunResult(success = false, None, Some(error)), Some(stdout))
        } else (res, stdout, stderr)
      } else
        registerExecutionFailure(function, result)

  private def registerExecutionFailure(
      function: Function with Entity,
      result: AlertFeederRunResult,
      stdoutOption: Option[String] = None
  )(implicit authContext: AuthContext): (Try[JsValue], String, String) = {
    // The error message serves both as the exception text and as stderr, so a result without a
    // message gives an empty error.
    val error  = result.errorMessage.getOrElse("")
    val stdout = stdoutOption.getOrElse("")
    val failure: Failure[JsValue] =
      Failure(AlertFeederError(error))
    // The outcome of this write transaction is not inspected. The returned tuple is the same
    // whether or not the result was stored.
    database.tryTransaction { graph =>
      functionSrv
        .registerExecutionResult(
          function,
          failure,
          stdout = stdout,
          stdErr = error,
          `object` = None,
          alertFeederContext = Some(Json.toJson(result).as[JsObject])
        )(graph, authContext)
    }

    (failure, stdout, error)
  }

  /**
    * This method run http request to AlertFeeder server
    * It create http client, check authentication and perform request
    */
  override def runHttpRequest(alertFeeder: AlertFeeder, function: Option[Function with Entity])(implicit
      authContext: AuthContext,
      ec: ExecutionContext
  ): Future[JsValue] = {
    logger.debug(s"Running http request for $alertFeeder")

    val config      = alertFeeder.wsConfig.toProxyWsConfig(s"alertFeeder-${alertFeeder.name}", proxyWSProvider)
    // A new client is created for each call and is closed in the final andThen, whether the
    // request succeeds or fails.
    val ws          = getClient(config)
    val maxResponse = alertFeeder.responseMaxSize
    (
      Future.fromTry(Try(ws.url(alertFeeder.url))),
      alertFeeder
        .auth
        .pure[Future]
        .flatMap {
          // Client-credentials OAuth2 is replaced by key authentication whose prefix is the token
          // type plus a space. For example, tokenType "Bearer" gives the prefix "Bearer ".
          case OAuth2Authentication(oAuth2Config) =>
            oAuth2Srv
              .getClientCredentialsAuthToken(OAuth2Authentication(oAuth2Config))
              .map { case (tokenType, oAuth2Token) =>
                KeyAuthentication(oAuth2Token, s"$tokenType ")
              }
              .map(key => alertFeeder.copy(auth = key))
          // Any other authentication is used as configured.
          case _ => alertFeeder.pure[Future]
        }
    ).flatMapN { (baseRequest, authenticatedFeeder) =>
        // Both the URL future and the authentication future must succeed. A URL that ws.url
        // rejects surfaces here as a failed future.
        authenticatedFeeder
          .auth(baseRequest)
          .addHttpHeaders(authenticatedFeeder.headers.toSeq: _*)
          .withBody(authenticatedFeeder.body.orEmpty)
          .withFollowRedirects(true)
          .withRequestTimeout(alertFeeder.requestTimeout)
          .execute(authenticatedFeeder.method)
      }
      .flatMap(resp => Future(resp.header(HeaderNames.CONTENT_LENGTH).map(_.toLong)).tupleLeft(resp))
      .reject {
        // Cases are tried in order: 404, then any other status of 400 or above, then the declared
        // Content-Length. For example, a limit of 1000 with a Content-Length of 2000 fails with
        // ResponseBodyTooLarge(2000, 1000).
        case (response, _) if response.status == Status.NOT_FOUND =>
          ApplicationError(Status.NOT_FOUND, JsString(s"Feeder url ${alertFeeder.url} not found"))
        case (response, _) if response.status >= 400 => ApplicationError(response)
        case (_, Some(length)) if length > maxResponse =>
          ResponseBodyTooLarge(length, maxResponse)
        // With no Content-Length header, the size check uses the body's actual length.
        case (response, None) if response.body.length > maxResponse =>
          ResponseBodyTooLarge(response.body.length.toLong, maxResponse)
      }
      .flatMap { case (response, _) => Future(response.json) }
      .onError { case _ =>
        // The audit runs only when a function was passed; run always passes one.
        Future(alertFeederFailed(function))
      }
      .onError {
        // onError leaves the failure unchanged and only adds a log line. Throwables that are not
        // Exceptions match no case and are not logged.
        case e: IllegalArgumentException =>
          Future(logger.warn(s"AlertFeeder gets an illegal argument exception with url ${alertFeeder.url}", e))
        case e: TimeoutException =>
          Future(logger.warn(s"AlertFeeder gets a timeout exception with url ${alertFeeder.url}", e))
        case e: Exception =>
          Future(logger.warn(s"AlertFeeder error with url ${alertFeeder.url}", e))
      }
      .andThen { case _ => ws.close() }
  }

  private def alertFeederFailed(maybeFunction: Option[Function with Entity])(implicit authContext: AuthContext): Unit = {
    // Audit alertFeeder failed only if function param is set
    maybeFunction.foreach { function =>
      // A read-only transaction is opened only to give the audit call its graph.
      database.roTransaction { implicit graph =>
        auditSrv.alertFeederFailed(function)
      }
    }
  }
}
