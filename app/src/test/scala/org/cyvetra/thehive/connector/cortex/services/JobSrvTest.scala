/*
 * Tests the Cortex services directly, without HTTP, on the CoreServicesTest database. The
 * constructor adds the Cortex schema, starts a CortexStandIn that requires API key k, and points
 * the cortex.servers config item at it with a 10 second job timeout. JobSrv runs an analyzer on an
 * observable and ActionSrv runs a responder on a case, both through CortexClientsSrv, which also
 * consults the capability service. The tests run in @Order so that test 1 can check the refusal
 * without the Cortex capability before granting it. Results are read back once the stored status
 * leaves Waiting.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{KeyAuthentication, ProxyWSConfigProvider}
import org.cyvetra.cortex.client.{CortexClient, CortexClientConfig}
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.standin.CortexStandIn
import org.cyvetra.thehive.capabilities.CortexCapabilitiesDefs
import org.cyvetra.thehive.connector.cortex.models.{CortexSchemaDefinition, JobStatus}
import org.cyvetra.thehive.models.{Profile, ReportTagLevel}
import org.cyvetra.thehive.services.CoreServicesTest
import org.cyvetra.thehive.services.CoreServicesTest._
import org.junit.jupiter.api.Assertions._
import org.cyvetra.thehive.services.LogSrv
import org.cyvetra.thehive.utils.EntityHelper
import org.junit.jupiter.api.{AfterAll, MethodOrderer, Order, Test, TestInstance, TestMethodOrder}
import play.api.libs.json.{JsNumber, JsString, Json}

import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.Try

/** An analyzer run on an observable of a case through JobSrv, a responder on a case through ActionSrv, against the Cortex stand-in */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class JobSrvTest {
  // The Cortex model definitions must be in the schema before any job or action is stored; .get
  // stops the class if the update fails.
  db.updateSchema(Seq(CortexSchemaDefinition)).get
  /**
   * apiKey Some("k") makes the server demand a key, which the KeyAuthentication with a Bearer
   * prefix supplies.
   */
  private val standIn = new CortexStandIn(
    Seq(CortexStandIn.Worker("ipinfo", "IpInfo", "1.0", "ip facts", Seq("ip"))),
    Seq(CortexStandIn.Worker("closer", "Closer", "1.0", "asks to close", Seq("thehive:case"))),
    apiKey = Some("k")
  )
  /**
   * Maps the stored list of CortexClientConfig into CortexClient instances that share the test
   * actor system's materializer and dispatcher.
   */
  private val clients = appConfig.mapItem[Seq[CortexClientConfig], Seq[CortexClient]](
    "cortex.servers",
    "",
    _.map(new CortexClient(_, new ProxyWSConfigProvider(configuration), Materializer(system), system.dispatcher))
  )
  private val timeout = appConfig.item[FiniteDuration]("cortex.jobTimeout", "")
  // As admin, stores the single server local with key k, and only once that succeeds sets the job
  // timeout to 10 seconds.
  asAdmin(_ => implicit authContext => clients.set(Seq(CortexClientConfig("local", standIn.url, KeyAuthentication("k", "Bearer ")))).flatMap(_ => timeout.set(10.seconds)))
  /**
   * The services below read clients through this, and it checks the capability service, so a later
   * grantCortex takes effect without rebuilding anything.
   */
  private val clientsSrv = new CortexClientsSrv(clients, capabilitySrv)
  private val analyst    = userIn("cortex-org", "analyst@cortex-org", Profile.analyst)

  @AfterAll def stop(): Unit = standIn.stop()

  /**
   * Sleeps in 50 ms steps while waiting holds, for at most 10 seconds; it returns silently on
   * timeout, so the assertions after it report a status still Waiting.
   */
  private def waitWhile(waiting: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 10000
    while (waiting && System.currentTimeMillis() < deadline) Thread.sleep(50)
  }

  /**
   * Registers the Cortex capability and a quota of 1 for it; test 2 calls this again.
   */
  private def grantCortex(): Unit = {
    capabilitySrv.registerCapabilities(_ => Set(Capability(CortexCapabilitiesDefs.cortex)))
    capabilitySrv.registerQuota(_ => Map(Capability(CortexCapabilitiesDefs.cortex) -> 1), Map.empty)
  }

  @Test @Order(1) def analyzerRunOnAnObservableOfACaseGivesTheReportAndItsTags(): Unit = {
    {
      val jobSrv  = new JobSrv(clientsSrv, timeout, db, organisationSrv, customFieldSrv, system.dispatcher)
      // A user of another organisation, used at the end to count the jobs it can see.
      val other   = userIn("cortex-other", "analyst@cortex-other", Profile.analyst)
      val observable = as(analyst) { implicit graph => implicit authContext =>
        caseSrv.create(newCase("cortex job"), None, None, None, None, Map.empty, None, None).flatMap(c => caseSrv.createObservable(c.`case`, ip, "10.1.2.3"))
      }.get
      // A def, so each use submits again; the depth parameter comes back in the report under
      // full.parameters.
      def submit = as(analyst)(implicit graph => implicit authContext => jobSrv.submit("local", "ipinfo", observable, "#1", Json.obj("depth" -> 1)))

      // without the licence's Cortex capability, no server is known
      assertTrue(submit.failed.get.isInstanceOf[NotFoundError])
      // The refused submission never reached the server, which still counts no job.
      assertEquals(0, standIn.jobCountSoFar)
      grantCortex()

      val job = submit.get
      // A fresh job is Waiting and carries the analyzer's name IpInfo, not its id ipinfo.
      assertEquals((JobStatus.Waiting, "IpInfo", "local"), (job.status, job.workerName, job.cortexId))
      // Imported for the traversal steps used below, such as richJob and reportTags, once its two
      // services are given.
      val ops = new CortexOps { val organisationSrv = CoreServicesTest.organisationSrv; val customFieldSrv = CoreServicesTest.customFieldSrv }
      import ops._
      // headOption is empty when the job is not found, which also ends the wait.
      waitWhile(read(analyst)(implicit graph => _ => jobSrv.get(job._id).value(_.status).headOption()).contains(JobStatus.Waiting))
      read(analyst) { implicit graph => implicit authContext =>
        val stored = jobSrv.get(job._id).richJob.head
        assertEquals(JobStatus.Success, stored.status)
        assertEquals(Json.obj("depth" -> 1), (stored.report.get \ "full" \ "parameters").get)
        val tags = observableSrv.get(observable.observable).reportTags.toSeq
        // The report turns into one tag on the observable: origin IpInfo, level info, predicate
        // ip, value 8.
        assertEquals(Seq(("IpInfo", ReportTagLevel.info, "ip", JsNumber(8))), tags.map(t => (t.origin, t.level, t.predicate, t.value)))
        assertEquals(Seq(job._id), observableSrv.get(observable.observable).jobs.visible._id.toSeq)
      }
      // the job is seen through its observable only
      assertEquals(0L, read(other)(implicit graph => implicit authContext => jobSrv.startTraversal.visible.getCount))
    }
  }

  @Test @Order(2) def responderRunOnACaseKeepsTheOperationsItAsksFor(): Unit = {
    // Granted again so this test holds even when run without test 1.
    grantCortex()
    // EntityHelper is what the responder and action services use to reach the case; all three
    // services are built here by hand.
    val entityHelper  = new EntityHelper(taskSrv, caseSrv, alertSrv, observableSrv, new LogSrv(auditSrv, attachmentSrv, taskSrv), organisationSrv, customFieldSrv)
    val responderSrv  = new ResponderSrv(clientsSrv, entityHelper, db, system.dispatcher)
    val actionSrv     = new ActionSrv(clientsSrv, responderSrv, entityHelper, timeout, db, system.dispatcher)
    val caze          = as(analyst)(implicit graph => implicit authContext => caseSrv.create(newCase("cortex action"), None, None, None, None, Map.empty, None, None)).get.`case`
    val operation     = Json.obj("type" -> "CloseCase")
    val action = AuthContext(analyst) { implicit authContext =>
      // execute returns a Future, awaited for at most 10 seconds; the operations in its parameters
      // are those the stored action is expected to hold.
      scala.concurrent.Await.result(actionSrv.execute(caze, Json.obj("title" -> "cortex action", "tlp" -> 3), None, "closer", Json.obj("operations" -> Seq(operation))), 10.seconds)
    }
    // The action records the object type Case, the server local and the case as its related
    // object.
    assertEquals(("Case", Some("local"), caze._id), (action.objectType, action.cortexId, action.action.relatedId))
    waitWhile(read(analyst)(implicit graph => _ => actionSrv.get(action.action).value(_.status).headOption()).contains(JobStatus.Waiting))
    val ops = new CortexOps { val organisationSrv = CoreServicesTest.organisationSrv; val customFieldSrv = CoreServicesTest.customFieldSrv }
    import ops._
    read(analyst) { implicit graph => implicit authContext =>
      // Each action comes paired with a rendered value from a constant renderer; only the action,
      // _1, is read.
      val stored = actionSrv.get(action.action).visible.richActionWithCustomRenderer(_.constant2(0)).head._1
      // an operation that isn't known is kept, marked as failed
      assertEquals((JobStatus.Success, Seq(operation + ("status" -> JsString("Failure"))), caze._id), (stored.status, stored.operations.map(_ - "message"), stored.context._id))
    }
    // a responder of no server
    assertTrue(Try(AuthContext(analyst)(implicit authContext => scala.concurrent.Await.result(actionSrv.execute(caze, Json.obj(), None, "unknown", Json.obj()), 10.seconds))).failed.get.isInstanceOf[NotFoundError])
  }
}
