/*
 * Tests the email intake connector through its HTTP routes as the admin user, against mail servers
 * run inside the test: a GreenMail IMAP server, and a MicrosoftTokenStandIn with an MsGraphStandIn
 * for the Microsoft Graph path. Each mailbox test checks credentials with config/test, lists
 * folders, adds a config and runs a first sync that only records the mailbox position. It then
 * delivers mails and polls until each subject becomes exactly one alert, with attachments as
 * observables and handled mails moved to Archive. The schedule helper switches the global periodic
 * fetch to one second and back, and the IMAP and Graph configs are deleted at the end.
 */
package org.cyvetra.thehive.connector.emailintake

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import jakarta.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage, MimeMultipart}
import jakarta.mail.{Part, Session}
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.standin.{MicrosoftTokenStandIn, MsGraphStandIn}
import org.cyvetra.thehive.controllers.v1.V1Test
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, JsValue}

import java.net.ServerSocket
import java.util.{Base64, Properties, UUID}
import scala.util.Using

class EmailIntakeTest {
  /**
   * Basic credentials of the admin user in the admin organisation, with a JSON content type, sent
   * on every connector request.
   */
  val admin: Map[String, String] = Map(
    "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}",
    "X-Organisation" -> "admin",
    "Content-Type"   -> "application/json"
  )

  def mailbox(provider: String, kind: String, port: Int, email: String, archive: String = "Archive"): String =
    s"""{"_kind": "$kind", "provider": {"name": "$provider", "host": "127.0.0.1", "port": $port, "protocol": "imap", "ssl": false},
       | "credential": {"email": "$email", "basicAuth": {"password": "secret"}}, "inbox": "INBOX", "archive": "$archive"}""".stripMargin

  /**
   * Posts a config with the given mailbox and the V1Test organisation, to config unless path says
   * otherwise.
   */
  def addConfig(name: String, mailboxJson: String, path: String = "config"): TestServer.Response =
    TestServer.request(
      "POST",
      s"/api/v1/connector/email-intake/$path",
      s"""{"name": "$name", "mailbox": $mailboxJson, "organisations": ["${V1Test.organisation}"]}""",
      admin
    )

  def post(path: String, body: String = ""): TestServer.Response = TestServer.request("POST", s"/api/v1/connector/email-intake/$path", body, admin)

  /**
   * Sleeps 200 ms before each read and stops at the first value passing done or once 20 seconds
   * have passed; the filter keeps only a passing value, so a timeout fails the test with the what
   * label.
   */
  def eventually[A](what: String)(value: => A)(done: A => Boolean): A = {
    val end = System.currentTimeMillis() + 20000
    Iterator.continually { Thread.sleep(200); value }.find(v => done(v) || System.currentTimeMillis() > end).filter(done).getOrElse(fail(what))
  }

  /** The global switch of the scheduled fetch, every second when on */
  def schedule(enabled: Boolean): Unit =
    // Sends a one-second interval when switching on and a five-minute interval when switching off.
    assertEquals(204, TestServer.request("PUT", "/api/v1/connector/email-intake/configs", s"""{"enabled": $enabled, "interval": "${if (enabled) "1 second" else "5 minutes"}"}""", admin).status)

  def alerts(subject: String): Seq[JsValue] =
    // Lists alerts whose title equals subject exactly; the UUID in each subject keeps alerts from
    // earlier runs out of the result.
    V1Test.query(s"""[{"_name": "listAlert"}, {"_name": "filter", "_eq": {"_field": "title", "_value": "$subject"}}]""").as[JsArray].value.toSeq

  /**
   * Without attachment the mail is plain text; with one it is a two-part multipart whose file part
   * has the given name and attachment disposition, which the observable check looks for.
   */
  def mail(subject: String, attachment: Option[String]): MimeMessage = {
    val message = new MimeMessage(Session.getInstance(new Properties))
    message.setFrom(new InternetAddress("attacker@127.0.0.1"))
    message.setSubject(subject)
    attachment.fold(message.setText("click here")) { fileName =>
      val text = new MimeBodyPart()
      val file = new MimeBodyPart()
      text.setText("click here")
      file.setContent("malicious", "text/plain")
      file.setFileName(fileName)
      file.setDisposition(Part.ATTACHMENT)
      message.setContent(new MimeMultipart(text, file))
    }
    message
  }

