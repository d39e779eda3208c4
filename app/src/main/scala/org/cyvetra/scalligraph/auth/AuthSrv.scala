package org.cyvetra.scalligraph.auth

import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.{AuthenticationError, EntityIdOrName, NotSupportedError}
import play.api.Configuration
import play.api.mvc.{ActionFunction, Request, RequestHeader, Result}

import scala.util.{Failure, Try}

/**
 * A way to authenticate the requests. Services are chained: `actionFunction` authenticates the
 * request it recognises and hands any other to `next`.
 */
trait AuthSrv {
  val name: String

  def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] = next

  /** Makes the response open a session for that user */
  def setSessionUser(request: RequestHeader, authContext: PreAuthContext): Result => Result = identity

  def setMFAConfigurationNotRequired(request: RequestHeader): Try[Unit] = Failure(NotSupportedError(s"$name doesn't keep sessions"))

  def setSessionData(request: RequestHeader, key: String, value: String): Try[Unit]   = Failure(NotSupportedError(s"$name doesn't keep sessions"))
  def setSessionData(request: RequestHeader, data: Map[String, String]): Try[Unit]    = Failure(NotSupportedError(s"$name doesn't keep sessions"))
  def getSessionData(request: RequestHeader, key: String): Try[Option[String]]        = Failure(NotSupportedError(s"$name doesn't keep sessions"))
  def getSessionData(request: RequestHeader): Try[Map[String, String]]                = Failure(NotSupportedError(s"$name doesn't keep sessions"))
  def removeSessionData(request: RequestHeader, key: String): Try[Unit]               = Failure(NotSupportedError(s"$name doesn't keep sessions"))

  /** The context of the user whose credentials these are (the code is that of the second factor) */
  def authenticate(username: String, password: String, organisation: Option[EntityIdOrName], code: Option[String])(implicit
      request: RequestHeader
  ): Try[PreAuthContext] = Failure(NotSupportedError(s"$name can't check passwords"))

  def setPassword(login: String, newPassword: String)(implicit authContext: AuthContext): Try[Unit] =
    Failure(NotSupportedError(s"$name can't set passwords"))

  def changePassword(login: String, oldPassword: String, newPassword: String)(implicit authContext: AuthContext): Try[Unit] =
    Failure(NotSupportedError(s"$name can't change passwords"))

  /** A new API key of the user, in place of the former one */
  def renewKey(login: String)(implicit authContext: AuthContext): Try[String] = Failure(NotSupportedError(s"$name has no API keys"))
  def getKey(login: String)(implicit authContext: AuthContext): Try[String]   = Failure(NotSupportedError(s"$name has no API keys"))
  def removeKey(login: String)(implicit authContext: AuthContext): Try[Unit]  = Failure(NotSupportedError(s"$name has no API keys"))
}

/** Builds an authentication service from its configuration. */
trait AuthSrvProvider {
  val name: String
  def apply(config: Configuration): Try[AuthSrv]
  def validateConfiguration(config: Configuration): Try[Configuration]
}

/** The users as the authentication services see them. */
trait UserSrv {

  /** The context of the user in that organisation, or in their default one */
  def getAuthContext(userId: String, organisationName: Option[EntityIdOrName]): Try[PreAuthContext]
}

/**
 * The organisation that a request names: the header, else the query parameter, else the session
 * value.
 */
class RequestOrganisation(header: String = "X-Organisation", parameter: String = "organisation", sessionKey: String = "organisation")
    extends (RequestHeader => Option[EntityIdOrName]) {
  override def apply(request: RequestHeader): Option[EntityIdOrName] =
    request
      .headers
      .get(header)
      .orElse(request.getQueryString(parameter))
      .orElse(request.session.get(sessionKey))
      .filter(_.nonEmpty)
      .map(EntityIdOrName(_))
}
