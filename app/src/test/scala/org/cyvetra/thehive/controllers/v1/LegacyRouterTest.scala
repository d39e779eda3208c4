/*
 * Integration tests of search counts, statistics and time charts, typed settings, disk monitoring,
 * CSV and observable exports, password reset by mail and user settings. Many checks compare an API
 * result with the number of case statuses that total counts straight from the database, since the
 * status list is the same for every test. The password-reset test starts a GreenMail SMTP server
 * on a free local port and points the mailer setting at it. It then reads the reset link from the
 * mail and uses it once.
 */
package org.cyvetra.thehive.controllers.v1

import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import jakarta.mail.internet.MimeMultipart
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.thehive.TheHiveModule
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, JsTrue, Json}

import java.net.ServerSocket
import java.util.Base64

class LegacyRouterTest {
  private lazy val module = TestServer.app.getModule[TheHiveModule]
  private val admin       = Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)), "X-Organisation" -> "admin")
  private val json        = admin + ("Content-Type" -> "application/json")
  /**
   * Query listing every case status; the count, stats, chart and CSV checks all run on it.
   */
  private val statuses    = """[{"_name": "listCaseStatus"}]"""

  private def call(method: String, path: String, body: String = "") = TestServer.request(method, s"/api/v1/$path", body, json)
  /**
   * Counted from the graph on each call, so it stays right even if another test added statuses.
   */
  private def total: Long = module.database.roTransaction(implicit graph => module.caseStatusSrv.startTraversal.getCount())
  /**
   * Turns an aggregation object such as {"Closed": {"count": 3}} into Map("Closed" -> 3).
   */
  private def counts(groups: JsObject): Map[String, Long] = groups.value.map { case (k, v) => k -> (v \ "count").as[Long] }.toMap

  @Test def countStatsAndChartsAggregateTheQueryResults(): Unit = {
    val count = call("POST", "search/count", s"""{"query": $statuses}""")
    assertEquals(200, count.status, count.body)
    assertEquals(total, count.json.as[Long])
    val closed = """{"_eq": {"_field": "stage", "_value": "Closed"}}"""
    val stats  = call("POST", "_stats", s"""{"query": $statuses, "stats": [{"_agg": "field", "_field": "stage"}, {"_agg": "count", "_name": "closed", "_query": $closed}]}""")
    assertEquals(200, stats.status, stats.body)
    val byStage = counts((stats.json \ "stage").as[JsObject])
    // Each status has exactly one stage, so the counts grouped by stage add up to the total.
    assertEquals(total, byStage.values.sum)
    // The filtered count named "closed" must equal the Closed group of the field aggregation.
    assertEquals(byStage("Closed"), (stats.json \ "closed").as[Long])
    val chart = call("POST", "chart/timeCategory", s"""{"query": $statuses, "interval": "1w", "field": "stage"}""")
    assertEquals(200, chart.status, chart.body)
    // Adds the per-stage counts of every weekly bucket, which must again give the total.
    assertEquals(total, chart.json.as[JsObject].values.map(week => counts((week \ "chart").as[JsObject]).values.sum).sum)
    // Aggregating on a field the model does not have is a 400.
    assertEquals(400, call("POST", "_stats", s"""{"query": $statuses, "stats": [{"_agg": "field", "_field": "nothing"}]}""").status)
  }

  @Test def settingsAreChangedOnlyWithValuesOfTheirType(): Unit = {
    val baseUrl = call("GET", "config/application.baseUrl")
    assertEquals("http://127.0.0.1:9000", (baseUrl.json \ "defaultValue").as[String], baseUrl.body)
    // A number is refused for a string setting.
    assertEquals(400, call("PUT", "config/application.baseUrl", """{"value": 12}""").status)
    assertEquals(404, call("PUT", "config/no.such.setting", """{"value": 12}""").status)
    // Sets a setting for the organisation only, and the listing below must show it.
    assertEquals(200, call("PUT", "config/organisation/ui.theme", """{"value": "dark"}""").status)
    val list = call("GET", "config/organisation").json.as[Seq[JsObject]]
    assertTrue(list.exists(c => (c \ "path").as[String] == "ui.theme" && (c \ "value").as[String] == "dark"), list.toString)
  }

  @Test def diskUsageAndExportOfQueryResults(): Unit = {
    val disk = call("GET", "monitor/disk")
    assertEquals(200, disk.status, disk.body)
    assertTrue(disk.json.as[Seq[JsObject]].exists(d => (d \ "location").as[String] == "storage.directory" && (d \ "totalSpace").as[Long] > 0))
    val options = """{"format": "csv", "model": "Case", "fields": ["value", "stage"]}"""
    def encoded(value: String) = java.net.URLEncoder.encode(value, "UTF-8")
    // Query and options travel as URL-encoded query parameters of a GET request.
    val csv     = call("GET", s"export?query=${encoded(statuses.toString)}&options=${encoded(options)}")
    assertEquals(200, csv.status, csv.body)
    val lines = csv.body.trim.split("\r?\n")
    assertEquals("\"value\",\"stage\"", lines.head)
    // One header line plus one line per case status.
    assertEquals(total + 1, lines.length.toLong)
  }

  @Test def observablesAreExportedAsJsonTxtAndMisp(): Unit = {
    val caseId = AlertCtrlTest.newCase(AlertCtrlTest.newAlert("""[{"dataType": "ip", "data": "10.5.5.5"}, {"dataType": "domain", "data": "bad.example"}]"""))
    val query  = s"""[{"_name": "getCase", "idOrName": "~${caseId.value}"}, {"_name": "observables"}, {"_name": "sort", "_fields": [{"data": "asc"}]}]"""
    def export(format: String, model: String = "Observable") =
      // protectData is true only for the misp format, so only that format brackets the dots.
      V1Test.call("GET", "/api/v1/export", Json.obj("query" -> query, "options" -> s"""{"format": "$format", "model": "$model", "protectData": ${format == "misp"}}""").toString)
    val json = export("json")
    assertEquals(200, json.status, json.body)
    assertEquals(Seq("10.5.5.5", "bad.example"), json.json.as[Seq[JsObject]].map(o => (o \ "data").as[String]))
    assertEquals(Seq("10.5.5.5", "bad.example"), export("txt").body.split("\r\n").toSeq)
    // With protectData, each line is "*", the data type, a tab, ":" and the value with every "."
    // written as "[.]".
    assertEquals(Seq("*ip\t:10[.]5[.]5[.]5", "*domain\t:bad[.]example"), export("misp").body.split("\r\n").toSeq)
    // The text export is limited to observables, so a Case model gets 400.
    assertEquals(400, export("txt", "Case").status, "only observables are exported as text")
  }

  @Test def passwordResetMailGivesALinkThatSetsANewPasswordOnce(): Unit = {
    val login = s"reset-${java.util.UUID.randomUUID()}@security.local"
    assertEquals(201, V1Test.call("POST", "/api/v1/user", s"""{"login": "$login", "name": "Reset", "profile": "analyst", "password": "old-Pass1"}""").status)
    // Binds port 0 to get a free port from the system, then closes the socket so GreenMail can use
    // that port.
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
    smtp.start()
    try {
      val mailer = Json.obj("host" -> "127.0.0.1", "port" -> port, "ssl" -> false, "tls" -> false, "tlsRequired" -> false, "debugMode" -> false, "mock" -> false)
      // The mailer setting points at the local SMTP server with SSL and TLS off and mock off, so a
      // real mail is sent.
      assertEquals(200, call("PUT", "config/mailer", Json.obj("value" -> (mailer + ("from" -> Json.toJson("security@localhost")))).toString).status)
      def reset(user: String) = TestServer.request("POST", "/api/v1/sendPasswordResetMail", s"""{"user": "$user"}""", Map("Content-Type" -> "application/json"))
      // An unknown user gets the same 200 as a known one, so the answer does not show whether the
      // account exists.
      assertEquals(200, reset("nobody@security.local").status, "an unknown user gets the same answer, and no mail")
      assertEquals(200, reset(login).status)
      assertTrue(smtp.waitForIncomingEmail(20000, 1))
      // Waits a little longer so that a late second mail would still make the one-recipient check
      // fail.
      Thread.sleep(1000)
      assertEquals(Seq(login), smtp.getReceivedMessages.toSeq.flatMap(_.getAllRecipients.map(_.toString)))
      val html   = smtp.getReceivedMessages.head.getContent.asInstanceOf[MimeMultipart].getBodyPart(0).getContent.toString
      // Takes the token after "reset-password/" from the first body part; fail(html) shows the
      // mail if no link is found.
      val secret = "reset-password/([A-Z2-7]+)".r.findFirstMatchIn(html).map(_.group(1)).getOrElse(fail(html))
      val change = s"""{"secret": "$secret", "password": "new-Pass1"}"""
      assertEquals(204, TestServer.request("POST", "/api/v1/changePassword", change, Map("Content-Type" -> "application/json")).status)
      // The same token used a second time gives 404, so a link sets the password only once.
      assertEquals(404, TestServer.request("POST", "/api/v1/changePassword", change, Map("Content-Type" -> "application/json")).status)
      def status(password: String) =
        TestServer.request("GET", "/api/v1/user/current", headers = Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(s"$login:$password".getBytes)))).status
      // After the change, only the new password logs in.
      assertEquals((200, 401), (status("new-Pass1"), status("old-Pass1")))
    } finally smtp.stop()
  }

  @Test def settingsOfTheUserAreSetReadAndListed(): Unit = {
    // A key built from nanoTime, so runs do not collide on an existing setting.
    val key = s"d${System.nanoTime()}"
    assertEquals(200, call("PUT", s"config/user/dashboards.$key", """{"value": {"period": "Last7Days"}}""").status)
    assertEquals(Json.obj("period" -> "Last7Days"), (call("GET", s"config/user/dashboards.$key").json \ "value").as[JsObject])
    // The dotted path is nested in the listing: dashboards, then the key.
    assertEquals(Json.obj("period" -> "Last7Days"), (call("GET", "config/user").json \ "dashboards" \ key).as[JsObject])
    assertEquals(404, call("GET", "config/user/no.such.setting").status)
  }
}
