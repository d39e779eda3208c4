/*
 * Sends real mail through the mailer to a local SMTP server bound to a free port. It then checks
 * the subject, sender and recipient of the one message that arrived, along with its three MIME
 * parts: text, HTML, and the logo attached inline under the Content-ID that the HTML refers to.
 * Two further sends check that mock mode and a recipient that can't be parsed deliver nothing.
 */
package org.cyvetra.thehive.services

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import jakarta.mail.internet.MimeMultipart
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.{Configuration, Logger}

import java.net.ServerSocket

class MailerTest {
  private val logger = Logger(getClass)

  @Test def mailArrivesWithItsInlineImageButNotInMockMode(): Unit = {
    // Asks the system for a free port and releases it at once, so the SMTP server can bind to it.
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
    smtp.start()
    try {
      def config(mock: Boolean) =
        MailerConfig(Configuration("host" -> "127.0.0.1", "port" -> port, "mock" -> mock), V1Test.module.applicationConfig, "security@localhost").get
      def send(to: String, mock: Boolean) =
        Mailer.sendMail("Case #1", None, Seq(to), Some("text"), Some("""<img src="cid:logo">"""), Mailer.getLogoAttachment(None, V1Test.module.attachmentSrv, logger), config(mock), logger)
      assertTrue(send("analyst@localhost", mock = false).isSuccess)
      assertTrue(smtp.waitForIncomingEmail(10000, 1))
      val message = smtp.getReceivedMessages.head
      assertEquals(("Case #1", "security@localhost", "analyst@localhost"), (message.getSubject, message.getFrom.head.toString, message.getAllRecipients.head.toString))
      val parts = message.getContent.asInstanceOf[MimeMultipart]
      val image = parts.getBodyPart(2)
      assertEquals(Seq("text", """<img src="cid:logo">""", "inline", "logo"), Seq(parts.getBodyPart(0).getContent, parts.getBodyPart(1).getContent, image.getDisposition, image.getHeader("Content-ID").head))

      assertTrue(send("other@localhost", mock = true).isSuccess)
      assertTrue(send("<broken", mock = false).isFailure)
      // Gives any mail sent by mistake time to arrive before the count is checked.
      Thread.sleep(1000)
      assertEquals(1, smtp.getReceivedMessages.length, "in mock mode the mail is not sent")
    } finally smtp.stop()
  }
}
