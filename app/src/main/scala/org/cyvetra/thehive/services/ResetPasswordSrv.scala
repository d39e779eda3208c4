/*
 * Issues time-limited secret tokens and mails links built from them, either for a password reset
 * or for inviting an external user, and later redeems a token to set a new password. Both sending
 * paths generate a random secret, store a ResetPasswordToken vertex with an expiry date, render an
 * HTML template with Handlebars and send it through the mailer, attaching the branding login logo
 * when one exists. Rendering only starts once the token has been saved, and mailing only starts
 * once rendering has succeeded. changePassword finds a token by its secret, deletes it, checks its
 * expiry, sets the password and writes an audit entry with the password hidden.
 */
package org.cyvetra.thehive.services

import java.security.SecureRandom
import java.util.Date

import cats.implicits._
import com.github.jknack.handlebars.Handlebars
import com.github.jknack.handlebars.helper.ConditionalHelpers
import org.apache.commons.codec.binary.Base32
import org.cyvetra.scalligraph.auth.{AuthContext, AuthSrv}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.services.VertexSrv
import org.cyvetra.scalligraph.traversal.{Graph, TraversalOps}
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, InternalError}
import org.cyvetra.thehive.models.{ResetPasswordToken, User, UserType}
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.Json

import scala.io.Source
import scala.util.{Failure, Success, Try, Using}

