package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.auth.{AuthContext, Permission, PreAuthContext, Scope}
import play.api.mvc.{Request, Result, WrappedRequest}

import scala.concurrent.Future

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
}

object AuthenticatedRequest {
  def apply[A](context: PreAuthContext, request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
    apply[A, Result](context, request)(block)

  def apply[A, R](context: PreAuthContext, request: Request[A])(block: AuthenticatedRequest[A] => Future[R])(implicit d: DummyImplicit): Future[R] =
    AuthContext(context)(authContext => block(new AuthenticatedRequest(authContext, request)))
}
