package org.cyvetra.thehive.connector.cortex.services

import org.apache.pekko.stream.Materializer
import org.cyvetra.client.{KeyAuthentication, ProxyWSConfigProvider}
import org.cyvetra.cortex.client.{CortexClient, CortexClientConfig}
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.standin.CortexStandIn
import org.cyvetra.thehive.capabilities.CortexCapabilitiesDefs
import org.cyvetra.thehive.connector.cortex.models.{CortexSchemaDefinition, JobStatus}
import org.cyvetra.thehive.models.{Profile, ReportTagLevel}
import org.cyvetra.thehive.services.CoreServicesTest
import org.cyvetra.thehive.services.CoreServicesTest._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsNumber, Json}

import scala.concurrent.duration.{DurationInt, FiniteDuration}

/** An analyzer run on an observable of a case through JobSrv, against the Cortex stand-in */
class JobSrvTest {

  @Test def analyzerRunOnAnObservableOfACaseGivesTheReportAndItsTags(): Unit = {
    db.updateSchema(Seq(CortexSchemaDefinition)).get
    val standIn = new CortexStandIn(Seq(CortexStandIn.Worker("ipinfo", "IpInfo", "1.0", "ip facts", Seq("ip"))), apiKey = Some("k"))
    try {
      val clients = appConfig.mapItem[Seq[CortexClientConfig], Seq[CortexClient]](
        "cortex.servers",
        "",
        _.map(new CortexClient(_, new ProxyWSConfigProvider(configuration), Materializer(system), system.dispatcher))
      )
      val timeout = appConfig.item[FiniteDuration]("cortex.jobTimeout", "")
      asAdmin(_ => implicit authContext => clients.set(Seq(CortexClientConfig("local", standIn.url, KeyAuthentication("k", "Bearer ")))).flatMap(_ => timeout.set(10.seconds)))
      val jobSrv  = new JobSrv(new CortexClientsSrv(clients, capabilitySrv), timeout, db, organisationSrv, customFieldSrv, system.dispatcher)
      val analyst = userIn("cortex-org", "analyst@cortex-org", Profile.analyst)
      val other   = userIn("cortex-other", "analyst@cortex-other", Profile.analyst)
      val observable = as(analyst) { implicit graph => implicit authContext =>
        caseSrv.create(newCase("cortex job"), None, None, None, None, Map.empty, None, None).flatMap(c => caseSrv.createObservable(c.`case`, ip, "10.1.2.3"))
      }.get
      def submit = as(analyst)(implicit graph => implicit authContext => jobSrv.submit("local", "ipinfo", observable, "#1", Json.obj("depth" -> 1)))

      // without the licence's Cortex capability, no server is known
      assertTrue(submit.failed.get.isInstanceOf[NotFoundError])
      assertEquals(0, standIn.jobCountSoFar)
      capabilitySrv.registerCapabilities(_ => Set(Capability(CortexCapabilitiesDefs.cortex)))
      capabilitySrv.registerQuota(_ => Map(Capability(CortexCapabilitiesDefs.cortex) -> 1), Map.empty)

      val job = submit.get
      assertEquals((JobStatus.Waiting, "IpInfo", "local"), (job.status, job.workerName, job.cortexId))
      val ops = new CortexOps { val organisationSrv = CoreServicesTest.organisationSrv; val customFieldSrv = CoreServicesTest.customFieldSrv }
      import ops._
      def state = read(analyst)(implicit graph => _ => jobSrv.get(job._id).value(_.status).headOption())
      val deadline = System.currentTimeMillis() + 10000
      while (state.contains(JobStatus.Waiting) && System.currentTimeMillis() < deadline) Thread.sleep(50)
      read(analyst) { implicit graph => implicit authContext =>
        val stored = jobSrv.get(job._id).richJob.head
        assertEquals(JobStatus.Success, stored.status)
        assertEquals(Json.obj("depth" -> 1), (stored.report.get \ "full" \ "parameters").get)
        val tags = observableSrv.get(observable.observable).reportTags.toSeq
        assertEquals(Seq(("IpInfo", ReportTagLevel.info, "ip", JsNumber(8))), tags.map(t => (t.origin, t.level, t.predicate, t.value)))
        assertEquals(Seq(job._id), observableSrv.get(observable.observable).jobs.visible._id.toSeq)
      }
      // the job is seen through its observable only
      assertEquals(0L, read(other)(implicit graph => implicit authContext => jobSrv.startTraversal.visible.getCount))
    } finally standIn.stop()
  }
}