  @Test
  def imapMailsBecomeAlertsOnceOnSyncAndOnSchedule(): Unit = {
    // Binding port 0 lets the system pick a free port; the socket is closed so GreenMail can bind
    // it.
    val port      = Using.resource(new ServerSocket(0))(_.getLocalPort)
    val greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP))
    greenMail.start()
    var configId = Option.empty[String] // removed at the end, so that the test can run again
    try {
      val user = greenMail.setUser("intake@127.0.0.1", "intake@127.0.0.1", "secret")
      // The Archive folder exists before any sync, ready to take the handled mails.
      greenMail.getManagers.getImapHostManager.createMailbox(user, "Archive")
      val box  = mailbox("imap", "imap", port, "intake@127.0.0.1")
      def config(name: String, json: String = box) = s"""{"name": "$name", "mailbox": $json, "organisations": ["${V1Test.organisation}"]}"""

      assertEquals(204, post("config/test", config("test")).status)
      // Swapping the password makes the login fail: 400 with the server's login error in the body.
      val wrong = post("config/test", config("test", box.replace("\"secret\"", "\"wrong\"")))
      assertEquals((400, true), (wrong.status, wrong.body.contains("Invalid login/password")), wrong.body)
      assertEquals(Set("INBOX", "Archive"), post("folders", config("folders")).json.as[Set[String]])

      // The port in the name and mailbox sets this config apart from one of an earlier run, since
      // the same mailbox twice is refused.
      val added = post("config", config(s"box-$port"))
      assertEquals(201, added.status, added.body)
      val id = (added.json \ "id").as[String]
      configId = Some(id)
      // the first run only notes where the mailbox stands
      assertEquals(204, post(s"sync?configId=$id").status)
      // The sync runs in the background; the wait ends once the lastUIDEmail variable of this
      // config is stored.
      eventually("first run")(V1Test.module.database.roTransaction(_.variables.get[Long](s"emailIntake.$id.lastUIDEmail").isPresent))(identity)

      // Three unique subjects: two delivered before the manual sync, the third for the schedule.
      val subjects = Seq.fill(3)(s"phishing-${UUID.randomUUID()}")
      user.deliver(mail(subjects(0), Some("payload.txt")))
      user.deliver(mail(subjects(1), None))
      assertEquals(204, post(s"sync?configId=$id").status)
      // Polls until both subjects have alerts; head.head is the first alert of the mail with the
      // attachment.
      val withFile    = eventually("alerts on sync")(subjects.take(2).map(alerts))(_.forall(_.nonEmpty)).head.head
      val observables = V1Test.query(s"""[{"_name": "getAlert", "idOrName": "${(withFile \ "_id").as[String]}"}, {"_name": "observables"}]""").as[JsArray].value
      assertTrue(observables.exists(o => (o \ "attachment" \ "name").asOpt[String].contains("payload.txt")), observables.toString)
      // the connector's status: the mailbox reached, with its position
      eventually("status")(TestServer.request("GET", "/api/v1/status", "", admin).json \ "connectors" \ "emailIntake" \ "configs")(
        _.asOpt[Seq[JsValue]].exists(_.exists(c => (c \ "id").asOpt[String].contains(id) && (c \ "status").asOpt[String].contains("ok") && (c \ "lastUIDEmail").asOpt[Long].contains(2L)))
      )

      // the schedule, once switched on, takes the next mail, and never one already taken
      schedule(enabled = true)
      // Delivered after the schedule is on, so only a scheduled run can take it.
      user.deliver(mail(subjects(2), None))
      eventually("alert on schedule")(alerts(subjects(2)))(_.nonEmpty)
      // Leaves time for two more one-second runs, which would make a duplicate alert if a mail
      // were taken twice.
      Thread.sleep(2500)
      schedule(enabled = false)
      assertEquals(Seq(1, 1, 1), subjects.map(alerts(_).size))
      // All three mails end up in Archive once taken.
      eventually("archived")(greenMail.getManagers.getImapHostManager.getFolder(user, "Archive").getMessageCount)(_ == 3)
    } finally {
      // The config is deleted whatever the outcome, so the same mailbox can be added on the next
      // run.
      configId.foreach(id => TestServer.request("DELETE", s"/api/v1/connector/email-intake/config/$id", "", admin))
      greenMail.stop()
    }
  }

  @Test
  def msGraphMailsBecomeAlertsOnce(): Unit = {
    // The token service knows one client id and secret and hands out a random access token, the
    // only one the Graph server accepts.
    val token = new MicrosoftTokenStandIn("intake-app", "app-secret", s"token-${UUID.randomUUID()}")
    val graph = new MsGraphStandIn("graph@127.0.0.1", token.accessToken)
    // the JVM trusts the certificate of the token service (its https is required by the Microsoft library)
    val trust = Map("javax.net.ssl.trustStore" -> token.trustStore.toString, "javax.net.ssl.trustStorePassword" -> token.password, "javax.net.ssl.trustStoreType" -> "PKCS12")
    // setProperty returns the previous value, kept as an Option so finally can restore it or clear
    // a property that was unset.
    val saved = trust.map { case (k, v) => k -> Option(System.setProperty(k, v)) }
    try {
      // Points the connector's Microsoft Graph base url at graph.url.
      assertEquals(200, TestServer.request("PUT", "/api/v1/config/emailIntake.msGraph.baseUrl", s"""{"value": "${graph.url}"}""", admin).status)
      // An api mailbox with an OAuth2 client whose authority is the token service url; markAsRead
      // is on.
      def config(name: String, secret: String = "app-secret") =
        s"""{"name": "$name", "organisations": ["${V1Test.organisation}"], "mailbox": {"_kind": "api", "provider": {"name": "MSGraph365"},
           | "credential": {"email": "graph@127.0.0.1", "oAuth2": {"clientId": "intake-app", "tenantId": "tenant", "secret": "$secret", "authority": "${token.url}"}},
           | "inbox": "Inbox", "archive": "Archive", "markAsRead": true}}""".stripMargin

      assertEquals(204, post("config/test", config("test")).status)
      val wrong = post("config/test", config("test", "wrong"))
      // A wrong secret gives 400 with the token service's error code in the body.
      assertEquals((400, true), (wrong.status, wrong.body.contains("AADSTS7000215")), wrong.body)
      assertEquals(Set("Inbox", "Archive"), post("folders", config("folders")).json.as[Set[String]])

      // The hash of graph.url makes the name differ between runs.
      val added = post("config", config(s"graph-${graph.url.hashCode}"))
      assertEquals(201, added.status, added.body)
      val id = (added.json \ "id").as[String]
      assertEquals(204, post(s"sync?configId=$id").status)
      // For Graph the first run stores a lastSyncMailbox date instead of a mail uid.
      eventually("first run")(V1Test.module.database.roTransaction(_.variables.get[java.util.Date](s"emailIntake.$id.lastSyncMailbox").isPresent))(identity)

      val subjects = Seq.fill(3)(s"graph-phishing-${UUID.randomUUID()}")
      graph.deliver(subjects(0), "attacker@127.0.0.1", "click here", Seq(("payload.txt", "text/plain", "malicious".getBytes)))
      graph.deliver(subjects(1), "attacker@127.0.0.1", "click there")
      assertEquals(204, post(s"sync?configId=$id").status)
      val withFile    = eventually("alerts on sync")(subjects.take(2).map(alerts))(_.forall(_.nonEmpty)).head.head
      val observables = V1Test.query(s"""[{"_name": "getAlert", "idOrName": "${(withFile \ "_id").as[String]}"}, {"_name": "observables"}]""").as[JsArray].value
      assertTrue(observables.exists(o => (o \ "attachment" \ "name").asOpt[String].contains("payload.txt")), observables.toString)
      // Both taken mails are in Archive, in delivery order.
      eventually("archived")(graph.subjects("Archive"))(_ == subjects.take(2))
      // on schedule, the next mail, and never one already taken
      schedule(enabled = true)
      graph.deliver(subjects(2), "attacker@127.0.0.1", "click")
      eventually("alert on schedule")(alerts(subjects(2)))(_.nonEmpty)
      Thread.sleep(2500)
      schedule(enabled = false)
      assertEquals(Seq(1, 1, 1), subjects.map(alerts(_).size))
      // Deleting the config makes it unknown afterwards.
      assertEquals(204, TestServer.request("DELETE", s"/api/v1/connector/email-intake/config/$id", "", admin).status)
      assertEquals(404, TestServer.request("GET", s"/api/v1/connector/email-intake/config/$id", "", admin).status)
    } finally {
      // Restores each trust property to its previous value, or clears it when it had none.
      saved.foreach { case (k, v) => v.fold(System.clearProperty(k))(System.setProperty(k, _)) }
      graph.stop()
      token.stop()
    }
  }

  @Test
  def googleWorkspaceConsent(): Unit = {
    // A Google Workspace mailbox holding only an OAuth2 client id and secret; no mail server is
    // reached.
    val box = """{"_kind": "imap", "provider": {"name": "google-workspace"}, "credential": {"email": "intake@127.0.0.1", "oAuth2": {"clientId": "gw-client", "secret": "s"}}, "inbox": "INBOX"}"""
    val url = post("google-workspace/authorize", s"""{"name": "gw", "mailbox": $box, "organisations": ["${V1Test.organisation}"]}""")
    assertEquals(200, url.status, url.body)
    // authorize answers with the consent url as text: the accounts host, the client id and the
    // redirect route.
    assertTrue(url.body.startsWith("https://accounts.google.com/") && url.body.contains("client_id=gw-client") && url.body.contains("google-workspace/authorised-redirect-uri"), url.body)
    // The redirect route answers with the code from its query string as a JSON string.
    val code = TestServer.request("GET", "/api/v1/connector/email-intake/google-workspace/authorised-redirect-uri?code=consent-code", "", admin)
    assertEquals((200, "consent-code"), (code.status, code.json.as[String]), code.body)
  }

  @Test
  def configurationsKeptAndBadOnesRefused(): Unit = {
    // archive = inbox (the Microsoft Graph mailbox is refused before any use)
    assertEquals(400, addConfig("graph-same-folder", mailbox("MSGraph365", "api", 1, "graph@127.0.0.1", archive = "INBOX")).status)
    // Any success status counts; port 1 is not reached when a config is added.
    assertTrue(addConfig("imap-once", mailbox("imap", "imap", 1, "once@127.0.0.1")).status < 300)
    // the same mailbox twice
    assertEquals(400, addConfig("imap-twice", mailbox("imap", "imap", 1, "once@127.0.0.1")).status)
    // The listing returns the stored configs with their mailbox kind and provider name.
    val configs = TestServer.request("GET", "/api/v1/connector/email-intake/configs", "", admin).json \ "configs"
    val once    = configs.as[JsArray].value.find(c => (c \ "name").as[String] == "imap-once").get
    assertEquals(("imap", "imap"), ((once \ "mailbox" \ "_kind").as[String], (once \ "mailbox" \ "provider" \ "name").as[String]))
    val path = s"/api/v1/connector/email-intake/config/${(once \ "id").as[String]}"
    val body = s"""{"name": "imap-renamed", "mailbox": ${mailbox("imap", "imap", 1, "once@127.0.0.1")}, "organisations": ["${V1Test.organisation}"]}"""
    // PUT with the config's own mailbox is accepted, unlike adding it a second time.
    assertEquals(204, TestServer.request("PUT", path, body, admin).status)
    assertEquals("imap-renamed", (TestServer.request("GET", path, "", admin).json \ "name").as[String])
    val providers = TestServer.request("GET", "/api/v1/connector/email-intake/providers", "", admin).json.as[Seq[JsValue]]
    // Exactly these four provider names are offered.
    assertEquals(Set("imap", "office365", "MSGraph365", "google-workspace"), providers.map(p => (p \ "name").as[String]).toSet)
  }
}