class ResetPasswordSrv(
    val appConfig: ApplicationConfig,
    authSrv: AuthSrv,
    userSrv: UserSrv,
    attachmentSrv: AttachmentSrv,
    brandingSrv: BrandingSrv,
    auditSrv: AuditSrv
) extends VertexSrv[ResetPasswordToken]
    with TraversalOps
    with TheHiveOpsNoDeps
    with BrandingOps {
  private val baseUrlConfig: ConfigItem[String, String]             = appConfig.item[String]("application.baseUrl", "Base url")
  private val mailerConfig: ConfigItem[MailerConfig, MailerConfig] = appConfig.item[MailerConfig]("mailer", "Mailer configuration")
  /**
   * Shared by every call to generateSecret.
   */
  private val random                                               = new SecureRandom()
  private val mailTemplateFile                                     = "emails/email-notification-generic-template.html"

  import scala.concurrent.duration.{DurationInt, FiniteDuration}

  /**
   * Optional: when unset, sendPasswordResetMail falls back to 10 minutes, whereas the invitation
   * expiry below is read as a required item.
   */
  private val passwordResetUrlExpirationConfig: ConfigItem[Option[FiniteDuration], Option[FiniteDuration]] =
    appConfig.optionItem[FiniteDuration]("forgotPassword.expiration", "Expiration of password reset tokens")
  private val invitationExpirationConfig: ConfigItem[FiniteDuration, FiniteDuration] =
    appConfig.item[FiniteDuration]("invitation.expiration", "Expiration of user invitation tokens")

  private val externalInvitationTemplateFilePath = "emails/email-notification-external-user-invited-template.html"

  /**
   * Compiled at most once, on the first invitation; because the Try itself is cached, a missing or
   * unparsable template keeps returning the same Failure on later calls instead of being retried.
   */
  private lazy val externalInvitationTemplate: Try[com.github.jknack.handlebars.Template] =
    compileTemplate(externalInvitationTemplateFilePath)

  /**
   * Using closes the resource stream, and a missing resource or a parse error ends up as a Failure
   * rather than an exception.
   */
  private def compileTemplate(path: String): Try[com.github.jknack.handlebars.Template] =
    Using(Source.fromResource(path)) { source =>
      val mailTemplate: String = source.mkString
      new Handlebars()
        .registerHelpers(classOf[ConditionalHelpers])
        .compileInline(mailTemplate)
    }

  /**
   * The keys must match the placeholder names in the invitation template; the Scala map is
   * converted to a Java map because Handlebars takes Java collections.
   */
  private def applyExternalInvitationTemplate(
      template: com.github.jknack.handlebars.Template,
      title: String,
      appTitle: String,
      userName: String,
      resetUrl: String,
      expiration: String,
      organisationName: String,
      logoContentId: String
  ): String = {
    import scala.jdk.CollectionConverters._

    template.apply(
      Map(
        "title"         -> title,
        "appTitle"      -> appTitle,
        "user"          -> userName,
        "resetUrl"      -> resetUrl,
        "expiration"    -> expiration,
        "orgName"       -> organisationName,
        "logoContentId" -> logoContentId
      ).asJava
    )
  }

  def sendPasswordResetMail(user: User with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    // Pairs the branding with its optional login logo; headOption takes the first branding vertex,
    // so with none the title defaults and no logo is attached.
    val brandingWithLogo = brandingSrv.startTraversal.project(_.by.by(_.loginLogo.option)).headOption
    // Falls back to the login when the user has no email address.
    val to               = user.email.getOrElse(user.login)
    val appTitle         = brandingWithLogo.flatMap(_._1.title).getOrElse("TheHive")
    val emailSubject     = "Action Required: Password Reset for Your Account"

    // Without a logo attachment the template receives an empty content id.
    val logoEmailAttachment = Mailer.getLogoAttachment(brandingWithLogo.flatMap(_._2), attachmentSrv, logger)
    val logoContentId       = logoEmailAttachment.map(_.contentId)

    val secret                     = generateSecret()
    val resetUrl                   = buildResetUrl(secret)
    // With the option unset, the token lasts 10.minutes, which the template shows as "10 minutes".
    val passwordResetUrlExpiration = passwordResetUrlExpirationConfig.get.getOrElse(10.minutes)

    // Unlike the invitation template, this one is read and compiled again on every call.
    val handlebars: Handlebars = new Handlebars().registerHelpers(classOf[ConditionalHelpers])

    import scala.jdk.CollectionConverters._

    logger.info(s"Sending password reset email to $to")

    // A failed token save stops the chain before any template work or mail is attempted.
    saveToken(user, secret, passwordResetUrlExpiration)
      .flatMap { _ =>
        // Failures reading or rendering the template are mapped to a BadRequestError.
        Using(Source.fromResource(mailTemplateFile)) { source =>
          val mailTemplate = source.mkString

          handlebars
            .compileInline(mailTemplate)
            .apply(
              Map(
                "title"             -> emailSubject,
                "appTitle"          -> appTitle,
                "appUrl"            -> baseUrlConfig.get,
                "user"              -> user.name,
                "change"            -> "the password",
                "action"            -> "requested to be reset",
                "updateType"        -> "Password Reset",
                "updateDescription" -> "The password for your account has been requested to be reset.",
                "nextStep"          -> "",
                "resetUrl"          -> resetUrl,
                "expiration"        -> passwordResetUrlExpiration.toString,
                "logoContentId"     -> logoContentId.getOrElse("")
              ).asJava
            )
        }.recoverWith { case error => Failure(BadRequestError("Invalid password reset message", error)) }
      }
      .flatMap { compiledMessage =>
        Mailer
          .sendMail(
            emailSubject,
            None,
            Seq(to),
            None,
            Some(compiledMessage),
            logoEmailAttachment,
            mailerConfig.get,
            logger
          )
          .map(_ => logger.debug("The email for reset password has been sent."))
      }
      .recoverWith {
        // Logs failures from any step (token save, rendering or sending) and passes the same error
        // on unchanged.
        case error =>
          logger.error("Could not send email for reset password", error)
          Failure(error)
      }
  }

  def sendEmailToExternalUser(user: User with Entity, inOrganisation: EntityIdOrName)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] = {

    // The return leaves the method at once, so this rejection skips the recoverWith below and is
    // not logged.
    if (user.`type` != UserType.External) {
      return Failure(BadRequestError("Cannot send an external invitation email to a non-external user"))
    }

    // Discards the secret returned by the invitation sender.
    sendExternalUserInvitedEmail(user, inOrganisation).void
  }.recoverWith {
    case error =>
      logger.error(s"Error while sending invitation email", error)
      Failure(error)
  }

  /**
   * Returns the secret once the mail is sent; the mailSender parameter defaults to Mailer and lets
   * another sender be supplied.
   */
  def sendExternalUserInvitedEmail(
      user: User with Entity,
      organisationIdOrName: EntityIdOrName,
      mailSender: MailSender = Mailer
  )(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[String] = {
    val brandingWithLogo = brandingSrv.startTraversal.project(_.by.by(_.loginLogo.option)).headOption
    val to               = user.email.getOrElse(user.login)
    val appTitle         = brandingWithLogo.flatMap(_._1.title).getOrElse("TheHive")
    val emailSubject     = "You have been invited to join TheHive Portal"

    val logoEmailAttachment = Mailer.getLogoAttachment(brandingWithLogo.flatMap(_._2), attachmentSrv, logger)
    val logoContentId       = logoEmailAttachment.map(_.contentId)

    val secret               = generateSecret()
    // Read from the required invitation.expiration setting; there is no fallback here.
    val invitationExpiration = invitationExpirationConfig.get

    val resetUrl = buildResetUrl(secret)

    saveToken(user, secret, invitationExpiration)
      .flatMap { _ =>
        // A failed template compilation or rendering becomes an InternalError, where the reset
        // path uses a BadRequestError.
        externalInvitationTemplate
          .map { template =>
            applyExternalInvitationTemplate(
              template,
              emailSubject,
              appTitle,
              user.name,
              resetUrl,
              invitationExpiration.toString,
              organisationIdOrName.value,
              logoContentId.getOrElse("")
            )
          }
          .recoverWith {
            case error =>
              Failure(InternalError("Invalid external user invited template", error))
          }
      }
      .flatMap { compiledMessage =>
        // Only reached once the token is stored and the message rendered.
        logger.info(s"Sending external user invitation email to $to")
        mailSender
          .sendMail(
            emailSubject,
            None,
            Seq(to),
            None,
            Some(compiledMessage),
            logoEmailAttachment,
            mailerConfig.get,
            logger
          )
          .map { _ =>
            logger.debug(s"The external user invitation email has been successfully sent to $to.")
            secret
          }
      }
  }

  /**
   * Steps run in order and stop at the first Failure; the login is returned only after the
   * password is set and the audit is written.
   */
  def changePassword(
      secret: String,
      newPassword: String
  )(implicit graph: Graph, authContext: AuthContext): Try[String] =
    for {
      token <- startTraversal.has(_.secret, secret).getOrFail("Token")
      // Removal is wrapped in Try and its result ignored, so a failed removal does not stop the
      // reset; it runs before the expiry check, so an expired token is consumed too.
      _ = Try(get(token).remove())
      // The expiry must be strictly later than now; a token whose date equals the current time
      // counts as expired.
      _ <- if (token.validUntil.after(new Date())) Success(())
      else {
        logger.warn(s"Token for ${token.login} has expired, it was valid until ${token.validUntil}")
        Failure(BadRequestError("Token has expired"))
      }
      // The password is set by login, while the user for the audit is loaded by the id stored in
      // the token.
      _    <- authSrv.setPassword(token.login, newPassword)
      user <- userSrv.get(token.userId).getOrFail("User")
      _    <- auditSrv.user.update(user, Json.obj("password" -> "<hidden>"))
    } yield token.login

  private def saveToken(
      user: User with Entity,
      secret: String,
      passwordResetUrlExpiration: FiniteDuration
  )(implicit graph: Graph, authContext: AuthContext): Try[ResetPasswordToken] = {
    // Example: with a 10-minute expiry, validUntil is the current time plus 600000 ms.
    val validUntil = new Date(System.currentTimeMillis() + passwordResetUrlExpiration.toMillis)
    createEntity(ResetPasswordToken(secret = secret, login = user.login, validUntil = validUntil, userId = user._id))
  }

  private def generateSecret(): String = {
    // 20 random bytes are 160 bits, which Base32 encodes into exactly 32 characters with no
    // padding.
    val key = new Array[Byte](20)
    random.nextBytes(key)
    new Base32().encodeToString(key)
  }

  /**
   * stripSuffix keeps a base URL that ends in a slash from producing a double slash before login.
   */
  private def buildResetUrl(secret: String): String = s"${baseUrlConfig.get.stripSuffix("/")}/login/reset-password/$secret"
}
