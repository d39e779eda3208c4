/*
 * Checks logins against the password hashes stored on users, with an optional lock after repeated
 * failures and an optional policy for new passwords. The failure count and time live on the user
 * vertex, and checkPassword both reads and updates them. setPassword checks the policy before
 * writing anything. changePassword goes through the same checkPassword, so a wrong old password
 * counts as a failed attempt. Service accounts can neither log in nor get a password here.
 * LocalPasswordAuthProvider reads the policy, maxAttempts and resetAfter from the provider
 * settings.
 */
package org.cyvetra.thehive.services

import com.typesafe.config.ConfigRenderOptions
import org.cyvetra.scalligraph.auth.{AuthContext, AuthSrv, AuthSrvProvider, PreAuthContext}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.{AuthenticationError, AuthorizationError, BadRequestError, EntityIdOrName}
import org.cyvetra.thehive.models.{User, UserType}
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.Configuration
import play.api.libs.json.{Json, OFormat}
import play.api.mvc.RequestHeader

import java.util.Date
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.{Failure, Success, Try}

/** The rules of the passwords that users set; a rule left out doesn't apply */
case class PasswordPolicy(
    enabled: Boolean,
    minLength: Option[Int] = None,
    minLowerCase: Option[Int] = None,
    minUpperCase: Option[Int] = None,
    minDigit: Option[Int] = None,
    minSpecial: Option[Int] = None,
    cannotContainUsername: Option[Boolean] = None
) {
  def check(login: String, password: String): Try[Unit] = {
    // Yields a message only when the count is below the minimum. For example, minDigit 2 with the
    // password abc1, which has one digit, gives "at least 2 digits".
    def atLeast(rule: Option[Int], count: Int, what: String): Option[String] = rule.filter(count < _).map(n => s"at least $n $what")
    val broken =
      // A disabled policy accepts every password, even when it sets rules.
      if (!enabled) Nil
      else
        // Special characters are all that are neither letter nor digit, spaces included. The login
        // rule looks only for the part before the first @, ignoring case.
        Seq(
          atLeast(minLength, password.length, "characters"),
          atLeast(minLowerCase, password.count(_.isLower), "lowercase characters"),
          atLeast(minUpperCase, password.count(_.isUpper), "uppercase characters"),
          atLeast(minDigit, password.count(_.isDigit), "digits"),
          atLeast(minSpecial, password.count(!_.isLetterOrDigit), "special characters"),
          cannotContainUsername.filter(_ && password.toLowerCase.contains(login.takeWhile(_ != '@').toLowerCase)).map(_ => "not the login")
        ).flatten
    // Every broken rule appears in one BadRequestError instead of stopping at the first.
    if (broken.isEmpty) Success(()) else Failure(BadRequestError(s"The password must have ${broken.mkString(", ")}"))
  }
}

object PasswordPolicy {
  /**
   * WithDefaultValues lets the JSON omit any rule; enabled has no default, so it must be present.
   */
  implicit val format: OFormat[PasswordPolicy] = Json.using[Json.WithDefaultValues].format[PasswordPolicy]
  val disabled: PasswordPolicy                 = PasswordPolicy(enabled = false)
}

/**
 * Authenticates the users with the password stored in the database. After `maxAttempts` failures
 * in a row, the account refuses logins for `resetAfter` (no limit when `maxAttempts` is unset).
 */
