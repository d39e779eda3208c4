/*
 * Turns an HTTP basic Authorization header into an authenticated request by handing the decoded
 * login and password to the authentication services. Requests without such a header go to the next
 * action function. BasicAuthProvider builds the service with no settings of its own.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.AuthenticationError
import org.cyvetra.scalligraph.auth.{AuthSrv, AuthSrvProvider, RequestOrganisation}
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import play.api.Configuration
import play.api.mvc.{ActionFunction, Request, Result}

import java.nio.charset.StandardCharsets
import java.util.Base64
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success, Try}

/**
 * Authenticates the requests that carry HTTP basic credentials, which the authentication services
 * check as a login would.
 */
class BasicAuthSrv(authSrv: => AuthSrv, requestOrganisation: RequestOrganisation, capabilitySrv: CapabilitySrv) extends AuthSrv {
  override val name: String = "basic"

  override def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    new ActionFunction[Request, AuthenticatedRequest] {
      override protected def executionContext: ExecutionContext = ExecutionContext.parasitic

      override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
        // Only headers that begin with "Basic " are taken here. Any other scheme, or no header at
        // all, goes to the next function.
        request.headers.get("Authorization").filter(_.startsWith("Basic ")) match {
          case Some(header) =>
            // The value after the six-character prefix is trimmed, Base64-decoded as UTF-8 and
            // split on the first colon only, so a password may hold colons: "alice:a:b" gives
            // login "alice" and password "a:b". Bad Base64, or a value without a colon, fails the
            // request at once instead of trying the next function.
            Try(new String(Base64.getDecoder.decode(header.drop(6).trim), StandardCharsets.UTF_8).split(":", 2)).toOption match {
              case Some(Array(login, password)) =>
                // The organisation is taken from the request. On success the auth context goes
                // through capabilitySrv.checkAuthContext before the block runs.
                authSrv
                  .authenticate(login, password, requestOrganisation(request), None)(request)
                  .fold(
                    // credentials that another service may know; its refusal of them gives this one
                    error => next.invokeBlock(request, block).recoverWith { case _: AuthenticationError => Future.failed(error) }(executionContext),
                    authContext => AuthenticatedRequest(capabilitySrv.checkAuthContext(authContext), request, block)
                  )
              case _ => Future.failed(AuthenticationError("Invalid basic authentication header"))
            }
          case None => next.invokeBlock(request, block)
        }
    }
}

/**
 * The configuration is accepted as it is and ignored, so every service built here shares the same
 * dependencies.
 */
class BasicAuthProvider(authSrv: => AuthSrv, requestOrganisation: RequestOrganisation, capabilitySrv: CapabilitySrv) extends AuthSrvProvider {
  override val name: String                                                  = "basic"
  override def validateConfiguration(config: Configuration): Try[Configuration] = Success(config)
  override def apply(config: Configuration): Try[AuthSrv]                    = Success(new BasicAuthSrv(authSrv, requestOrganisation, capabilitySrv))
}
