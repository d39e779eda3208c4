/*
 * Exercises the Cortex connector end to end through the HTTP API of the shared TestServer. At
 * class construction a CortexStandIn with two analyzers and one responder is started, and its url
 * is registered under a random cortexId as the only Cortex server of the running CortexModule, so
 * every test talks to that one server. Tests build a case with an ip observable through
 * newCaseWithIp, submit jobs or responder actions, then poll with eventually until the
 * asynchronous outcome shows in the API. Analyzer report templates, including a zip import, and
 * the admin integrity checks are driven with adminHeaders. The PER_CLASS lifecycle lets the server
 * and its registration be made once and stopped in the @AfterAll method.
 */
package org.cyvetra.thehive.connector.cortex

import org.cyvetra.cortex.client.CortexClientConfig
import org.cyvetra.scalligraph.TestServer
import org.cyvetra.standin.CortexStandIn
import org.cyvetra.standin.CortexStandIn.Worker
import org.cyvetra.thehive.controllers.v1.V1Test.call
import org.cyvetra.thehive.services.LocalUserSrv
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import play.api.libs.json.{JsValue, Json}

import java.io.ByteArrayOutputStream
import java.util.{Base64, UUID}
import java.util.zip.{ZipEntry, ZipOutputStream}

/** The Cortex connector over HTTP, with the stand-in as the configured Cortex server */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CortexModuleTest {
  /**
   * The analyzers ipinfo (ip) and whois (domain) and the responder tagger (cases);
   * listsTheAnalyzersOfTheServer expects exactly the names IpInfo then Whois, so changing this
   * list changes that test.
   */
  private val standIn = new CortexStandIn(
    Seq(Worker("ipinfo", "IpInfo", "1.0", "ip facts", Seq("ip")), Worker("whois", "Whois", "2.0", "domain owners", Seq("domain"))),
    Seq(Worker("tagger", "Tagger", "1.0", "returns the operations it is given", Seq("thehive:case")))
  )
  /**
   * A random id keeps this registration apart from other Cortex settings in the shared TestServer;
   * runJob sends it and the analyzer listing is checked against it.
   */
  private val cortexId = s"standin-${UUID.randomUUID()}"
  // Runs as the system user to replace the connector's client list with this server alone; .get
  // throws on failure, so the class cannot be built and no test runs.
  LocalUserSrv.systemAuthContext(implicit authContext =>
    TestServer.app.getModule[CortexModule].cortexClients.set(Seq(CortexClientConfig(cortexId, standIn.url)))
  ).get

  @AfterAll def stop(): Unit = standIn.stop()

  /**
   * Re-reads every 100 ms until ended holds or 10 seconds pass. It returns the last value read
   * either way, so on timeout the caller's next assertion fails and shows that value. The iterator
   * never ends, so find always yields a value and .get cannot throw.
   */
  private def eventually(read: => JsValue)(ended: JsValue => Boolean): JsValue = {
    val deadline = System.currentTimeMillis() + 10000
    Iterator.continually(read).find(v => ended(v) || { Thread.sleep(100); System.currentTimeMillis() > deadline }).get
  }

  private def newCaseWithIp(): (String, String) = {
    val caseId     = (call("POST", "/api/v1/case", s"""{"title":"cortex ${UUID.randomUUID()}","description":"d"}""").json \ "_id").as[String]
    val observable = call("POST", s"/api/v1/case/$caseId/observable", """{"dataType":"ip","data":"10.9.8.7"}""")
    assertEquals(201, observable.status, observable.body)
    caseId -> (observable.json \ 0 \ "_id").as[String]
  }

  /**
   * Submits an analyzer job on the observable against this test's cortexId; parameters defaults to
   * an empty object.
   */
  private def runJob(analyzerId: String, observableId: String, parameters: JsValue = Json.obj()) =
    call("POST", "/api/v1/connector/cortex/job", Json.obj("analyzerId" -> analyzerId, "cortexId" -> cortexId, "artifactId" -> observableId, "parameters" -> parameters).toString)

  @Test def listsTheAnalyzersOfTheServer(): Unit = {
    val analyzers = call("GET", "/api/v1/connector/cortex/analyzer")
    assertEquals(200, analyzers.status, analyzers.body)
    // The recursive lookup gathers name fields in document order, so the analyzers must come back
    // as IpInfo then Whois, and the first must list only this test's cortexId.
    assertEquals(Seq("IpInfo", "Whois"), (analyzers.json \\ "name").map(_.as[String]).toSeq)
    assertEquals(Seq(cortexId), (analyzers.json \ 0 \ "cortexIds").as[Seq[String]])
  }

  @Test def analyzerJobEndsWithItsReportAndTheObservableItFound(): Unit = {
    val (_, observableId) = newCaseWithIp()
    // The artifacts parameter is sent with the job; the report must later offer the domain
    // found.example as a report observable.
    val job               = runJob("ipinfo", observableId, Json.obj("artifacts" -> Json.arr(Json.obj("dataType" -> "domain", "data" -> "found.example"))))
    assertEquals(201, job.status, job.body)
    val jobId = (job.json \ "_id").as[String]
    def query(steps: JsValue*) = call("POST", "/api/v1/query", Json.obj("query" -> steps).toString).json
    // The 201 only means submitted; the query is repeated until the job status reads Success.
    val ended = eventually(query(Json.obj("_name" -> "getJob", "idOrName" -> jobId)))(j => (j \ 0 \ "status").asOpt[String].contains("Success"))
    assertEquals(Some("10.9.8.7"), (ended \ 0 \ "report" \ "full" \ "data").asOpt[String], ended.toString)
    // Chaining getJob with reportObservables reads the observables the report produced.
    val found = query(Json.obj("_name" -> "getJob", "idOrName" -> jobId), Json.obj("_name" -> "reportObservables"))
    assertEquals(Seq("found.example"), (found \\ "data").map(_.as[String]).toSeq, found.toString)
  }

  @Test def responderActionOnACaseAddsTheTagItReturns(): Unit = {
    val (caseId, _) = newCaseWithIp()
    // The tagger responder returns the operations it receives, so asking for AddTagToCase makes
    // the server apply that tag to the case.
    val operations  = Json.arr(Json.obj("type" -> "AddTagToCase", "tag" -> "cortex:tagged"))
    val action = call(
      "POST",
      "/api/v1/connector/cortex/action",
      Json.obj("responderId" -> "tagger", "objectType" -> "case", "objectId" -> caseId, "parameters" -> Json.obj("operations" -> operations)).toString
    )
    assertEquals(201, action.status, action.body)
    val tagged = eventually(call("GET", s"/api/v1/case/$caseId").json)(c => (c \ "tags").asOpt[Seq[String]].exists(_.contains("cortex:tagged")))
    assertEquals(Some(Seq("cortex:tagged")), (tagged \ "tags").asOpt[Seq[String]], tagged.toString)
    // Exactly one responder execution is recorded for the case; the count route answers with a
    // bare number as text.
    val count = call("GET", s"/api/v1/responder-execution/case/$caseId/count")
    assertEquals("1", count.body)
  }

  @Test def refusesAnUnknownAnalyzer(): Unit = {
    val (_, observableId) = newCaseWithIp()
    // An analyzer id the server does not know gives 404 both on job submission and on direct
    // lookup.
    val refused           = runJob("nothing", observableId)
    assertEquals(404, refused.status, refused.body)
    assertEquals(404, call("GET", "/api/v1/connector/cortex/analyzer/nothing").status)
  }

  /**
   * Basic credentials of the admin user in the admin organisation; without them, call() is refused
   * with 403 on template creation.
   */
  private val adminHeaders = Map(
    "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}",
    "X-Organisation" -> "admin"
  )
  /**
   * Prefixes every path with the template route and adds a JSON content type to the admin headers.
   */
  private def asAdmin(method: String, path: String, body: String = "") =
    TestServer.request(method, s"/api/v1/connector/cortex/analyzer/template$path", body, adminHeaders + ("Content-Type" -> "application/json"))

  @Test def analyzerTemplatesAreCreatedEditedImportedAndDeleted(): Unit = {
    // An 8-character random suffix keeps the analyzer name unique across runs.
    val analyzer = s"Tpl_${UUID.randomUUID().toString.take(8)}"
    val created  = asAdmin("POST", "", Json.obj("analyzerId" -> analyzer, "content" -> "<p>one</p>").toString)
    assertEquals(201, created.status, created.body)
    // A second template for the same analyzerId is refused with 400.
    assertEquals(400, asAdmin("POST", "", Json.obj("analyzerId" -> analyzer, "content" -> "again").toString).status)
    assertEquals(403, call("POST", "/api/v1/connector/cortex/analyzer/template", Json.obj("analyzerId" -> s"x$analyzer", "content" -> "x").toString).status)
    assertEquals(200, asAdmin("PATCH", s"/$analyzer", """{"content":"<p>two</p>"}""").status)
    assertEquals("<p>two</p>", asAdmin("GET", s"/content/$analyzer").body)

    // Builds in memory a zip whose folders are analyzer names; after import, each analyzer's
    // content reads back as the text of its long.html.
    val zip = new ByteArrayOutputStream()
    val out = new ZipOutputStream(zip)
    Seq(s"$analyzer/long.html" -> "<p>three</p>", s"$analyzer/short.html" -> "s", s"New$analyzer/long.html" -> "<p>new</p>").foreach { case (name, content) =>
      out.putNextEntry(new ZipEntry(name)); out.write(content.getBytes); out.closeEntry()
    }
    // Closing the ZipOutputStream writes the archive's central directory; zip.toByteArray would
    // not be a complete archive before that.
    out.close()
    val imported = TestServer.multipart("POST", "/api/v1/connector/cortex/analyzer/template/_import", Seq(("templates", Some("t.zip"), zip.toByteArray)), adminHeaders)
    // The import answers with each analyzer name mapped to true, replacing the existing template's
    // content and creating the new one.
    assertEquals(Json.obj(analyzer -> true, s"New$analyzer" -> true), imported.json, imported.body)
    assertEquals("<p>three</p>", asAdmin("GET", s"/content/$analyzer").body)
    assertEquals("<p>new</p>", asAdmin("GET", s"/content/New$analyzer").body)

    // Deletion takes the template's _id from the creation response, not the analyzer name;
    // afterwards the content lookup by name gives 404.
    assertEquals(204, asAdmin("DELETE", s"/${(created.json \ "_id").as[String]}").status)
    assertEquals(404, asAdmin("GET", s"/content/$analyzer").status)
  }

  @Test def adminCheckRunsTheCortexIntegrityChecks(): Unit = {
    def admin(method: String, path: String) = TestServer.request(method, s"/api/v1/admin/check/$path", "", adminHeaders)
    // Each trigger answers 204 at once, and stats is polled until both Job and Action appear.
    Seq("Job", "Action").foreach(name => assertEquals(204, admin("POST", s"$name/global/trigger").status))
    val stats = eventually(admin("GET", "stats").json)(s => (s \ "Job").isDefined && (s \ "Action").isDefined)
    assertTrue((stats \ "Job").isDefined && (stats \ "Action").isDefined, stats.toString)
  }
}
