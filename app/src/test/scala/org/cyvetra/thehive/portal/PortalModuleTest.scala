/*
 * Drives the portal API under /portal/api/v1 over HTTP as an external user of an organisation
 * created for the test. The companion object lazily creates that organisation, an External profile
 * with case, comment and observable permissions, and a user with a known password. It then
 * supplies basic-auth headers and helpers for JSON calls and queries. The tests create cases from
 * JSON and multipart uploads, add comments, observables and attachments, and read them back. They
 * also check that cases of other organisations stay hidden. Method order is fixed so that the mail
 * test runs first.
 */
package org.cyvetra.thehive.portal

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.thehive.controllers.v1.{AuthTestUtils, V1Test}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{MethodOrderer, Order, Test, TestMethodOrder}
import play.api.libs.json.{JsObject, JsValue, Json}

import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.UUID
import java.util.zip.{ZipEntry, ZipOutputStream}

/** The portal through HTTP: an external user of an organisation opens cases, comments, adds observables and attachments */
object PortalModuleTest {
  private lazy val module = V1Test.module

  /** An organisation of its own, with an external user who may open and update cases, comment and add observables */
  lazy val login: String = {
    // This is evaluated only for its side effect, so the shared test organisation exists before
    // this one is created.
    V1Test.organisation // its quotas are granted in test code
    val login = s"portal-${UUID.randomUUID()}@security.local"
    // If any step fails, .get throws. Under Scala lazy-val rules the whole setup then runs again
    // the next time login is accessed.
    V1Test.fromCode { request => implicit graph =>
      implicit val authContext: AuthContext = request
      val permissions = Set(Permissions.createCase, Permissions.updateCase, Permissions.manageComment, Permissions.manageObservable).map(_.permission)
      for {
        org     <- module.organisationSrv.create(Organisation(s"customer-$login", "customer"))
        profile <- module.profileSrv.create(Profile(s"portal-$login", permissions, ProfileType.External))
        // The stored hash is of "secret", the password that headers sends.
        user    <- module.userSrv.create(User(login, "Portal user", None, None, locked = false, Some(User.hashPassword("secret")), None, `type` = UserType.External))
        _       <- module.userSrv.addUserToOrganisation(user, org, profile, overrideProfile = false)
      } yield ()
    }.get
    login
  }
  def headers: Map[String, String] = AuthTestUtils.basic(login, "secret")

  def call(method: String, path: String, body: JsValue = Json.obj()): TestServer.Response =
    // GET requests send an empty body. Every call merges AuthTestUtils.json into the basic-auth
    // headers.
    TestServer.request(method, s"/portal/api/v1$path", if (method == "GET") "" else body.toString, headers ++ AuthTestUtils.json)
  /**
   * Wraps a JSON array of query steps as {"query": [...]} for the query endpoint.
   */
  def query(steps: String): TestServer.Response = call("POST", "/query", Json.obj("query" -> Json.parse(steps)))
  /**
   * Returns the _id of the new case without checking the status. A failed creation shows up as a
   * JSON lookup error from as[String].
   */
  def newCase(title: String): String = (call("POST", "/case", Json.obj("title" -> title, "description" -> "seen")).json \ "_id").as[String]
}

