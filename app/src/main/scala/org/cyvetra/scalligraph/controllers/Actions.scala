package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.traversal.Graph
import play.api.mvc._
import sttp.tapir.Endpoint

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/** An action served from a tapir endpoint: it decodes its input from the request and encodes its output. */
trait ActionWrapper[In, Out] extends Action[Source[ByteString, Any]] {
  def endpoint: Endpoint[_, In, _, Out, _]
}

/** A controller, with the actions that the interpreter serves. */
trait BaseCtrl {
  def actions: Seq[ActionWrapper[_, _]]
}

/** Builds the actions of authenticated requests that can also be called from code. */
trait AuthCallableActionBuilder {
  def build[In, Out](endpoint: Endpoint[_, In, _, Out, _])(block: AuthenticatedRequest[In] => Try[Out]): AuthCallableAction[In, Out]
}

abstract class EndpointAction[In, Out](entrypoint: EntrypointWithEndpoint) extends ActionWrapper[In, Out] {
  override def parser: BodyParser[Source[ByteString, Any]] = entrypoint.server.bodyParser(executionContext)
  override def executionContext: ExecutionContext = entrypoint.ec
}

/** An action for anonymous requests. */
class AnonymousAction[In, Out](
    entrypoint: EntrypointWithEndpoint,
    override val endpoint: Endpoint[_, In, _, Out, _],
    checks: Seq[(Request[_], Endpoint[_, In, _, Out, _]) => Try[Unit]],
    logic: Request[In] => Future[Out]
) extends EndpointAction[In, Out](entrypoint) {
  override def apply(request: Request[Source[ByteString, Any]]): Future[Result] = entrypoint.runAnonymous(this, checks, request, logic)
}

/** An action for authenticated requests, which are checked against the requirements of the endpoint first. */
class AuthAction[In, Out](
    entrypoint: EntrypointWithEndpoint,
    override val endpoint: Endpoint[_, In, _, Out, _],
    checks: Seq[(Request[_], Endpoint[_, In, _, Out, _]) => Try[Unit]],
    logic: AuthenticatedRequest[In] => Future[(Out, Result => Result)]
) extends EndpointAction[In, Out](entrypoint) {

  /** The checks of the request that run before its input is read: scopes, MFA, the extra checks and permissions */
  def check: AuthenticatedRequest[_] => Try[Unit] = entrypoint.check(endpoint, checks, _)

  override def apply(request: Request[Source[ByteString, Any]]): Future[Result] = entrypoint.runAuthenticated(this, request, logic)
}

/** An authenticated action that code can also call with an input, in the transaction of the caller. */
class AuthCallableAction[In, Out](
    entrypoint: EntrypointWithEndpoint,
    endpoint: Endpoint[_, In, _, Out, _],
    checks: Seq[(Request[_], Endpoint[_, In, _, Out, _]) => Try[Unit]],
    logic: AuthenticatedRequest[In] => Future[(Out, Result => Result)],
    callLogic: (AuthenticatedRequest[In], Graph) => Try[Out]
) extends AuthAction[In, Out](entrypoint, endpoint, checks, logic) {

  /** Checks the request and runs the action on input, with graph when the action uses the database */
  def call(request: AuthenticatedRequest[_], input: In)(graph: Graph): Try[Out] =
    check(request).flatMap(_ => callLogic(new AuthenticatedRequest(request.authContext, request.withBody(input)), graph))
}
