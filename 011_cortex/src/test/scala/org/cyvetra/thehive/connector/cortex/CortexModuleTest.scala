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

import java.util.UUID

/** The Cortex connector over HTTP, with the stand-in as the configured Cortex server */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CortexModuleTest {
  private val standIn = new CortexStandIn(
    Seq(Worker("ipinfo", "IpInfo", "1.0", "ip facts", Seq("ip")), Worker("whois", "Whois", "2.0", "domain owners", Seq("domain"))),
    Seq(Worker("tagger", "Tagger", "1.0", "returns the operations it is given", Seq("thehive:case")))
  )
  private val cortexId = s"standin-${UUID.randomUUID()}"
  LocalUserSrv.systemAuthContext(implicit authContext =>
    TestServer.app.getModule[CortexModule].cortexClients.set(Seq(CortexClientConfig(cortexId, standIn.url)))
  ).get

  @AfterAll def stop(): Unit = standIn.stop()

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

  private def runJob(analyzerId: String, observableId: String, parameters: JsValue = Json.obj()) =
    call("POST", "/api/v1/connector/cortex/job", Json.obj("analyzerId" -> analyzerId, "cortexId" -> cortexId, "artifactId" -> observableId, "parameters" -> parameters).toString)

  @Test def listsTheAnalyzersOfTheServer(): Unit = {
    val analyzers = call("GET", "/api/v1/connector/cortex/analyzer")
    assertEquals(200, analyzers.status, analyzers.body)
    assertEquals(Seq("IpInfo", "Whois"), (analyzers.json \\ "name").map(_.as[String]).toSeq)
    assertEquals(Seq(cortexId), (analyzers.json \ 0 \ "cortexIds").as[Seq[String]])
  }

  @Test def analyzerJobEndsWithItsReportAndTheObservableItFound(): Unit = {
    val (_, observableId) = newCaseWithIp()
    val job               = runJob("ipinfo", observableId, Json.obj("artifacts" -> Json.arr(Json.obj("dataType" -> "domain", "data" -> "found.example"))))
    assertEquals(201, job.status, job.body)
    val jobId = (job.json \ "_id").as[String]
    def query(steps: JsValue*) = call("POST", "/api/v1/query", Json.obj("query" -> steps).toString).json
    val ended = eventually(query(Json.obj("_name" -> "getJob", "idOrName" -> jobId)))(j => (j \ 0 \ "status").asOpt[String].contains("Success"))
    assertEquals(Some("10.9.8.7"), (ended \ 0 \ "report" \ "full" \ "data").asOpt[String], ended.toString)
    val found = query(Json.obj("_name" -> "getJob", "idOrName" -> jobId), Json.obj("_name" -> "reportObservables"))
    assertEquals(Seq("found.example"), (found \\ "data").map(_.as[String]).toSeq, found.toString)
  }

  @Test def responderActionOnACaseAddsTheTagItReturns(): Unit = {
    val (caseId, _) = newCaseWithIp()
    val operations  = Json.arr(Json.obj("type" -> "AddTagToCase", "tag" -> "cortex:tagged"))
    val action = call(
      "POST",
      "/api/v1/connector/cortex/action",
      Json.obj("responderId" -> "tagger", "objectType" -> "case", "objectId" -> caseId, "parameters" -> Json.obj("operations" -> operations)).toString
    )
    assertEquals(201, action.status, action.body)
    val tagged = eventually(call("GET", s"/api/v1/case/$caseId").json)(c => (c \ "tags").asOpt[Seq[String]].exists(_.contains("cortex:tagged")))
    assertEquals(Some(Seq("cortex:tagged")), (tagged \ "tags").asOpt[Seq[String]], tagged.toString)
  }

  @Test def refusesAnUnknownAnalyzer(): Unit = {
    val (_, observableId) = newCaseWithIp()
    val refused           = runJob("nothing", observableId)
    assertEquals(404, refused.status, refused.body)
    assertEquals(404, call("GET", "/api/v1/connector/cortex/analyzer/nothing").status)
  }
}