@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class PortalModuleTest {
  import PortalModuleTest._

  /** First: the confirmation mails of the cases of the other tests would wait for the same mail thread */
  @Test @Order(1) def aCaseFromJsonIsConfirmedByMailAndReadBack(): Unit = {
    // Gets a free port from the OS by binding port 0 and closing the socket, then hands that
    // number to GreenMail.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
    smtp.start()
    try {
      val mailer = Json.obj("host" -> "127.0.0.1", "port" -> port, "ssl" -> false, "tls" -> false, "tlsRequired" -> false, "debugMode" -> false, "mock" -> false, "from" -> "security@localhost")
      // Points the application's mailer configuration at the local GreenMail server through the
      // admin API, which must answer 204.
      assertEquals(204, TestServer.request("PUT", "/api/v1/admin/config/mailer", mailer.toString, AuthTestUtils.admin ++ AuthTestUtils.json).status)
      val title   = s"phishing-${UUID.randomUUID()}"
      val created = call("POST", "/case", Json.obj("title" -> title, "description" -> "a mail"))
      assertEquals(201, created.status, created.body)
      // Waits up to 60 seconds for one message. Its subject must be the case title and its
      // recipient the portal login.
      assertTrue(smtp.waitForIncomingEmail(60000, 1), "the confirmation mail")
      assertEquals(title, smtp.getReceivedMessages.head.getSubject)
      assertEquals(login, smtp.getReceivedMessages.head.getAllRecipients.head.toString)
      assertEquals(title, (call("GET", s"/case/${(created.json \ "_id").as[String]}").json \ "title").as[String])
      assertTrue((query("""[{"_name":"listCase"}]""").json \\ "title").map(_.as[String]).contains(title))
      assertEquals(400, call("POST", "/case", Json.obj("title" -> "", "description" -> "a mail")).status, "an empty title")
    } finally smtp.stop()
  }

  @Test def aCaseWithAFileGetsItsFileObservable(): Unit = {
    val json    = Json.obj("title" -> s"with-file-${UUID.randomUUID()}", "description" -> "see the file").toString.getBytes
    // Each multipart part is (name, optional file name, bytes). The case JSON travels in the _json
    // part next to the file.
    val created = TestServer.multipart("POST", "/portal/api/v1/case/file", Seq(("_json", None, json), ("file", Some("mail.eml"), "From: x".getBytes)), headers)
    assertEquals(201, created.status, created.body)
    val observables = query(s"""[{"_name":"getCase","idOrName":"${(created.json \ "case" \ "_id").as[String]}"},{"_name":"observables"}]""").json.as[Seq[JsObject]]
    assertEquals(Seq("file"), observables.map(o => (o \ "dataType").as[String]))
  }

  @Test def commentsAndObservablesOfACaseAreAddedAndReadBack(): Unit = {
    val caseId  = newCase(s"observed-${UUID.randomUUID()}")
    val comment = call("POST", s"/case/$caseId/comment", Json.obj("message" -> "I saw it too"))
    assertEquals(201, comment.status, comment.body)
    assertEquals("I saw it too", (call("GET", s"/comment/${(comment.json \ "_id").as[String]}").json \ "message").as[String])
    assertEquals(201, call("POST", s"/case/$caseId/observable", Json.obj("dataType" -> "domain", "data" -> Seq("portal.example", " "))).status)

    // Builds a two-entry zip in memory. Closing the ZipOutputStream writes the central directory
    // before toByteArray reads the bytes.
    val zip = new ByteArrayOutputStream
    val out = new ZipOutputStream(zip)
    Seq("a.txt" -> "one", "b.txt" -> "two").foreach { case (name, content) => out.putNextEntry(new ZipEntry(name)); out.write(content.getBytes); out.closeEntry() }
    out.close()
    // With isZip true the server unpacks the archive, and the final assertion expects one file
    // observable per entry.
    val files = TestServer.multipart("POST", s"/portal/api/v1/case/$caseId/observable/file", Seq(("_json", None, """{"isZip": true}""".getBytes), ("file", Some("files.zip"), zip.toByteArray)), headers)
    assertEquals(201, files.status, files.body)
    val seen = query(s"""[{"_name":"getCase","idOrName":"$caseId"},{"_name":"observables"}]""").json.as[Seq[JsObject]]
    assertEquals(Seq("domain", "file", "file"), seen.map(o => (o \ "dataType").as[String]).sorted, "the blank value is dropped, each file of the zip is one")
  }

  @Test def anAttachmentIsUploadedThenDownloaded(): Unit = {
    val caseId   = newCase(s"attached-${UUID.randomUUID()}")
    val uploaded = TestServer.multipart("POST", s"/portal/api/v1/case/$caseId/attachment", Seq(("attachments", Some("notes.txt"), "the notes".getBytes)), headers)
    assertEquals(201, uploaded.status, uploaded.body)
    // \\ collects every _id in the upload answer at any depth, and the first one is downloaded.
    val file = call("GET", s"/attachment/${(uploaded.json \\ "_id").head.as[String]}/download")
    assertEquals(200, file.status)
    assertEquals("the notes", file.body)
  }

  @Test def theStatusesAreReadAndCasesOfOtherOrganisationsAreNot(): Unit = {
    assertEquals(200, call("GET", "/status").status)
    assertTrue((query("""[{"_name":"listCaseStatus"}]""").json \\ "value").map(_.as[String]).contains("New"))
    // This case is created through the internal API by V1Test's user, so it belongs to a different
    // organisation than the portal user.
    val other = (V1Test.call("POST", "/api/v1/case", Json.obj("title" -> s"internal-${UUID.randomUUID()}", "description" -> "d").toString).json \ "_id").as[String]
    // A case of another organisation is answered with 404, not 403.
    assertEquals(404, call("GET", s"/case/$other").status)
  }
}
