/*
 * Runs CortexClient against a CortexStandIn server with two workers and a required API key,
 * through the same JSON config and bearer authentication the application reads. One client with
 * the right key is shared by the tests and closed in stop. A second client with a bad key is built
 * and closed inside its test. The tests follow an analyzer from listing to finished report and
 * check how HTTP refusals and failed jobs surface in the futures.
 */
package org.cyvetra.cortex.client

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{ApplicationError, ProxyWSConfigProvider}
import org.cyvetra.cortex.dto.v0.{InputArtifact, JobStatus}
import org.cyvetra.standin.CortexStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import play.api.Configuration
import play.api.libs.json.{JsString, Json}

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.util.Try

/** The client against the Cortex stand-in of stubs/, configured as in `cortex.servers` */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CortexClientTest {
  private val system  = ActorSystem("CortexClientTest")
  private val standIn = new CortexStandIn(
    Seq(
      CortexStandIn.Worker("a1", "DomainInfo", "2.1", "domain facts", Seq("domain", "fqdn")),
      CortexStandIn.Worker("a2", "IpInfo", "1.0", "ip facts", Seq("ip"))
    ),
    apiKey = Some("s3cret")
  )
  /**
   * Builds a client whose bearer key is key; an empty provider config means no proxy.
   */
  private def client(key: String) =
    new CortexClient(
      Json.obj("name" -> "local", "url" -> standIn.url, "auth" -> Json.obj("type" -> "bearer", "key" -> key)).as[CortexClientConfig],
      new ProxyWSConfigProvider(Configuration.empty),
      Materializer(system),
      system.dispatcher
    )
  private val cortex                            = client("s3cret")
  private def await[T](f: Future[T]): T         = Await.result(f, 10.seconds)

  @AfterAll def stop(): Unit = {
    cortex.close()
    standIn.stop()
    Await.ready(system.terminate(), 10.seconds)
  }

  @Test def analyzersAreListedAndRunOnAnObservableUntilTheReport(): Unit = {
    assertEquals(Seq("DomainInfo", "IpInfo"), await(cortex.listAnalyzers()).map(_.name))
    // The pattern throws a MatchError unless exactly one analyzer accepts "domain".
    val Seq(analyzer) = await(cortex.getAnalyzersByType("domain"))
    assertEquals(("a1", "2.1", Seq("domain", "fqdn")), (analyzer.id, analyzer.version, analyzer.dataTypeList))

    val job = await(cortex.runAnalyzer(analyzer.id, InputArtifact("domain", JsString("example.org"), 2, 2, "case #1")))
    // A new job is still Waiting with no report; the expected definition id is the name
    // "DomainInfo" and version "2.1" joined as "DomainInfo_2_1".
    assertEquals((JobStatus.Waiting, "DomainInfo_2_1", None), (job.status, job.workerDefinitionId, job.report))
    // waitReport polls until the job ends, within 5 seconds, and returns it with its report.
    val done   = await(cortex.waitReport(job.id, 5.seconds))
    val report = done.report.get
    assertEquals(JobStatus.Success, done.status)
    assertTrue(report.success)
    assertEquals(Json.obj("level" -> "info", "namespace" -> "DomainInfo", "predicate" -> "domain", "value" -> 11), (report.summary \ "taxonomies" \ 0).get)
    // The full report carries back the message given in the artifact.
    assertEquals(JsString("case #1"), (report.full \ "message").get)
  }

  @Test def refusalsOfTheServerFailTheFuture(): Unit = {
    val wrongKey = client("nope")
    // A wrong key fails the future with ApplicationError 401 instead of returning a value.
    try assertEquals(Some(401), Try(await(wrongKey.getCurrentUser())).failed.toOption.collect { case ApplicationError(status, _) => status })
    finally wrongKey.close()
    assertEquals(JsString("standin"), (await(cortex.getCurrentUser()) \ "id").get)
    assertEquals(Some(404), Try(await(cortex.getAnalyzer("unknown"))).failed.toOption.collect { case ApplicationError(status, _) => status })
    // an analyzer run on a data type it doesn't accept ends as a failed job
    val failed = await(cortex.runAnalyzer("a2", InputArtifact("domain", JsString("example.org"), 2, 2, "case #2")).flatMap(j => cortex.waitReport(j.id, 5.seconds))(system.dispatcher))
    assertEquals((JobStatus.Failure, Some(false)), (failed.status, failed.report.map(_.success)))
  }
}
