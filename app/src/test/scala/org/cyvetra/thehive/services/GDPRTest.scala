/*
 * Checks the GDPR cleanup from start to finish against the shared test program. Entities are
 * created through the v1 helpers, and their creation and update dates are pushed into the past by
 * writing the vertex properties directly. A cleanup is then started, either through the admin
 * endpoint or by calling the cleanup service with a chosen strategy. Existence is read back in
 * read-only transactions, and `eventually` retries the checks until they hold. The last test
 * drives the stored gdpr configuration through the config endpoints and watches the next
 * scheduling follow the enabled flag.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.{EntityId, EntityName, NotFoundError, TestServer}
import org.cyvetra.thehive.controllers.v1.{AlertCtrlTest, V1Test}
import org.cyvetra.thehive.models.User
import org.cyvetra.thehive.services.GDPR.GDPRCleanupSrv.Strategy
import org.cyvetra.thehive.services.GDPR.{GDPRCleanupSrv, GDPRConfig}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsBoolean, JsObject, JsString, Json}

import java.util.{Base64, Date}
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.Try

object GDPRTest {
  lazy val module = V1Test.module

  /** Cleans what was last changed more than 20 years ago */
  def config(strategy: Strategy): GDPRConfig = GDPRConfig(enabled = true, "0 0 3 * * ?", 1.minute, 7300.days, 10, 10, 10, strategy, Seq("ip"))

  /** Dates the entities in 2001 */
  def age(ids: EntityId*): Unit =
    // Writes both date properties on every vertex found for the ids, all in one transaction. Ids
    // with no vertex are skipped, since only the vertices found are written. `.get` rethrows a
    // failed transaction, so a test never goes on with entities that were not aged.
    module.database.tryTransaction(graph => Try(graph.VV(ids: _*).toSeq.foreach { v => v.property("_createdAt", new Date(978307200000L)); v.property("_updatedAt", new Date(978307200000L)) })).get

  def exists(id: EntityId): Boolean = module.database.roTransaction(graph => graph.VV(id).exists)

  val admin = Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}", "X-Organisation" -> "admin", "Content-Type" -> "application/json")

  /**
   * Runs `body` again every 200 ms until it stops throwing, and rethrows its last failure once
   * `tries` reaches 0. That makes tries + 1 attempts: with the default 50, it waits about 10
   * seconds plus the run time of body. Assertion errors are caught as well, which is what lets the
   * tests pass an assertion as the body.
   */
  def eventually[A](body: => A, tries: Int = 50): A = Try(body).recover { case _ if tries > 0 => Thread.sleep(200); eventually(body, tries - 1) }.get
}

class GDPRTest {
  import GDPRTest._

  @Test def runNowDeletesOldCasesAlertsAndAudits(): Unit = {
    val oldAlert = EntityId.read(AlertCtrlTest.newAlert("""[{"dataType": "ip", "data": "10.7.7.7"}]"""))
    val oldCase  = AlertCtrlTest.newCase(AlertCtrlTest.newAlert("""[{"dataType": "ip", "data": "10.7.7.9"}]"""))
    val recent   = EntityId.read(AlertCtrlTest.newAlert())
    val (audits, observables) = AuthContext(module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get) { implicit authContext =>
      (module.auditSrv.findFromObject(oldAlert, 10, Order.desc, None).get.map(_._id), module.database.roTransaction(implicit graph => module.caseSrv.get(oldCase).observables._id.toSeq))
    }
    // Guards the deletion check below: with no audit or no observable, the `exists` checks over
    // them would pass without testing anything.
    assertFalse(audits.isEmpty || observables.isEmpty)
    age(oldAlert +: oldCase +: audits: _*)

    // the configured limit (3650 days) is passed by what was changed in 2001
    assertEquals(204, TestServer.request("POST", "/api/v1/admin/gdpr/run", "", admin).status)
    // Retried up to 151 times, 200 ms apart (about 30 seconds), until none of the aged entities is
    // left.
    eventually(assertFalse(exists(oldAlert) || exists(oldCase) || audits.exists(exists) || observables.exists(exists)), 150)
    assertTrue(exists(recent))
  }

  @Test def redactionBlanksTheTextsAndDropsTheObservablesOfTheGivenTypes(): Unit = {
    val alert = EntityId.read(AlertCtrlTest.newAlert("""[{"dataType": "ip", "data": "10.7.7.8"}, {"dataType": "domain", "data": "kept.example"}]"""))
    age(alert)
    // Called directly with the redaction strategy and `ip` as the observable type to drop, which
    // is the last argument of `config`. The call is awaited, so the checks below see the finished
    // cleanup.
    Await.result(module.gdprCleanupSrv.run(config(Strategy.Redact)), 1.minute)
    module.database.roTransaction { implicit graph =>
      assertEquals(Seq("<redacted>"), module.alertSrv.get(alert).value(_.description).toSeq)
      assertEquals(Seq("kept.example"), module.alertSrv.get(alert).observables.value(_.data).toSeq)
    }
  }

  @Test def nextSchedulingIsNotFoundWhenTheCleanupIsDisabled(): Unit = {
    // Reads the current gdpr value and writes it back with only `enabled` changed, so the other
    // settings stay as they were.
    def enable(enabled: Boolean) = {
      val gdpr = (TestServer.request("GET", "/api/v1/config/gdpr", "", admin).json \ "value").as[JsObject]
      assertEquals(200, TestServer.request("PUT", "/api/v1/config/gdpr", Json.obj("value" -> (gdpr + ("enabled" -> JsBoolean(enabled)))).toString, admin).status)
    }
    val before = (TestServer.request("GET", "/api/v1/config/gdpr", "", admin).json \ "value").as[JsObject]
    // A schedule that can't be parsed is refused with 400 and leaves the stored value untouched,
    // as the next line checks.
    assertEquals(400, TestServer.request("PUT", "/api/v1/config/gdpr", Json.obj("value" -> (before + ("schedule" -> JsString("every night")))).toString, admin).status)
    assertEquals(before, (TestServer.request("GET", "/api/v1/config/gdpr", "", admin).json \ "value").as[JsObject], "a bad schedule is not stored")
    enable(false)
    // Once cleanup is disabled there is no next run, so the lookup fails with NotFoundError and
    // the endpoint below answers 404.
    eventually(assertTrue(Try(Await.result(module.gdprSrv.getNextScheduling, 20.seconds)).failed.toOption.exists(_.isInstanceOf[NotFoundError])))
    assertEquals(404, TestServer.request("GET", "/api/v1/admin/gdpr/scheduling", "", admin).status)
    enable(true)
    eventually(assertTrue(Await.result(module.gdprSrv.getNextScheduling, 20.seconds).after(new Date)))
  }
}
