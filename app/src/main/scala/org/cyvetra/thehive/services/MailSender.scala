/*
 * Declares one mail-sending operation that returns Success on completion or Failure on error, so
 * callers can swap implementations.
 */
package org.cyvetra.thehive.services

import play.api.Logger

import scala.util.Try

trait MailSender {
  def sendMail(
      subject: String,
      from: Option[String],
      to: Seq[String],
      text: Option[String],
      html: Option[String],
      attachment: Option[AttachmentData],
      mailerConfig: MailerConfig,
      logger: Logger
  ): Try[Unit]
}
