/*
 * Defines three notifications that email a user after an audit records a change to their password,
 * login or email address. Each one pairs a GlobalTrigger, which accepts User "update" audits whose
 * details contain a specific key, with a Notifier. The Notifier loads the user inside a database
 * transaction, takes the first branding with its optional login logo, and calls one of the private
 * senders below. Every sender renders the same classpath Handlebars template with change-specific
 * parameters and sends it through Mailer. Each failure surfaces as a failed Try, which the
 * Notifier turns into a failed Future.
 */
package org.cyvetra.thehive.enterprise.services

import com.github.jknack.handlebars.Handlebars
import com.github.jknack.handlebars.helper.ConditionalHelpers
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{EntityId, InternalError, RichOptionTry}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.notification.notifiers.Notifier
import org.cyvetra.thehive.services.notification.triggers.GlobalTrigger
import org.cyvetra.thehive.services.notification.Notification
import play.api.libs.json.Json
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try, Using}

/**
 * The three public Notification values are the only members meant for outside use; appConfig is
 * exposed as a val, and both config items below are read from it.
 */
class UserUpdateNotificationsSrv(
    userSrv: UserSrv,
    brandingSrv: BrandingSrv,
    attachmentSrv: AttachmentSrv,
    val appConfig: ApplicationConfig,
    db: Database
) extends BrandingOps
    with TheHiveOpsNoDeps {
  lazy val logger: Logger = Logger(getClass)

  /**
   * Read with get at render time, so every email uses the value current at that moment.
   */
  private lazy val baseUrlConfig: ConfigItem[String, String] = appConfig.item[String]("application.baseUrl", "Application base URL")

  /**
   * Read with get on every send rather than once at construction.
   */
  private val mailerConfig: ConfigItem[MailerConfig, MailerConfig] = appConfig.item[MailerConfig]("mailer", "Mailer configuration")

  /**
   * Classpath resource that each sender reads and compiles again on every call; nothing caches it.
   */
  private val mailTemplateFile: String = "emails/email-notification-generic-template.html"

  /**
    * Notification sent to the user when the password of his account is updated
    */
  val sendPasswordUpdatedNotification: Notification = new Notification(
    "password-updated",
    false,
    true,
    Set.empty,
    new GlobalTrigger {
      // Limits this trigger to audits whose entity is "User" and whose action is "update";
      // filterForOrg then narrows the match to password changes.
      override val entityName: String  = "User"
      override val auditAction: String = "update"
      override val name: String        = "UserPasswordUpdated"

      override def filterForOrg(
          audit: Audit,
          contextId: EntityId,
          contextType: String,
          organisation: Organisation with Entity,
          createdBy: Option[User with Entity]
      )(implicit graph: Graph): Boolean =
        // The inherited organisation filter must pass, and the audit details must contain a
        // "password" key. If details are absent, fold yields false. For example, {"password":
        // "..."} matches and {"name": "x"} does not.
        super.filterForOrg(audit, contextId, contextType, organisation, createdBy) &&
          details(audit).fold(false)(d => (d \ "password").isDefined)
    },
    Seq(new Notifier {
      override val name: String = "SendPasswordUpdatedNotification"

      override def execute(
          audit: Audit,
          context: (EntityId, String),
          organisation: Organisation with Entity,
          user: Option[User with Entity],
          createdBy: Option[User with Entity]
      )(implicit ec: ExecutionContext): Future[Unit] =
        // The blocking graph work runs on ec inside Future. tryTransaction yields a Try, and
        // flatMap(Future.fromTry) turns its Failure into a failed Future. The mail is sent before
        // the transaction closes.
        Future(db.tryTransaction { implicit graph =>
          for {
            user <-
              userSrv
                .getOrFail(context._1)
                .recoverWith {
                  // Any lookup failure, such as an unknown id, is replaced by an InternalError
                  // that keeps the original error as its cause.
                  case error =>
                    Failure(InternalError("Could not send email to unknown user", error))
                }
            // The projection pairs each branding with its optional login logo. headOption keeps
            // the first pair, or None when no branding exists, and the senders then fall back to
            // the default title and no logo.
            brandingWithLogo = brandingSrv.startTraversal.project(_.by.by(_.loginLogo.option)).headOption
            // A send failure fails the for-comprehension and therefore the whole transaction Try.
            _ <- sendPasswordChangedEmail(user, brandingWithLogo)
          } yield ()
        }).flatMap(Future.fromTry)
    })
  )

  /**
    * Notification sent to the user when the login of his account is updated
    */
  val sendLoginUpdatedNotification: Notification = new Notification(
    "login-updated",
    false,
    true,
    Set.empty,
    new GlobalTrigger {
      override val entityName: String  = "User"
      override val auditAction: String = "update"
      override val name: String        = "UserLoginUpdated"

      override def filterForOrg(
          audit: Audit,
          contextId: EntityId,
          contextType: String,
          organisation: Organisation with Entity,
          createdBy: Option[User with Entity]
      )(implicit graph: Graph): Boolean =
        // Matches only when the audit details contain "previousLogin", so updates to other fields
        // are skipped.
        super.filterForOrg(audit, contextId, contextType, organisation, createdBy) &&
          details(audit).fold(false)(d => (d \ "previousLogin").isDefined)
    },
    Seq(new Notifier {
      override val name: String = "SendLoginUpdatedNotification"

      override def execute(
          audit: Audit,
          context: (EntityId, String),
          organisation: Organisation with Entity,
          user: Option[User with Entity],
          createdBy: Option[User with Entity]
      )(implicit ec: ExecutionContext): Future[Unit] =
        // Same flow as the password notifier, except that the audit details are parsed here to
        // recover the previous login.
        Future(db.tryTransaction { implicit graph =>
          userSrv
            .getOrFail(context._1)
            .recoverWith {
              case error =>
                Failure(InternalError("Could not send email to unknown user", error))
            }
            .flatMap { user =>
              for {
                // flip turns the Option of Try into a Try of Option. Missing details give
                // Success(None), but malformed JSON fails the notifier before any mail is sent.
                auditDetails <- audit.details.map(d => Try(Json.parse(d))).flip
                // None when the key is missing or is not a JSON string; sendLoginChangedEmails
                // then skips the mail to the old address.
                previousLogin = auditDetails.flatMap(d => (d \ "previousLogin").asOpt[String])
                brandingWithLogo = brandingSrv.startTraversal.project(_.by.by(_.loginLogo.option)).headOption
                _ <- sendLoginChangedEmails(user, brandingWithLogo, previousLogin)
              } yield ()
            }
        }).flatMap(Future.fromTry)
    })
  )

  /**
    * Notification sent to the previous and the new email addresses when the email of an account is updated
    */
  val sendEmailAddressUpdatedNotification: Notification = new Notification(
    "email-updated",
    false,
    true,
    Set.empty,
    new GlobalTrigger {
      override val entityName: String  = "User"
      override val auditAction: String = "update"
      override val name: String        = "UserEmailUpdated"

      override def filterForOrg(
          audit: Audit,
          contextId: EntityId,
          contextType: String,
          organisation: Organisation with Entity,
          createdBy: Option[User with Entity]
      )(implicit graph: Graph): Boolean =
        // Matches only audits whose details contain an "email" key.
        super.filterForOrg(audit, contextId, contextType, organisation, createdBy) &&
          details(audit).fold(false)(d => (d \ "email").isDefined)
    },
    Seq(new Notifier {
      override val name: String = "SendEmailUpdatedNotification"

      override def execute(
          audit: Audit,
          context: (EntityId, String),
          organisation: Organisation with Entity,
          user: Option[User with Entity],
          createdBy: Option[User with Entity]
      )(implicit ec: ExecutionContext): Future[Unit] =
        Future(db.tryTransaction { implicit graph =>
          userSrv.getOrFail(context._1).recoverWith {
            case error =>
              Failure(InternalError("Could not send email to unknown user", error))
          }.flatMap { user =>
              for {
                // As in the login notifier, unparsable details abort the notifier and absent
                // details yield None.
                auditDetails <- audit.details.map(d => Try(Json.parse(d))).flip
                // None makes sendEmailAddressChangedEmail fall back to the login as the old
                // recipient.
                previousEmail = auditDetails.flatMap(d => (d \ "previousEmail").asOpt[String])
                brandingWithLogo = brandingSrv.startTraversal.project(_.by.by(_.loginLogo.option)).headOption
                _ <- sendEmailAddressChangedEmail(user, previousEmail, brandingWithLogo)
              } yield ()
          }
        }).flatMap(Future.fromTry)
    })
  )

  /**
    * For the case when users' password is updated
    *
    * @param user the user that this audit was created for
    * @param brandingWithLogo user's organization's branding data
    */
  private def sendPasswordChangedEmail(
      user: User with Entity,
      brandingWithLogo: Option[(Branding with Entity, Option[Attachment with Entity])]
  ): Try[Unit] = {
    // A fresh Handlebars instance is created per call with ConditionalHelpers registered, so the
    // template can use those conditional helpers.
    val handlebars = new Handlebars().registerHelpers(classOf[ConditionalHelpers])

    // Falls back to the login as the recipient address when the user has no email.
    val to               = user.email.getOrElse(user.login)
    // Falls back to "TheHive" when there is no branding or the branding has no title.
    val appTitle         = brandingWithLogo.flatMap(_._1.title).getOrElse("TheHive")
    val emailSubject     = "Password Successfully Changed"
    // The logo's content id is passed to the template for an inline image and is rendered as an
    // empty string when there is no logo.
    val logoAttachment   = Mailer.getLogoAttachment(brandingWithLogo.flatMap(_._2), attachmentSrv, logger)
    val logoContentId    = logoAttachment.map(_.contentId)
    logger.info(s"Sending password changed email to $to")
    // Using closes the source. Exceptions from reading, compiling or applying the template become
    // a Failure.
    Using(Source.fromResource(mailTemplateFile)) { source =>
      val mailTemplate = source.mkString
      val template     = handlebars.compileInline(mailTemplate)
      template.apply(
        Map(
          "title"             -> emailSubject,
          "appTitle"          -> appTitle,
          "appUrl"            -> baseUrlConfig.get,
          "user"              -> user.name,
          "change"            -> "the password",
          "action"            -> "successfully changed",
          "updateType"        -> "Password Update Action",
          "updateDescription" -> "The password for your account has been changed.",
          "nextStep"          -> "If you authorized this password change, you may now log in to your account using your updated credentials.",
          "logoContentId"     -> logoContentId.getOrElse("")
        ).asJava
      )
    } recoverWith {
      // Every error raised before sending is wrapped as an invalid-template InternalError.
      case error =>
        Failure(InternalError("Invalid password changed template", error))
    } map { compiledMessage =>
      // Runs only after a successful render. Try.map converts an exception thrown by sendMail into
      // a Failure.
      Mailer.sendMail(emailSubject, None, Seq(to), None, Some(compiledMessage), logoAttachment, mailerConfig.get, logger)
      logger.debug("The email for password changed has been sent.")
    } recoverWith {
      // Logs whichever failure occurred, template or send, and returns it unchanged.
      case error =>
        logger.error("Could not send email for password changed", error)
        Failure(error)
    }
  }

  /**
    * For the case when users' login is updated
    *
    * @param user the user that this audit was created for
    * @param brandingWithLogo user's organization's branding data
    * @param previousLogin the user's old login before update
    */
  private def sendLoginChangedEmails(
      user: User with Entity,
      brandingWithLogo: Option[(Branding with Entity, Option[Attachment with Entity])],
      previousLogin: Option[String]
  ): Try[Unit] = {

    // Shared by both local helpers below, so the rendering setup is built once per call.
    val handlebars = new Handlebars().registerHelpers(classOf[ConditionalHelpers])

    val appTitle       = brandingWithLogo.flatMap(_._1.title).getOrElse("TheHive")
    val emailSubject   = "Login Successfully Changed"
    val logoAttachment = Mailer.getLogoAttachment(brandingWithLogo.flatMap(_._2), attachmentSrv, logger)
    val logoContentId  = logoAttachment.map(_.contentId)

    // Builds the template parameters and always sets onlyAdminChange to "true". moreData is added
    // only when a new login is given; for example, Some("bob") adds "<b>New login:</b> bob<br />".
    def getMailTemplateParam(newLoginOption: Option[String]): Map[String, String] = {
      val params = Map[String, String](
        "title"             -> emailSubject,
        "appTitle"          -> appTitle,
        "appUrl"            -> baseUrlConfig.get,
        "user"              -> user.name,
        "change"            -> "the login",
        "action"            -> "successfully changed",
        "updateType"        -> "Login Update Action",
        "updateDescription" -> "The login for your account has been changed.",
        "nextStep"          -> "You may now log in to your account using your updated credentials.",
        "logoContentId"     -> logoContentId.getOrElse(""),
        "onlyAdminChange"   -> "true"
      )
      newLoginOption
        .fold(params)(newLogin => params + ("moreData" -> s"<b>New login:</b> $newLogin<br />"))
    }

    // Reads, compiles and renders the template separately for each recipient, then sends one mail
    // per call.
    def sendEmail(to: String, newLoginData: Option[String]): Try[Unit] = {
      logger.info(s"Sending login changed email to $to")
      Using(Source.fromResource(mailTemplateFile)) { source =>
        val mailTemplate = source.mkString
        val template     = handlebars.compileInline(mailTemplate)
        template.apply(getMailTemplateParam(newLoginData).asJava)
      } recoverWith {
        case error =>
          Failure(InternalError("Invalid login changed template", error))
      } map { compiledMessage =>
        Mailer.sendMail(emailSubject, None, Seq(to), None, Some(compiledMessage), logoAttachment, mailerConfig.get, logger)
        logger.debug("The email for login changed has been sent.")
      } recoverWith {
        case error =>
          logger.error(s"Could not send email for login changed to $to", error)
          Failure(error)
      }
    }

    // The old login receives a notice without the new login shown. The Try results of this call
    // and of the email call are not used.
    previousLogin.foreach(sendEmail(_, None))
    user.email.foreach { email =>
      // The email gets its own mail only when it differs, ignoring case, from both the current and
      // previous login, since those addresses are mailed anyway. For example, login "a@x" with
      // email "A@x" is skipped.
      if (!user.login.equalsIgnoreCase(email) && !previousLogin.exists(_.equalsIgnoreCase(email)))
        sendEmail(email, Some(user.login))
    }
    // The new login always receives a mail showing itself, and only this call's Try becomes the
    // method result.
    sendEmail(user.login, Some(user.login))
  }

  /**
    * For the case when users' email is updated
    *
    * @param user the user that this audit was created for
    * @param previousEmail the user's old email before update
    * @param brandingWithLogo user's organization's branding data
    */
  private def sendEmailAddressChangedEmail(
      user: User with Entity,
      previousEmail: Option[String],
      brandingWithLogo: Option[(Branding with Entity, Option[Attachment with Entity])]
  ): Try[Unit] = {
    val handlebars = new Handlebars().registerHelpers(classOf[ConditionalHelpers])

    // The recipients are the old address and the current address, each falling back to the login.
    // distinct drops exact duplicates only, so addresses differing only in case are both kept. For
    // example, previous None, email b@x and login a@x give [a@x, b@x].
    val toList: Seq[String] = Seq(previousEmail.getOrElse(user.login), user.email.getOrElse(user.login)).distinct

    val appTitle         = brandingWithLogo.flatMap(_._1.title).getOrElse("TheHive")
    val emailSubject     = "Important Account Information Update"
    val logoAttachment   = Mailer.getLogoAttachment(brandingWithLogo.flatMap(_._2), attachmentSrv, logger)
    val logoContentId    = logoAttachment.map(_.contentId)

    // The template is rendered once, and the same message goes to every recipient.
    Using(Source.fromResource(mailTemplateFile)) { source =>
      val mailTemplate = source.mkString
      val template     = handlebars.compileInline(mailTemplate)
      template.apply(
        Map(
          "title"             -> emailSubject,
          "appTitle"          -> appTitle,
          "appUrl"            -> baseUrlConfig.get,
          "user"              -> user.name,
          "change"            -> "the email address",
          "action"            -> "successfully changed",
          "updateType"        -> "Email address Update Action",
          "updateDescription" -> "The email address for your account has been changed.",
          "nextStep"          -> "",
          "logoContentId"     -> logoContentId.getOrElse("")
        ).asJava
      )
    } recoverWith {
      case error =>
        Failure(InternalError("Invalid email address changed template", error))
    } map { compiledMessage =>
      logger.info(s"Sending email address changed email to ${toList.mkString(", ")}")
      // One mail is sent per recipient. An exception stops the loop, leaves later recipients
      // unsent, and becomes a Failure through map.
      toList.foreach { to =>
        Mailer.sendMail(emailSubject, None, Seq(to), None, Some(compiledMessage), logoAttachment, mailerConfig.get, logger)
        logger.debug(s"The email for email address changed has successfully been sent to $to.")
      }
    } recoverWith {
      // Logs both template and send failures and passes them on unchanged.
      case error =>
        logger.error("Could not send email for email address changed", error)
        Failure(error)
    }
  }

}
