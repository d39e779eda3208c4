/*
 * Turns tapir endpoints into Play actions through a `Builder` that wraps a logic block into an
 * anonymous, authenticated or callable action. Anonymous requests run only the extra checks, then
 * `server.run` decodes the input, runs the logic and encodes the output. Authenticated requests go
 * through `authSrv.actionFunction`, then `check`, then the same decode, run and encode path, and
 * the response-update function returned by the logic is applied to the final Result. Callable
 * actions can also be invoked from code with an input and the caller's graph, which skips HTTP
 * decoding but not `check`.
 */
package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.auth.{AuthContext, AuthSrv, Permission}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{ActionExecutionContext, AuthenticationError, AuthorizationError, MultiFactorConfigurationRequired, RichSeq}
import play.api.http.{HttpConfiguration, HttpErrorHandler}
import play.api.mvc.{ActionFunction, Request, Result}
import sttp.tapir.{AttributeKey, Endpoint}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Makes the actions of tapir endpoints. An authenticated action authenticates the request with
 * `authSrv`, checks the scopes, the MFA, the extra checks and the permissions that the endpoint
 * requires, then decodes the input, runs the logic and encodes the output. Failures become
 * responses through `errorHandler`.
 */
class EntrypointWithEndpoint(
    authSrv: AuthSrv,
    options: PlayServerOptions,
    httpConfiguration: HttpConfiguration,
    errorHandler: HttpErrorHandler,
    implicit val materializer: Materializer,
    implicit val ec: ActionExecutionContext
) {
  /**
   * One server shared by every action; `EndpointAction` takes its body parser from it, and
   * `runAnonymous` and `runAuthenticated` use it to decode and encode.
   */
  private[controllers] val server: PlayTapirServer = new PlayTapirServer(options, httpConfiguration)

  def apply[In, Out](endpoint: Endpoint[_, In, _, Out, _]): Builder[In, Out] = new Builder(endpoint)

  private type Check[In, Out] = (Request[_], Endpoint[_, In, _, Out, _]) => Try[Unit]

  private val unauthenticated: ActionFunction[Request, AuthenticatedRequest] = new ActionFunction[Request, AuthenticatedRequest] {
    override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
      Future.failed(AuthenticationError("Authentication failure"))
    override protected def executionContext: ExecutionContext = ec
  }

  /**
   * The for-comprehension stops at the first failing step. Any one of the endpoint's scopes
   * suffices, so scopes `{a, b}` pass for a user holding only `b`, and an endpoint without a scope
   * attribute requires none; every listed permission, by contrast, is required.
   */
  private[controllers] def check[In, Out](endpoint: Endpoint[_, In, _, Out, _], checks: Seq[Check[In, Out]], request: AuthenticatedRequest[_]): Try[Unit] = {
    val scopes      = endpoint.attribute(ScalligraphEndpoint.scopeAttribute).getOrElse(Set.empty)
    val permissions = endpoint.attribute(ScalligraphEndpoint.permissionAttribute).getOrElse(Set.empty)
    val ignoreMFA   = endpoint.attribute(ScalligraphEndpoint.ignoreMFAAttribute).getOrElse(false)
    lazy val name   = EntrypointWithEndpoint.endpointShow(endpoint)
    for {
      _ <-
        if (scopes.isEmpty || scopes.exists(request.hasScope)) Success(())
        else Failure(AuthorizationError(s"$name requires the scope ${scopes.mkString(" or ")}"))
      // Users who must still configure MFA are refused unless the endpoint sets the ignore-MFA
      // attribute.
      _ <- if (request.isMFAConfigurationRequired && !ignoreMFA) Failure(MultiFactorConfigurationRequired()) else Success(())
      _ <- checks.toTry(_(request, endpoint))
      missing = permissions.filterNot(request.isPermitted).toSeq
      _ <- if (missing.isEmpty) Success(()) else Failure(EntrypointWithEndpoint.missingPermissionError(missing, request, name))
    } yield ()
  }

  private[controllers] def runAnonymous[In, Out](
      action: AnonymousAction[In, Out],
      checks: Seq[Check[In, Out]],
      request: Request[Source[ByteString, Any]],
      logic: Request[In] => Future[Out]
  ): Future[Result] =
    // No authentication happens here: only the extra checks run, on the raw request, before
    // `server.run`; any failure of the checks, of `server.run` or of the logic is rendered by the
    // error handler.
    Future
      .fromTry(checks.toTry(_(request, action.endpoint)))
      .flatMap(_ => server.run(action.endpoint, request)(in => logic(request.withBody(in))))
      .recoverWith { case error => errorHandler.onServerError(request, error) }

  private[controllers] def runAuthenticated[In, Out](
      action: AuthAction[In, Out],
      request: Request[Source[ByteString, Any]],
      logic: AuthenticatedRequest[In] => Future[(Out, Result => Result)]
  ): Future[Result] =
    authSrv
      .actionFunction(unauthenticated)
      .invokeBlock(
        request,
        { (authRequest: AuthenticatedRequest[Source[ByteString, Any]]) =>
          // Set inside the logic callback and read in a later callback that may run on another
          // thread, hence volatile; it stays `identity` if the logic never runs.
          @volatile var updateResult: Result => Result = identity
          Future
            .fromTry(action.check(authRequest))
            .flatMap { _ =>
              server.run(action.endpoint, authRequest) { in =>
                // The logic sees the decoded input as the body while keeping the headers and auth
                // context of the original request.
                logic(new AuthenticatedRequest(authRequest.authContext, authRequest.withBody(in))).map {
                  case (out, update) =>
                    updateResult = update
                    out
                }
              }
            }
            .map(result => updateResult(result))
            .recoverWith { case error => errorHandler.onServerError(authRequest, error) }
        }
      )
      .recoverWith { case error => errorHandler.onServerError(request, error) }

  /**
   * Checks passed here run for both anonymous and authenticated actions; by default there are
   * none.
   */
  class Builder[In, Out](endpoint: Endpoint[_, In, _, Out, _], checks: Seq[(Request[_], Endpoint[_, In, _, Out, _]) => Try[Unit]] = Nil) {
    private def noUpdate(out: Out): (Out, Result => Result) = (out, identity)

    private def callable(logic: AuthenticatedRequest[In] => Future[(Out, Result => Result)])(
        callLogic: (AuthenticatedRequest[In], Graph) => Try[Out]
    ): AuthCallableAction[In, Out] =
      // `logic` serves HTTP requests, and `callLogic` serves `call` from code, which passes the
      // caller's graph.
      new AuthCallableAction(EntrypointWithEndpoint.this, endpoint, checks, logic, callLogic)

    /** An action for anonymous requests */
    def apply(block: Request[In] => Try[Out]): AnonymousAction[In, Out] =
      new AnonymousAction(EntrypointWithEndpoint.this, endpoint, checks, request => Future(block(request)).flatMap(Future.fromTry))

    def auth(block: AuthenticatedRequest[In] => Try[Out]): AuthCallableAction[In, Out] =
      // Both paths run the same block; the graph given to a call from code is ignored.
      callable(request => Future(block(request).map(noUpdate)).flatMap(Future.fromTry))((request, _) => block(request))

    def authTransaction(db: Database)(block: AuthenticatedRequest[In] => Graph => Try[Out]): AuthCallableAction[In, Out] =
      // Over HTTP the block gets its graph from `db.tryTransaction`; a call from code runs the
      // block directly in the caller's graph instead.
      callable(request => Future(db.tryTransaction(block(request)).map(noUpdate)).flatMap(Future.fromTry))((request, graph) => block(request)(graph))

    def authRoTransaction(db: Database)(block: AuthenticatedRequest[In] => Graph => Try[Out]): AuthCallableAction[In, Out] =
      callable(request => Future(db.roTransaction(block(request)).map(noUpdate)).flatMap(Future.fromTry))((request, graph) => block(request)(graph))

    /** The block also gives a function that changes the response */
    def authWithResultUpdate(block: AuthenticatedRequest[In] => Try[(Out, Result => Result)]): AuthCallableAction[In, Out] =
      // A call from code has no response to update, so it keeps only the output and drops the
      // update function.
      callable(request => Future(block(request)).flatMap(Future.fromTry))((request, _) => block(request).map(_._1))

    def authTransactionWithResultUpdate(db: Database)(block: AuthenticatedRequest[In] => Graph => Try[(Out, Result => Result)]): AuthCallableAction[In, Out] =
      callable(request => Future(db.tryTransaction(block(request))).flatMap(Future.fromTry))((request, graph) => block(request)(graph).map(_._1))

    def asyncAuth[O <: Out](block: AuthenticatedRequest[In] => Future[O]): AuthAction[In, Out] =
      new AuthAction[In, Out](EntrypointWithEndpoint.this, endpoint, checks, request => block(request).map(noUpdate))

    /** A call from code waits for the result at most timeout */
    def asyncCallableAuth(timeout: FiniteDuration)(block: AuthenticatedRequest[In] => Future[Out]): AuthCallableAction[In, Out] =
      // A call from code runs the block again and blocks the calling thread on it; exceeding
      // `timeout` throws a TimeoutException that `Try` turns into a Failure.
      callable(request => block(request).map(noUpdate))((request, _) => Try(Await.result(block(request), timeout)))
  }
}

object EntrypointWithEndpoint {
  type BinaryStream = Source[ByteString, Any]

  /** Marks the endpoints that the API documentation leaves out */
  val internalAttribute: AttributeKey[Boolean] = new AttributeKey[Boolean]("org.cyvetra.scalligraph.controllers.internal")

  /** `METHOD /path - name` */
  def endpointShow(endpoint: Endpoint[_, _, _, _, _]): String =
    // An endpoint without a method shows as GET, and an unnamed one ends with an empty name, as in
    // `GET /api/case - `.
    s"${endpoint.method.fold("GET")(_.method)} ${endpoint.showPathTemplate()} - ${endpoint.info.name.getOrElse("")}"

  def missingPermissionError(missing: Seq[Permission], authContext: AuthContext, endpointName: String): AuthorizationError =
    AuthorizationError(s"User ${authContext.userId} is not allowed to call $endpointName: missing permission ${missing.mkString(", ")}")
}
