package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.auth.{AuthContext, Permission, PreAuthContext, Scope}
import play.api.mvc.{Request, Result, WrappedRequest}

import org.slf4j.MDC

import scala.concurrent.{ExecutionContext, Future}

/** A request whose author is known: it is its own auth context. */
class AuthenticatedRequest[+A](val authContext: AuthContext, request: Request[A]) extends WrappedRequest[A](request) with AuthContext {
  override def userId: String                      = authContext.userId
  override def userName: String                    = authContext.userName
  override def organisation: EntityIdOrName        = authContext.organisation
  override def permissions: Set[Permission]        = authContext.permissions
  override def scopes: Set[Scope]                  = authContext.scopes
  override def isMFAConfigurationRequired: Boolean = authContext.isMFAConfigurationRequired
  override def isSystem: Boolean                   = authContext.isSystem
  override def requestId: String                   = authContext.requestId

  /**
   * Starts, on `ec`, a task that goes on after the request (in the background): it runs with the
   * auth context of the request, and its logs carry the request id.
   */
  def continueWith[B](body: AuthContext => Future[B])(ec: ExecutionContext): Future[B] = {
    Future.delegate {
      val previous = Option(MDC.get("request"))
      MDC.put("request", authContext.requestId)
      try body(authContext)
      finally previous.fold(MDC.remove("request"))(MDC.put("request", _))
    }(ec)
  }
}

object AuthenticatedRequest {
  def apply[A](context: PreAuthContext, request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
    apply[A, Result](context, request)(block)

  def apply[A, R](context: PreAuthContext, request: Request[A])(block: AuthenticatedRequest[A] => Future[R])(implicit d: DummyImplicit): Future[R] =
    AuthContext(context)(authContext => block(new AuthenticatedRequest(authContext, request)))
}