class LocalPasswordAuthSrv(
    db: Database,
    userSrv: UserSrv,
    localUserSrv: LocalUserSrv,
    auditSrv: AuditSrv,
    val passwordPolicy: PasswordPolicy,
    maxAttempts: Option[Int],
    resetAfter: FiniteDuration
) extends AuthSrv
    with TheHiveOpsNoDeps {
  override val name: String = "local"

  private def recentFailures(user: User): Int =
    // Failures older than resetAfter stop counting. With resetAfter 15 minutes, three failures
    // whose last was 20 minutes ago give 0, so the account opens again without any write.
    if (user.lastFailed.exists(date => System.currentTimeMillis() - date.getTime < resetAfter.toMillis)) user.failedAttempts.getOrElse(0) else 0

  /** Whether the password is right; a failure is counted, a success clears the count */
  private def checkPassword(username: String, password: String): Try[Unit] =
    // Refusals come back as Success holding the error, so the transaction ends in success and the
    // counter written below is kept. They become Failure only on the last line, after the
    // transaction.
    db.tryTransaction { implicit graph =>
      userSrv.getByName(username).headOption() match {
        case None                                                           => Success(Some(AuthenticationError(s"User $username not found")))
        case Some(user) if user.`type` == UserType.Service                  => Success(Some(AuthenticationError("A service account has no password")))
        // The lock is tested before the password, so even the right password is refused while the
        // account is locked.
        case Some(user) if maxAttempts.exists(recentFailures(user) >= _)    => Success(Some(AuthenticationError(s"User $username has too many failed attempts")))
        case Some(user) if user.password.exists(User.checkPassword(password, _)) =>
          // The counter is cleared only when it is set, which avoids a write on most logins.
          if (user.failedAttempts.isDefined) userSrv.get(user).update(_.failedAttempts, None).update(_.lastFailed, None).iterate()
          Success(None)
        case Some(user) =>
          // The new count builds only on recent failures, so once the reset window has passed it
          // restarts at 1.
          userSrv.get(user).update(_.failedAttempts, Some(recentFailures(user) + 1)).update(_.lastFailed, Some(new Date)).iterate()
          Success(Some(AuthenticationError(s"Wrong password for $username")))
      }
    }.flatMap(_.fold[Try[Unit]](Success(()))(Failure(_)))

  /**
   * The auth context for the requested organisation is built only after the password check
   * succeeds.
   */
  override def authenticate(username: String, password: String, organisation: Option[EntityIdOrName], code: Option[String])(implicit
      request: RequestHeader
  ): Try[PreAuthContext] = checkPassword(username, password).flatMap(_ => localUserSrv.getAuthContext(username, organisation))

  override def setPassword(login: String, newPassword: String)(implicit authContext: AuthContext): Try[Unit] =
    // The policy is checked outside the transaction, so a refused password writes nothing.
    passwordPolicy.check(login, newPassword).flatMap { _ =>
      db.tryTransaction { implicit graph =>
        for {
          user <- userSrv.getByName(login).getOrFail("User")
          _    <- if (user.`type` == UserType.Service) Failure(BadRequestError("A service account has no password")) else Success(())
          // Clearing the failure count means a locked user can log in again with the new password.
          _ = userSrv.get(user).update(_.password, Some(User.hashPassword(newPassword))).update(_.failedAttempts, None).markUpdated.iterate()
          _ <- auditSrv.user.update(user, Json.obj("password" -> "<hidden>"))
        } yield ()
      }
    }

  override def changePassword(login: String, oldPassword: String, newPassword: String)(implicit authContext: AuthContext): Try[Unit] =
    // Any failure of the old-password check, including an unknown or locked user, becomes the same
    // AuthorizationError.
    checkPassword(login, oldPassword)
      .recoverWith { case _ => Failure(AuthorizationError("The current password is wrong")) }
      .flatMap(_ => setPassword(login, newPassword))
}

/** Builds the local authentication from its settings: `passwordPolicy`, `maxAttempts`, `resetAfter` */
class LocalPasswordAuthProvider(db: Database, userSrv: UserSrv, localUserSrv: LocalUserSrv, auditSrv: AuditSrv) extends AuthSrvProvider {
  override val name: String = "local"

  private def passwordPolicy(config: Configuration): Try[PasswordPolicy] =
    // Without the setting the policy is disabled. Otherwise the block is rendered to JSON and read
    // with the JSON format, so a field of the wrong type fails the build.
    if (!config.has("passwordPolicy")) Success(PasswordPolicy.disabled)
    else Try(Json.parse(config.underlying.getConfig("passwordPolicy").root.render(ConfigRenderOptions.concise())).as[PasswordPolicy])

  /**
   * Validation builds the whole service, so unreadable settings are caught here.
   */
  override def validateConfiguration(config: Configuration): Try[Configuration] = apply(config).map(_ => config)

  override def apply(config: Configuration): Try[AuthSrv] =
    for {
      policy      <- passwordPolicy(config)
      // An unset maxAttempts turns the lock off, and resetAfter defaults to 15 minutes.
      maxAttempts <- Try(config.getOptional[Int]("maxAttempts"))
      resetAfter  <- Try(config.getOptional[FiniteDuration]("resetAfter").getOrElse(15.minutes))
    } yield new LocalPasswordAuthSrv(db, userSrv, localUserSrv, auditSrv, policy, maxAttempts, resetAfter)
}
