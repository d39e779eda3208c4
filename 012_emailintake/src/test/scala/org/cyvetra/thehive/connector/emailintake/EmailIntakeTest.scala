package org.cyvetra.thehive.connector.emailintake

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import jakarta.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage, MimeMultipart}
import jakarta.mail.{Part, Session}
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntake
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.JsArray

import java.net.ServerSocket
import java.util.{Base64, Properties, UUID}
import scala.util.Using

class EmailIntakeTest {
  lazy val module: EmailIntakeModule = TestServer.app.getModule[EmailIntakeModule]
  val admin: Map[String, String] = Map(
    "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}",
    "X-Organisation" -> "admin",
    "Content-Type"   -> "application/json"
  )

  def mailbox(provider: String, kind: String, port: Int, email: String, archive: String = "Archive"): String =
    s"""{"_kind": "$kind", "provider": {"name": "$provider", "host": "127.0.0.1", "port": $port, "protocol": "imap", "ssl": false},
       | "credential": {"email": "$email", "basicAuth": {"password": "secret"}}, "inbox": "INBOX", "archive": "$archive"}""".stripMargin

  def addConfig(name: String, mailboxJson: String, path: String = "config"): TestServer.Response =
    TestServer.request(
      "POST",
      s"/api/v1/connector/email-intake/$path",
      s"""{"name": "$name", "mailbox": $mailboxJson, "organisations": ["${V1Test.organisation}"]}""",
      admin
    )

  @Test
  def mailBecomesAlert(): Unit = {
    val port      = Using.resource(new ServerSocket(0))(_.getLocalPort)
    val greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP))
    greenMail.start()
    try {
      val user    = greenMail.setUser("intake@127.0.0.1", "intake@127.0.0.1", "secret")
      greenMail.getManagers.getImapHostManager.createMailbox(user, "Archive")
      val subject = s"phishing-${UUID.randomUUID()}"
      val message = new MimeMessage(Session.getInstance(new Properties))
      message.setFrom(new InternetAddress("attacker@127.0.0.1"))
      message.setSubject(subject)
      val text       = new MimeBodyPart()
      val attachment = new MimeBodyPart()
      text.setText("click here")
      attachment.setContent("malicious", "text/plain")
      attachment.setFileName("payload.txt")
      attachment.setDisposition(Part.ATTACHMENT)
      message.setContent(new MimeMultipart(text, attachment))

      val added = addConfig(s"box-$port", mailbox("imap", "imap", port, "intake@127.0.0.1"))
      assertTrue(added.status < 300, added.body)
      val tested = addConfig("test", mailbox("imap", "imap", port, "intake@127.0.0.1"), "config/test")
      assertTrue(tested.status < 300, tested.body)
      val config = TestServer.app.applicationConfig.item[EmailIntake]("emailIntake", "").get.configs.find(_.name == s"box-$port").get

      // the first reading only notes where the mailbox stands: the mails that come after become alerts
      module.emailIntakeSrv.process(module.emailIntakeImapClient, config)
      user.deliver(message)
      def alerts = V1Test.query(s"""[{"_name": "listAlert"}, {"_name": "filter", "_eq": {"_field": "title", "_value": "$subject"}}]""").as[JsArray].value
      // without a licence the intake of the mailbox is refused (only logged)
      module.emailIntakeSrv.process(Seq(config))
      assertEquals(0, alerts.size)

      // behind the licence check, the IMAP client makes the alert
      module.emailIntakeSrv.process(module.emailIntakeImapClient, config)
      assertEquals(1, alerts.size)
      val alertId      = (alerts.head \ "_id").as[String]
      val observables  = V1Test.query(s"""[{"_name": "getAlert", "idOrName": "$alertId"}, {"_name": "observables"}]""").as[JsArray].value
      assertEquals(Set("mail", "file"), observables.map(o => (o \ "dataType").as[String]).toSet)
      assertTrue(observables.exists(o => (o \ "attachment" \ "name").asOpt[String].contains("payload.txt")), observables.toString)
    } finally greenMail.stop()
  }

  @Test
  def badConfigurationsRefused(): Unit = {
    // archive = inbox (the Microsoft Graph mailbox is refused before any use)
    assertEquals(400, addConfig("graph-same-folder", mailbox("MSGraph365", "api", 1, "graph@127.0.0.1", archive = "INBOX")).status)
    assertTrue(addConfig("imap-once", mailbox("imap", "imap", 1, "once@127.0.0.1")).status < 300)
    // the same mailbox twice
    assertEquals(400, addConfig("imap-twice", mailbox("imap", "imap", 1, "once@127.0.0.1")).status)
    val configs = TestServer.request("GET", "/api/v1/connector/email-intake/configs", "", admin).json \ "configs"
    val once    = configs.as[JsArray].value.find(c => (c \ "name").as[String] == "imap-once").get
    assertEquals(("imap", "imap"), ((once \ "mailbox" \ "_kind").as[String], (once \ "mailbox" \ "provider" \ "name").as[String]))
  }
}
