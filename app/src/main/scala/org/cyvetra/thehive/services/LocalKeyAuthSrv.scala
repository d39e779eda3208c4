/*
 * Authenticates requests with a per-user API key and lets a user's key be renewed, read or
 * removed. The action function takes a bearer key, finds the user whose apikey property equals it
 * and builds the auth context through LocalUserSrv. A request without such a header is passed to
 * the next step. Keys are written only through setKey, which records an audit entry that never
 * holds the key; LocalKeyAuthProvider builds the service and reads no settings.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.{AuthContext, AuthSrv, AuthSrvProvider, RequestOrganisation}
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.{AuthenticationError, NotFoundError}
import org.cyvetra.thehive.models.User
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.Configuration
import play.api.libs.json.Json
import play.api.mvc.{ActionFunction, Request, Result}

import java.security.SecureRandom
import java.util.Base64
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success, Try}

/** Authenticates the requests that carry the API key of a user (`Authorization: Bearer <key>`) */
class LocalKeyAuthSrv(
    db: Database,
    userSrv: UserSrv,
    localUserSrv: LocalUserSrv,
    auditSrv: AuditSrv,
    requestOrganisation: RequestOrganisation,
    capabilitySrv: CapabilitySrv
) extends AuthSrv
    with TheHiveOpsNoDeps {
  override val name: String = "key"

  override def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    new ActionFunction[Request, AuthenticatedRequest] {
      // Follow-up work runs on the calling thread.
      override protected def executionContext: ExecutionContext = ExecutionContext.parasitic

      override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
        // Dropping 7 characters removes the word Bearer and its space; a header with any other
        // scheme counts as no key.
        request.headers.get("Authorization").filter(_.startsWith("Bearer ")).map(_.drop(7).trim) match {
          case Some(key) =>
            // A read-only transaction returns only the login. No matching user gives an
            // AuthenticationError, and the organisation requested by the request selects the auth
            // context.
            db.roTransaction(implicit graph => userSrv.startTraversal.has(_.apikey, Option(key)).value(_.login).headOption())
              .fold[Try[org.cyvetra.scalligraph.auth.PreAuthContext]](scala.util.Failure(AuthenticationError("Authentication failure")))(
                localUserSrv.getAuthContext(_, requestOrganisation(request))
              )
              .fold(Future.failed(_), authContext => AuthenticatedRequest(capabilitySrv.checkAuthContext(authContext), request, block))
          // Without a bearer key the request goes on unchanged.
          case None => next.invokeBlock(request, block)
        }
    }

  private def setKey(login: String, key: Option[String])(implicit authContext: AuthContext): Try[Unit] =
    db.tryTransaction { implicit graph =>
      for {
        user <- userSrv.getByName(login).getOrFail("User")
        // Bound with = rather than <-, so the update's result is not checked as a step; the audit
        // below is.
        _ = userSrv.get(user).update(_.apikey, key).markUpdated.iterate()
        // The audit records only whether the key was renewed or removed.
        _ <- auditSrv.user.update(user, Json.obj("apikey" -> key.fold("<removed>")(_ => "<renewed>")))
      } yield ()
    }

  override def renewKey(login: String)(implicit authContext: AuthContext): Try[String] = {
    // 24 random bytes encode to exactly 32 URL-safe Base64 characters, since 24 is a multiple of 3
    // and needs no padding.
    val bytes = new Array[Byte](24)
    new SecureRandom().nextBytes(bytes)
    val key = Base64.getUrlEncoder.withoutPadding().encodeToString(bytes)
    setKey(login, Some(key)).map(_ => key)
  }

  override def getKey(login: String)(implicit authContext: AuthContext): Try[String] =
    // A user without a key gives a NotFoundError, which differs from the error for an unknown
    // login.
    db.roTransaction(implicit graph => userSrv.getByName(login).getOrFail("User"))
      .flatMap(_.apikey.fold[Try[String]](scala.util.Failure(NotFoundError(s"User $login has no API key")))(Success(_)))

  override def removeKey(login: String)(implicit authContext: AuthContext): Try[Unit] = setKey(login, None)
}

class LocalKeyAuthProvider(
    db: Database,
    userSrv: UserSrv,
    localUserSrv: LocalUserSrv,
    auditSrv: AuditSrv,
    requestOrganisation: RequestOrganisation,
    capabilitySrv: CapabilitySrv
) extends AuthSrvProvider {
  override val name: String                                                  = "key"
  /**
   * No settings are read, so any configuration passes.
   */
  override def validateConfiguration(config: Configuration): Try[Configuration] = Success(config)
  override def apply(config: Configuration): Try[AuthSrv] =
    Success(new LocalKeyAuthSrv(db, userSrv, localUserSrv, auditSrv, requestOrganisation, capabilitySrv))
}
