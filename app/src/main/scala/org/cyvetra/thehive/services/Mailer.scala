/*
 * Builds a MIME message and hands it to jakarta.mail over SMTP, with an optional inline logo read
 * from stored attachments or the bundled image. sendMail turns MailerConfig into session
 * properties, fills in sender, recipients and subject, then attaches the multipart body built by
 * createMultipartWithAttachment. getLogoAttachment yields the AttachmentData that can be passed as
 * sendMail's attachment. Every failure in sendMail is logged and returned as a Failure rather than
 * thrown.
 */
package org.cyvetra.thehive.services

import jakarta.activation.{DataHandler, DataSource}
import jakarta.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage, MimeMultipart}
import jakarta.mail.{Message, Session, Transport}
import org.cyvetra.thehive.models.Attachment
import play.api.Logger

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream, OutputStream}
import java.util.Properties
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try, Using}

object Mailer extends MailSender {

  /**
   * Reads the given attachment through attachmentSrv, or the classpath image thehive-logo.png when
   * none is given, into memory, always naming it and its content ID "logo".
   */
  def getLogoAttachment(maybeAttachment: Option[Attachment], attachmentSrv: AttachmentSrv, logger: Logger): Option[AttachmentData] = {
    // Using closes the stream after reading, and any read error is logged and turns into None
    // instead of an exception.
    def read(stream: InputStream): Option[AttachmentData] =
      Using(stream)(_.readAllBytes()) match {
        case Failure(ex) =>
          logger.error(ex.getMessage, ex)
          None
        case Success(bytes) =>
          // A stored attachment keeps its own content type, while the bundled image falls back to
          // image/png.
          val contentType = maybeAttachment.map(_.contentType).getOrElse("image/png")
          Some(AttachmentData("logo", bytes, contentType, None, None, "logo"))
      }
    maybeAttachment match {
      case Some(attachment) => read(attachmentSrv.stream(attachment))
      case _                => read(getClass.getClassLoader.getResourceAsStream("thehive-logo.png"))
    }
  }

  /**
   * With a content type the text is set as-is under that type, and without one setText marks it as
   * plain text.
   */
  private def createBodyPart(text: String, contentType: Option[String] = None): MimeBodyPart = {
    val bodyPart = new MimeBodyPart()
    contentType match {
      case Some(v) => bodyPart.setContent(text, v)
      case None    => bodyPart.setText(text)
    }
    bodyPart
  }

  /**
   * Parts are added in a fixed order: plain text, then HTML, then the binary attachment, and each
   * one is skipped when its option is empty.
   */
  private def createMultipartWithAttachment(
      maybeText: Option[String],
      maybeHtml: Option[String],
      attachment: Option[AttachmentData]
  ) = {
    val multipart = new MimeMultipart()
    maybeText.foreach(text => multipart.addBodyPart(createBodyPart(text)))
    maybeHtml.foreach(html => multipart.addBodyPart(createBodyPart(html, Some("text/html; charset=utf-8"))))
    attachment.foreach { attachment =>
      val binaryPart = new MimeBodyPart()
      // The data source is backed by the in-memory bytes, and each getInputStream call opens a new
      // stream, so the content can be read more than once.
      binaryPart.setDataHandler(new DataHandler(new DataSource() {
        override def getInputStream: ByteArrayInputStream = new ByteArrayInputStream(attachment.data)

        override def getOutputStream: OutputStream = {
          val byteStream = new ByteArrayOutputStream()
          byteStream.write(attachment.data)
          byteStream
        }

        override def getContentType: String = attachment.mimetype

        override def getName: String = attachment.name
      }))
      // Parts default to inline, and the content ID lets an HTML part refer to the attachment.
      binaryPart.setDisposition(attachment.disposition.getOrElse("inline"))
      binaryPart.setFileName(attachment.name)
      binaryPart.setContentID(attachment.contentId)
      multipart.addBodyPart(binaryPart)
    }
    multipart
  }

  /**
    * Send a mail
    *
    * @param subject      The email subject
    * @param from         Sender address. It overrides default from
    * @param to           List of addresses
    * @param text         Plain text body
    * @param html         Html body
    * @param attachment   Email attachment
    * @param mailerConfig Mailer configuration
    * @param logger       Implicit logger
    */
  override def sendMail(
      subject: String,
      from: Option[String],
      to: Seq[String],
      text: Option[String],
      html: Option[String],
      attachment: Option[AttachmentData],
      mailerConfig: MailerConfig,
      logger: Logger
  ): Try[Unit] =
    // Each step runs inside Try, so a bad address, a session error or an SMTP failure ends in the
    // recoverWith below.
    Try {
      val props = new Properties()
      // SMTP authentication is switched on only when both user and password are set.
      props.put("mail.smtp.auth", mailerConfig.user.isDefined && mailerConfig.password.isDefined)
      // STARTTLS is enabled by either flag but is made mandatory only by tlsRequired.
      props.put("mail.smtp.starttls.enable", mailerConfig.tlsRequired || mailerConfig.tls)
      props.put("mail.smtp.starttls.required", mailerConfig.tlsRequired)
      props.put("mail.smtp.ssl.enable", mailerConfig.ssl)
      props.put("mail.smtp.host", mailerConfig.host)
      props.put("mail.smtp.port", mailerConfig.port)
      // Missing timeouts default to 10 seconds, which jakarta.mail receives as 10000 milliseconds.
      props.put("mail.smtp.connectiontimeout", mailerConfig.connectionTimeout.getOrElse(FiniteDuration(10, TimeUnit.SECONDS)).toMillis.toInt)
      props.put("mail.smtp.timeout", mailerConfig.timeout.getOrElse(FiniteDuration(10, TimeUnit.SECONDS)).toMillis.toInt)
      // Protocol debug output follows the logger's debug level.
      props.put("mail.debug", logger.isDebugEnabled)
      props.put("mail.debug.auth", logger.isDebugEnabled)

      // No authenticator is registered, because credentials are passed to Transport.send directly.
      val session = Session.getInstance(props, null)
      session.setDebug(logger.isDebugEnabled)

      val message = new MimeMessage(session)
      message.setFrom(new InternetAddress(from.getOrElse(mailerConfig.from)))
      // Each entry is parsed as an address list, so a single string may hold several
      // comma-separated addresses.
      to.foreach(message.addRecipients(Message.RecipientType.TO, _))
      message.setSubject(subject)
      message.setContent(createMultipartWithAttachment(text, html, attachment))
      // In mock mode the message is fully built but never sent, and the call still succeeds.
      // Missing credentials are passed as null.
      if (!mailerConfig.mock) Transport.send(message, mailerConfig.user.orNull, mailerConfig.password.orNull)
      ()
    }.recoverWith {
      // The error is logged here once and passed on unchanged to the caller.
      case error =>
        logger.error("send email failed", error)
        Failure(error)
    }
}
