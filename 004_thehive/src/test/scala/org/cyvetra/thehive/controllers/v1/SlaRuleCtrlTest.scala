package org.cyvetra.thehive.controllers.v1

import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.{EntityId, EntityName}
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.v1.{InputCreateSlaRule, OutputSlaRule}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{SlaEvaluationSrvImpl, SlaPollerActor}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

import java.time.{Clock, Instant, ZoneOffset}
import java.util.{Date, UUID}
import scala.util.Try

class SlaRuleCtrlTest {
  import V1Test.module

  private def minutesAgo(n: Int): Date = new Date(System.currentTimeMillis() - n * 60000L)
  private def ruleInput(name: String) =
    s"""{"name": "$name", "entityType": "Case", "metricType": "timeToAcknowledge",
       | "targets": [{"durationUnit": "minutes", "durationValue": 10, "warningThresholdRatio": 0.5}]}""".stripMargin
  private def createRule(json: String): Try[OutputSlaRule] =
    V1Test.fromCode(request => graph => V1Test.v1.slaRuleCtrl.create.call(request, Json.parse(json).as[InputCreateSlaRule])(graph))
  private def grantSla(): Unit = module.capabilitySrv.registerCapabilities(_ => Set(Capability(TheHiveCapabilitiesDefs.slaManagement)))

  private def inOrg[A](body: AuthContext => A): A =
    AuthContext(module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get)(body)
  private def createCase(title: String, startDate: Date): Case with org.cyvetra.scalligraph.models.Entity =
    inOrg { implicit authContext =>
      module.database.tryTransaction { implicit graph =>
        module
          .caseSrv
          .create(Case(title, "late", 2, startDate, None, flag = false, 2, 2, CaseStatus.new_.value, None, Nil, None, Nil), None, None, None, None, Map.empty, None, None)
      }
    }.get.`case`

  /** The SLA state of the rule on the case, once the background evaluation has stored it */
  private def stateOf(caseId: EntityId, ruleId: String, until: SlaState => Boolean = _ => true, poke: () => Unit = () => ()): SlaState = {
    def read = module.database.roTransaction(implicit graph => module.caseSrv.getByIds(caseId).head.slaStates.find(_.ruleId.toString == ruleId))
    val deadline = System.currentTimeMillis() + 20000
    while (!read.exists(until) && System.currentTimeMillis() < deadline) { poke(); Thread.sleep(500) }
    read.getOrElse(fail[SlaState](s"no SLA state of rule $ruleId on case $caseId"))
  }

  private def auditActions(caseId: EntityId): Seq[String] =
    inOrg(implicit authContext => module.auditSrv.findFromObject(caseId, 20, Order.desc, None).get.map(_.audit.action))

  @Test def slaStatesFollowTheRuleAndThePollerRaisesAtRiskAndOverdue(): Unit = {
    val name = s"ack-${UUID.randomUUID()}"
    assertEquals(403, V1Test.call("POST", "/api/v1/sla/rule", ruleInput(name)).status, "without a licence, SLA rules are refused")

    grantSla()
    val rule = createRule(ruleInput(name)).get
    assertTrue(createRule(ruleInput(name)).isFailure, "a second rule of that name")
    assertTrue(createRule(ruleInput(s"$name-2").replace("timeToAcknowledge", "timeToHandle")).isFailure, "a metric of tasks")
    assertTrue(createRule(ruleInput(s"$name-3").replace("0.5", "1.5")).isFailure, "a warning after the breach")

    // started 7 minutes ago: warned at 5, due at 10
    val late = createCase(s"late-$name", minutesAgo(7))
    val atRisk = stateOf(late._id, rule._id)
    assertEquals((SlaStatus.AtRisk, "timeToAcknowledge"), (atRisk.status, atRisk.metricType))
    assertEquals(late.startDate.getTime + 600000L, atRisk.breachDate.getTime)

    // the same case, evaluated at other times
    def at(minutes: Int) =
      module.database.roTransaction { implicit graph =>
        val clock = Clock.fixed(Instant.ofEpochMilli(late.startDate.getTime + minutes * 60000L), ZoneOffset.UTC)
        new SlaEvaluationSrvImpl(module.caseSrv, module.slaRuleSrv, module.capabilitySrv, clock)
          .computeStates(late, SlaEntityType.Case, Set.empty)
          .get
          .find(_.ruleId.toString == rule._id)
          .map(_.status)
      }
    assertEquals(Seq(Some(SlaStatus.OnTrack), Some(SlaStatus.AtRisk), Some(SlaStatus.Overdue)), Seq(at(1), at(6), at(11)))

    // the poller raises the at-risk case and the overdue one
    val overdue = createCase(s"overdue-$name", minutesAgo(20))
    assertEquals(SlaStatus.Overdue, stateOf(overdue._id, rule._id).status)
    val raised = (_: SlaState).nextNotificationAt.exists(_.getTime > 0)
    val tick   = () => module.slaPollerActor ! SlaPollerActor.SlaPollTick
    assertEquals(atRisk.breachDate, stateOf(late._id, rule._id, raised, tick).nextNotificationAt.get)
    assertEquals(Long.MaxValue, stateOf(overdue._id, rule._id, raised, tick).nextNotificationAt.get.getTime)
    assertTrue(auditActions(late._id).contains("slaAtRisk"))
    assertTrue(auditActions(overdue._id).contains("slaOverdue"))
  }

  @Test def slaRulesAreDescribed(): Unit = {
    grantSla()
    val describe = V1Test.call("GET", "/api/v1/sla/describe")
    assertEquals(200, describe.status, describe.body)
    assertEquals(Seq("OnTrack", "AtRisk", "Overdue", "Breached", "Respected"), (describe.json \ "possibleStatuses").as[Seq[String]])
    val alert = describe.json \ "entities" \ "alert"
    assertTrue((alert \ "metricTypes").as[Seq[String]].contains("timeToQualify"))
    assertTrue((alert \ "attributes").as[Seq[play.api.libs.json.JsObject]].exists(a => (a \ "name").as[String] == "severity"))
  }
}
