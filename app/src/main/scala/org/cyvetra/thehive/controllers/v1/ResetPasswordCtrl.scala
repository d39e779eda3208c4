/*
 * Handles the forgotten-password flow: it sends reset emails, serves the reset page for a valid
 * secret and applies the new password. Sends are rate-limited per login by a counter in the
 * synchronous cache. The email itself goes out asynchronously on the background context, so the
 * HTTP reply does not depend on whether the login exists or the mail succeeds. A successful
 * password change stops the user's stream and clears the counter. The frontend page is streamed
 * from the classpath with its API URL and base href rewritten to the HTTP context in production,
 * and sent as a file from the build directory otherwise.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.controllers.FieldsParser
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.scalligraph.{ActionExecutionContext, AuthorizationError, NbMaxPasswordResetReached, NotFoundError}
import org.cyvetra.thehive.CapabilityEntrypoint
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.services.{LocalUserSrv, OrganisationSrv, ResetPasswordSrv, StreamSrv, TheHiveOpsNoDeps, UserSrv}
import org.cyvetra.thehive.utils.BackgroundExecutionContext

import play.api.cache.SyncCacheApi
import play.api.http.{FileMimeTypes, HttpConfiguration, HttpEntity}
import play.api.mvc.Results.Redirect
import play.api.mvc.{Action, AnyContent, Result, Results}
import play.api.{Environment, Logger, Mode}

import java.io.File
import java.util.Date
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

class ResetPasswordCtrl(
    environment: Environment,
    entrypoint: CapabilityEntrypoint,
    db: Database,
    userSrv: UserSrv,
    passwordResetSrv: ResetPasswordSrv,
    streamSrv: StreamSrv,
    backgroundEC: BackgroundExecutionContext,
    mimeTypes: FileMimeTypes,
    httpConfiguration: HttpConfiguration,
    appConfig: ApplicationConfig,
    cacheApi: SyncCacheApi,
    organisationSrv: OrganisationSrv,
    implicit val actionExecutionContext: ActionExecutionContext
) extends TraversalOps
    with TheHiveOpsNoDeps {

  private val logger: Logger = Logger(getClass)

  // Cache key holding the number of reset emails already sent for a login
  private val sentResetEmailsCacheKey: String => String = login => s"reset-passord-nb-max-attempts-$login"

  private val nbMaxAttemptsConfig: ConfigItem[Int, Int] =
    appConfig.item[Int]("forgotPassword.nbMaxAttempts", "the maximum attempts available to receive the reset password email")
  private val cacheExpireConfig: ConfigItem[FiniteDuration, FiniteDuration] =
    appConfig.item[FiniteDuration]("forgotPassword.cache.expire", "cache expiration for nb of login attempts")

  private def maxAttempts: Int           = nbMaxAttemptsConfig.get
  private def expire: FiniteDuration     = cacheExpireConfig.get

  /**
   * Counter starts at 1 and each allowed send stores nb + 1 with a fresh expiry. With maxAttempts =
   * 3, sends 1 to 3 pass and the fourth is refused until the entry expires.
   */
  private def canSendPasswordResetEmail(login: String): Boolean =
    // When the key is absent, the value 1 is stored and returned. The follow-up set then
    // overwrites it with nb + 1 and the configured expiry, so the expiry restarts on every allowed
    // send.
    cacheApi.getOrElseUpdate[Int](sentResetEmailsCacheKey(login))(1) match {
      case nb if nb > maxAttempts => false
      case nb =>
        cacheApi.set(sentResetEmailsCacheKey(login), nb + 1, expire)
        true
    }

  def sendPasswordResetMailForUser: Action[AnyContent] =
    entrypoint("forgot password for user")
      .requireCapability(TheHiveCapabilitiesDefs.resetPassword)
      .extract("login", FieldsParser[String].on("user"))
      .authRoTransaction(db) { implicit request => implicit graph =>
        if (organisationSrv.current.isAdmin) {
          val login = request.body("login")
          // Clearing the counter first lets an admin send regardless of the user's own limit. The
          // send below still counts as attempt 1.
          cacheApi.remove(sentResetEmailsCacheKey(login))
          sendEmailResetPasswordForLogin(login)
        } else
          Failure(AuthorizationError("You must be in `admin` organisation to send email for reset password"))
      }

  def sendPasswordResetMail: Action[AnyContent] =
    entrypoint("forgot password")
      .requireCapability(TheHiveCapabilitiesDefs.resetPassword)
      .extract("login", FieldsParser[String].on("user"))
      .apply(request => sendEmailResetPasswordForLogin(request.body("login")))

  /**
   * Success(Ok) is returned as soon as the limit check passes, before the user lookup or mail
   * runs. The caller therefore gets the same reply for known and unknown logins.
   */
  private def sendEmailResetPasswordForLogin(login: String): Try[Results.Status] =
    if (canSendPasswordResetEmail(login)) {
      // The Future's result is discarded. Any outcome is only visible through the log lines in
      // recover.
      Future {
        (for {
          // The user lookup runs in a read-only transaction of its own. The mail is then sent
          // inside a separate write transaction.
          user <- db.roTransaction(implicit graph => userSrv.getByName(login).getOrFail("User"))
          _ <-
            LocalUserSrv.systemAuthContext { implicit authContext =>
              db.tryTransaction { implicit graph =>
                passwordResetSrv
                  .sendPasswordResetMail(user)
              }
            }
        } yield ()).recover {
          // getOrFail yields NotFoundError for an unknown login. That case is logged as a warning
          // rather than an error.
          case _: NotFoundError => logger.warn(s"Trying to reset password for non existing user: '$login'")
          case error            => logger.error("Error while sending reset password email", error)
        }
      }(backgroundEC)
      Success(Results.Ok)
    } else Failure(NbMaxPasswordResetReached())

  def getChangePasswordForm(secret: String): Action[AnyContent] =
    entrypoint("get reset password form")
      .requireCapability(TheHiveCapabilitiesDefs.resetPassword)
      .apply { _ =>
        // A token matches only if its secret equals the path value and its validUntil is later
        // than the current time.
        val token = db.roTransaction { implicit graph =>
          passwordResetSrv
            .startTraversal
            .hasEq(_.secret, secret)
            .has(_.validUntil, P.gt(new Date))
            .getOrFail("Token")
        }
        // A missing or expired token is logged and answered with a redirect to the application
        // context, not with an error status.
        token.fold(
          error => {
            logger.warn(s"Invalid change password request: $error")
            Success(Redirect(httpConfiguration.context))
          },
          _ => Success(serveFrontend())
        )
      }

  def changePassword: Action[AnyContent] =
    entrypoint("change password")
      .requireCapability(TheHiveCapabilitiesDefs.resetPassword)
      .extract("password", FieldsParser[String].on("password"))
      .extract("secret", FieldsParser[String].on("secret"))
      .apply { request =>
        val password = request.body("password")
        val secret   = request.body("secret")
        LocalUserSrv.systemAuthContext { implicit authContext =>
          db.tryTransaction { implicit graph =>
            // changePassword yields the login on success. The following maps run only in that
            // case, inside the same transaction.
            passwordResetSrv
              .changePassword(secret, password)
              .map { login =>
                streamSrv.stopStream(login)
                login
              }
              .map { login =>
                logger.info(s"Password changed for $login")
                cacheApi.remove(sentResetEmailsCacheKey(login))
                // withNewSession discards the session carried by this response, so the client does
                // not keep its current session cookie.
                Results.NoContent.withNewSession
              }
          }
        }
      }

  private def serveFrontend(): Result = {
    val assetsProductionLocation = "/frontend"
    val assetsDevLocation        = "frontend/thehive-front/build"

    val httpContext = httpConfiguration.context
    val withTrailingSlash: String =
      // For example, context "/thehive" becomes "/thehive/", giving API_URL "/thehive/api" and
      // base href "/thehive/". A context of "/" stays "/".
      if (httpContext.endsWith("/")) httpContext else s"$httpContext/"

    val replacements = Map(
      """window.API_URL="/api"""" -> s"""window.API_URL="${withTrailingSlash}api"""",
      """<base href="/"/>""" -> s"""<base href="$withTrailingSlash"/>"""
    )

    environment.mode match {
      case Mode.Prod =>
        environment
          .resourceAsStream(assetsProductionLocation + "/index.html")
          .fold(Results.NotFound(""))(inputStream => {
            val source = org.apache.pekko.stream.scaladsl.StreamConverters
              .fromInputStream(() => inputStream)
              .map { chunk =>
                // Each chunk is decoded as UTF-8, and both replacements are applied to it in turn.
                val newText = replacements.foldLeft(chunk.utf8String) {
                  case (text, (base, replacement)) => text.replace(base, replacement)
                }
                org.apache.pekko.util.ByteString(newText)
              }

            // No content length is given, because the replacements change the size of the page.
            Results.Ok.sendEntity(
              HttpEntity
                .Streamed(source, None, Some("text/html"))
            )
          })
      // Every other mode serves index.html from the build directory as is, without the rewrites.
      case _ =>
        val file = new File(environment.getFile(assetsDevLocation), "index.html")
        Results.Ok.sendFile(file, inline = true)(actionExecutionContext, mimeTypes)
    }
  }
}
