/*
 * Follows audits from their creation to the ways they are read. The first test asks the audit
 * service for a new alert's audit. It then queries the flow actor with a FlowId until the alert
 * appears in its own organisation's flow but not in the admin one, and until a case made from an
 * alert appears in that case's flow. The second test creates and updates cases over HTTP. It reads
 * the changes back from the flow, the flow rooted at one case, a stream opened beforehand, and the
 * audit search with its count.
 */
package org.cyvetra.thehive.services

import org.apache.pekko.pattern.ask
import org.apache.pekko.util.Timeout
import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.{EntityId, EntityName}
import org.cyvetra.thehive.controllers.v1.{AlertCtrlTest, V1Test}
import org.cyvetra.thehive.models.User
import org.cyvetra.thehive.services.audits.{AuditFlowMessage, AuditStorageJanusgraph, FlowId}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.JsObject

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class AuditFlowTest {
  private lazy val module = V1Test.module
  implicit private val timeout: Timeout = Timeout(10.seconds)

  /**
   * This is the initial user's context switched into the named organisation. .get fails the test
   * if that context cannot be built.
   */
  private def inOrganisation(name: String) = module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(name))).get

  private def flow(organisation: String, caseId: Option[EntityId] = None): Seq[Option[EntityId]] =
    // Asks the flow actor and waits up to ten seconds for an AuditFlowMessage, keeping only each
    // audit's object id in the order received.
    Await.result((module.flowActor ? FlowId(caseId)(inOrganisation(organisation))).mapTo[AuditFlowMessage], 10.seconds).audits.map(_.audit.objectId)

  @Test def aNewAlertIsAuditedInTheGraphAndShownInTheFlowOfItsOrganisation(): Unit = {
    val alertId = EntityId.read(AlertCtrlTest.newAlert())
    // The rest of this test relies on audits being stored in the graph.
    assertTrue(module.auditSrv.auditStorage.isInstanceOf[AuditStorageJanusgraph])
    val audits = AuthContext(inOrganisation(V1Test.organisation)) { implicit authContext =>
      module.auditSrv.findFromObject(alertId, 10, Order.desc, None).get
    }
    assertEquals(Seq("create" -> true), audits.map(a => a.audit.action -> a.audit.mainAction))

    // eventually retries the check, because the flow may lag behind the creation.
    GDPRTest.eventually(assertTrue(flow(V1Test.organisation).contains(Some(alertId))))
    assertFalse(flow("admin").contains(Some(alertId)), "the flow of another organisation doesn't show it")
    val caseId = AlertCtrlTest.newCase(AlertCtrlTest.newAlert())
    GDPRTest.eventually(assertTrue(flow(V1Test.organisation, Some(caseId)).contains(Some(caseId))))
  }

  @Test def theAuditsAreReadOverHttpInTheFlowTheSearchAndAStream(): Unit = {
    // The stream is opened before the cases, so reading its id later returns the audits made after
    // this point.
    val stream             = V1Test.call("POST", "/api/v1/stream").body
    val Seq(first, second) = Seq("one", "two").map(t => (V1Test.newCase(s"audited $t ${java.util.UUID.randomUUID()}") \ "_id").as[String])
    assertEquals(204, V1Test.call("PATCH", s"/api/v1/case/$first", """{"title": "audited again"}""").status)
    // the changes of the two cases (the SLA rules of other tests may add their own audits)
    def changes(path: String) =
      V1Test.call("GET", path).json.as[Seq[JsObject]].map(a => ((a \ "base" \ "operation").as[String], (a \ "base" \ "objectId").as[String])).filter(c => Set("create", "update")(c._1))
    // Newest first: the update of the first case, then the two creations in reverse order.
    GDPRTest.eventually(assertEquals(Seq("update" -> first, "create" -> second, "create" -> first), changes("/api/v1/flow").take(3)))
    GDPRTest.eventually(assertEquals(Seq("update" -> first, "create" -> first), changes(s"/api/v1/flow?rootId=$first")))
    assertTrue(Set(first, second).subsetOf(changes(s"/api/v1/stream/$stream").map(_._2).toSet), "the stream gives the audits made since it was opened")

    val filter = java.net.URLEncoder.encode(s"""{"_eq": {"_field": "objectId", "_value": "$first"}}""", "UTF-8")
    val found  = V1Test.call("GET", s"/api/v1/audit?filter=$filter").json.as[Seq[JsObject]]
    assertTrue(Set("create", "update").subsetOf(found.map(a => (a \ "operation").as[String]).toSet), found.toString)
    assertEquals(found.size, V1Test.call("GET", s"/api/v1/audit/count?filter=$filter").json.as[Int])
    assertEquals(first, (V1Test.call("GET", s"/api/v1/audit/${(found.head \ "_id").as[String]}").json \ "objectId").as[String])
  }
}
