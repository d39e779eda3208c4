/*
 * Sends an HTML email to a user about a newly created case. A Handlebars template is loaded from
 * the classpath, compiled once and cached. It is filled with the case title, the branding title,
 * the user, the organisation, the case number, a link to the case details page and the logo's
 * content id. The result goes to a mail sender together with the optional logo attachment and the
 * mailer settings. Failures from any stage come back as a logged Failure.
 */
package org.cyvetra.thehive.portal.services

import com.github.jknack.handlebars.helper.ConditionalHelpers
import com.github.jknack.handlebars.{Handlebars, Template}
import org.cyvetra.scalligraph.BadRequestError
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import play.api.Logger

import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try, Using}

class PortalMailer(
    val appConfig: ApplicationConfig,
    attachmentSrv: AttachmentSrv,
    brandingSrv: BrandingSrv
) extends TheHiveOpsNoDeps
    with BrandingOps {

  val logger = Logger(getClass)
  private val baseUrlConfig: ConfigItem[String, String] =
    appConfig.item[String]("application.baseUrl", "Base url")
  private val mailerConfig: ConfigItem[MailerConfig, MailerConfig] =
    appConfig.item[MailerConfig]("mailer", "Mailer configuration")

  private def compileTemplate(path: String): Try[Template] =
    // Using closes the resource even when compiling throws, and any read or compile error is
    // returned as a Failure.
    Using(Source.fromResource(path)) { source =>
      val mailTemplate = source.mkString
      (new Handlebars).registerHelpers(classOf[ConditionalHelpers]).compileInline(mailTemplate)
    }

  private def applyCaseCreationConfirmationTemplate(
      template: Template,
      title: String,
      appTitle: String,
      userName: String,
      orgName: String,
      caseNumber: Int,
      externalCaseURL: String,
      logoContentId: String
  ): String = {
    // These keys are the names the template refers to, and every value is a string, so case number
    // 42 is passed as "42".
    val mergedParams: java.util.Map[String, String] =
      Map(
        "title"           -> title,
        "appTitle"        -> appTitle,
        "user"            -> userName,
        "orgName"         -> orgName,
        "caseNumber"      -> caseNumber.toString,
        "externalCaseUrl" -> externalCaseURL,
        "logoContentId"   -> logoContentId
      ).asJava

    template.apply(mergedParams)
  }

  private val mailTemplateFile                 = "emails/email-notification-external-case-creation-template.html"
  /**
   * Lazy, so compilation happens on the first send and its Try is kept, including a Failure, which
   * is not retried later.
   */
  private lazy val mailTemplate: Try[Template] = compileTemplate(mailTemplateFile)

  def sendExternalCaseMail(
      user: User with Entity,
      organisation: Organisation with Entity,
      caze: Case with Entity,
      mailSender: MailSender = Mailer
  )(implicit graph: Graph): Try[Unit] = {
    // Takes the first branding entry paired with its login logo, if any. With no branding, the
    // title falls back to "TheHive" and no logo is attached.
    val brandingWithLogo = brandingSrv.startTraversal.project(_.by.by(_.loginLogo.option)).headOption

    // A user without an email address is sent mail at their login.
    val to                    = user.email.getOrElse(user.login)
    val appTitle              = brandingWithLogo.flatMap(_._1.title).getOrElse("TheHive")
    val emailSubject: String  = caze.title
    val logoEmailAttachment   = Mailer.getLogoAttachment(brandingWithLogo.flatMap(_._2), attachmentSrv, logger)
    val logoContentId: Option[String] = logoEmailAttachment.map(_.contentId)
    val externalCaseURL       = buildExternalCaseUrl(caze._id.toString)

    logger.info(s"Sending external case creation email to $to")

    (mailTemplate
      .map(
        applyCaseCreationConfirmationTemplate(
          _,
          emailSubject,
          appTitle,
          user.name,
          organisation.name,
          caze.number,
          externalCaseURL,
          logoContentId.getOrElse("")
        )
      )
      .recoverWith {
        // Any template failure, including a failed compile, is turned into a BadRequestError.
        case error =>
          Failure(BadRequestError("Invalid confirmation message", error))
      })
      .map { compiledMessage =>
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
        logger.debug(s"The email for external case creation has been sent.")
      }
      .recoverWith {
        // Errors from both the template step and sending are logged here and then passed on
        // unchanged.
        case error =>
          logger.error("Could not send email for case creation email", error)
          Failure(error)
      }
  }

  /**
   * Stripping one trailing slash avoids a double slash, so base "B/" with id "7" gives
   * "B/cases/7/details".
   */
  private def buildExternalCaseUrl(caseId: String): String = s"${baseUrlConfig.get.stripSuffix("/")}/cases/$caseId/details"
}
