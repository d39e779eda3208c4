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

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class AuditFlowTest {
  private lazy val module = V1Test.module
  implicit private val timeout: Timeout = Timeout(10.seconds)

  private def inOrganisation(name: String) = module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(name))).get

  private def flow(organisation: String, caseId: Option[EntityId] = None): Seq[Option[EntityId]] =
    Await.result((module.flowActor ? FlowId(caseId)(inOrganisation(organisation))).mapTo[AuditFlowMessage], 10.seconds).audits.map(_.audit.objectId)

  @Test def aNewAlertIsAuditedInTheGraphAndShownInTheFlowOfItsOrganisation(): Unit = {
    val alertId = EntityId.read(AlertCtrlTest.newAlert())
    assertTrue(module.auditSrv.auditStorage.isInstanceOf[AuditStorageJanusgraph])
    val audits = AuthContext(inOrganisation(V1Test.organisation)) { implicit authContext =>
      module.auditSrv.findFromObject(alertId, 10, Order.desc, None).get
    }
    assertEquals(Seq("create" -> true), audits.map(a => a.audit.action -> a.audit.mainAction))

    GDPRTest.eventually(assertTrue(flow(V1Test.organisation).contains(Some(alertId))))
    assertFalse(flow("admin").contains(Some(alertId)), "the flow of another organisation doesn't show it")
    val caseId = AlertCtrlTest.newCase(AlertCtrlTest.newAlert())
    GDPRTest.eventually(assertTrue(flow(V1Test.organisation, Some(caseId)).contains(Some(caseId))))
  }
}
