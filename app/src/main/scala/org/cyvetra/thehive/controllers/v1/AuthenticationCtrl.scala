/*
 * Authenticates users and manages their TOTP second factor. Login runs TOTPAuthSrv.authenticate,
 * adjusts the context with CapabilitySrv and loads the user. It returns the cookies that
 * setSessionUser puts on a Play Result, converted to sttp cookies by the session cookie baker and
 * the header encoding. Setting up TOTP takes two calls: totpGetSecret returns a fresh secret
 * without storing it, and totpSetSecret stores it only with a valid code from it. Every removal of
 * a secret goes through setSecret, which also writes an audit.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AnonymousAction, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{AuthenticationError, AuthorizationError, BadRequestError, EntityIdOrName}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputTOTPCode, LoginInput, OutputTOTPSecret, OutputUser}
import org.cyvetra.thehive.endpoints.v1.AuthenticationEndpoints
import org.cyvetra.thehive.models.User
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.http.HttpConfiguration
import play.api.libs.crypto.DefaultCookieSigner
import play.api.libs.json.{JsObject, Json}
import play.api.mvc.{DefaultCookieHeaderEncoding, DefaultSessionCookieBaker, Result, Results}
import sttp.model.headers.CookieWithMeta

import scala.util.{Failure, Success, Try}

/**
 * Log in (the response opens a session, in the session cookie), log out, and the second factor
 * (TOTP) of the users. A response with the header X-Logout makes the session service revoke the
 * session of the request.
 */
class AuthenticationCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    authSrv: TOTPAuthSrv,
    userSrv: UserSrv,
    organisationSrv: OrganisationSrv,
    capabilitySrv: CapabilitySrv,
    auditSrv: AuditSrv,
    httpConfiguration: HttpConfiguration
) extends BaseCtrl
    with UserRenderer {

  override lazy val actions: Seq[ActionWrapper[_, _]] =
    Seq(login, logoutGet, logoutPost, totpGetSecret, totpSetSecret, totpUnsetSelfSecret, totpUnsetUserSecret, getPasswordPolicy)

  /**
   * Built from Play's session and secret configuration, and signs with that same secret. It is
   * lazy, so the configuration is first read when a cookie is built.
   */
  private lazy val sessionCookieBaker =
    new DefaultSessionCookieBaker(httpConfiguration.session, httpConfiguration.secret, new DefaultCookieSigner(httpConfiguration.secret))
  /**
   * Together with the baker, turns a Result into sttp cookies. The new session, if any, and each
   * other new cookie are encoded as a Set-Cookie header and parsed back; a cookie whose header
   * fails to parse is dropped.
   */
  private lazy val cookieHeaderEncoding = new DefaultCookieHeaderEncoding(httpConfiguration.cookies)

  /** The cookies that the result sets, the session one included */
  private def cookies(result: Result): List[CookieWithMeta] =
    (result.newSession.map(sessionCookieBaker.encodeAsCookie).toSeq ++ result.newCookies)
      .flatMap(cookie => CookieWithMeta.parse(cookieHeaderEncoding.encodeSetCookieHeader(Seq(cookie))).toOption)
      .toList

  val login: AnonymousAction[LoginInput, (List[CookieWithMeta], OutputUser)] =
    withEndpoint(AuthenticationEndpoints.login) { implicit request =>
      val input = request.body
      // A failure of authentication or of the user lookup ends the for with that failure and sets
      // no cookie. setSessionUser is applied to an empty Ok only to read the cookies it adds.
      for {
        preAuthContext <- authSrv.authenticate(input.user, input.password, input.organisation.map(EntityIdOrName(_)), input.code)
        authContext = capabilitySrv.checkAuthContext(preAuthContext)
        // The user is read with the organisation of the checked context, not of the first one.
        user <- db.roTransaction { implicit graph =>
          userSrv.getByName(authContext.userId).withOrganisations(Some(authContext.organisation)).getOrFail("User")
        }
      } yield cookies(authSrv.setSessionUser(request, authContext)(Results.Ok)) -> user.toOutput
    }

  /** Ends the session of the request */
  private def logout(request: AuthContext): Try[(Unit, Result => Result)] = Success(((), _.withHeaders("X-Logout" -> request.userId)))

  /**
   * GET and POST share logout, which returns no body and adds the header X-Logout with the
   * caller's user id.
   */
  val logoutGet: AuthCallableAction[Unit, Unit] =
    withEndpoint(AuthenticationEndpoints.logoutGet).authWithResultUpdate(logout)

  val logoutPost: AuthCallableAction[Unit, Unit] =
    withEndpoint(AuthenticationEndpoints.logoutPost).authWithResultUpdate(logout)

  /** A new secret for the user, who doesn't have one yet; it is kept once a code of it is given (totpSetSecret) */
  val totpGetSecret: AuthCallableAction[Unit, OutputTOTPSecret] =
    withEndpoint(AuthenticationEndpoints.getTotpSecret)
      .authRoTransaction(db) { implicit request => implicit graph =>
        for {
          _    <- if (authSrv.enabled) Success(()) else Failure(BadRequestError("The second factor of authentication is not enabled"))
          user <- userSrv.current.getOrFail("User")
          // A user who already has a secret must remove it first. The transaction is read-only, so
          // the generated secret is not stored here.
          _    <- if (user.totpSecret.isEmpty) Success(()) else Failure(BadRequestError("The second factor of authentication is already set up"))
          secret = authSrv.generateSecret()
        } yield OutputTOTPSecret(secret, authSrv.getSecretURI(user.login, secret))
      }

  /**
   * Clears or sets the user's secret and marks the user updated. The audit records only "<set>" or
   * "<removed>", never the secret itself, and its result is what setSecret returns.
   */
  private def setSecret(user: User with Entity, secret: Option[String])(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    userSrv.get(user).update(_.totpSecret, secret).markUpdated.iterate()
    auditSrv.user.update(user, Json.obj("totpSecret" -> secret.fold("<removed>")(_ => "<set>")))
  }

  val totpSetSecret: AuthCallableAction[InputTOTPCode, Unit] =
    withEndpoint(AuthenticationEndpoints.setTotpSecret)
      .authTransaction(db) { implicit request => implicit graph =>
        // The client sends the secret back together with a code computed from it.
        val InputTOTPCode(code, secret) = request.body
        for {
          _    <- if (authSrv.enabled) Success(()) else Failure(BadRequestError("The second factor of authentication is not enabled"))
          user <- userSrv.current.getOrFail("User")
          // An exception from checkCode counts as an invalid code, the same as a false result.
          _    <- if (Try(authSrv.checkCode(secret, code)).getOrElse(false)) Success(()) else Failure(AuthenticationError("The code is invalid"))
          _    <- setSecret(user, Some(secret))
          // Runs only after the secret is stored; its result is ignored.
          _ = authSrv.setMFAConfigurationNotRequired(request)
        } yield ()
      }

  val totpUnsetSelfSecret: AuthCallableAction[Unit, Unit] =
    withEndpoint(AuthenticationEndpoints.unsetTotpSecret)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          // When the second factor is forced, no user may remove their own secret.
          _    <- if (authSrv.forced) Failure(AuthorizationError("The second factor of authentication is required")) else Success(())
          user <- userSrv.current.getOrFail("User")
          _    <- setSecret(user, None)
        } yield ()
      }

  /**
   * Removes the secret of another user: the caller needs manageUser in an organisation of that user,
   * or in the administration organisation.
   */
  val totpUnsetUserSecret: AuthCallableAction[String, Unit] =
    withEndpoint(AuthenticationEndpoints.unsetTotpSecretForUser)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          // If the target is the caller, only the forced rule applies, as in totpUnsetSelfSecret.
          // For anyone else the management check below applies, whatever the forced setting.
          user <- userSrv.get(EntityIdOrName(request.body)).getOrFail("User")
          _ <-
            if (user.login == request.userId) { if (authSrv.forced) Failure(AuthorizationError("The second factor of authentication is required")) else Success(()) }
            else {
              // The organisations where the caller's role has a profile with manageUser. Because
              // it is a def, the traversal is rebuilt each time it is used below.
              def managed = userSrv.current.roles.filter(_.profile.hasEq(_.permissions, Permissions.manageUser.permission)).organisation
              // For example, a caller with manageUser only in organisation A may reset a user of A
              // but not a user who belongs only to B, unless A is the administration organisation.
              if (managed.isAdmin || managed.users.getByName(user.login).exists()) Success(())
              else Failure(AuthorizationError(s"You can't manage the user ${user.login}"))
            }
          _ <- setSecret(user, None)
        } yield ()
      }

  /** The password policy of the local authentication (disabled if there is none) */
  val getPasswordPolicy: AnonymousAction[Unit, JsObject] =
    withEndpoint(AuthenticationEndpoints.getPasswordPolicy) { _ =>
      // The policy comes from the first local password provider; with none, the disabled policy is
      // returned. No authentication is needed.
      Success(Json.toJsObject(authSrv.authProviders.collectFirst { case local: LocalPasswordAuthSrv => local.passwordPolicy }.getOrElse(PasswordPolicy.disabled)))
    }
}
