/*
 * Exercises SLA rules end to end: rules are created, refused, patched and deleted over the v1 HTTP
 * API. Cases, alerts and tasks are made through the services or over HTTP, and their stored SLA
 * states are polled until a background evaluation writes them. The helpers share the
 * organisation's auth context from inOrg and the bounded wait of stateOf. The first test also
 * builds an evaluation service with a fixed clock to check statuses at chosen minutes, and sends
 * ticks to the poller actor so it raises notifications. Names carry a random UUID so reruns
 * against the same server don't meet the duplicate-name refusal.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName, EntityName}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.{SlaEvaluationSrvImpl, SlaPollerActor}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.JsObject

import java.time.{Clock, Instant, ZoneOffset}
import java.util.{Date, UUID}
import scala.util.Try

class SlaRuleCtrlTest {
  import V1Test.module

  /**
   * A wall-clock date n minutes back. The product is computed in Long (60000L), so a large n can't
   * overflow Int; for n = 7 it is now minus 420000 ms.
   */
  private def minutesAgo(n: Int): Date = new Date(System.currentTimeMillis() - n * 60000L)
  /**
   * JSON of a Case rule on timeToAcknowledge with one target of 10 minutes, warned at half of it,
   * for cases of severity 2. Tests derive variants by replacing its literal substrings (the
   * metric, 0.5, the condition), so those pieces must stay exactly as written.
   */
  private def ruleInput(name: String) =
    s"""{"name": "$name", "entityType": "Case", "metricType": "timeToAcknowledge",
       | "targets": [{"durationUnit": "minutes", "durationValue": 10, "warningThresholdRatio": 0.5, "conditions": {"_eq": {"_field": "severity", "_value": 2}}}]}""".stripMargin
  /** The id of the rule created over HTTP */
  private def createRule(json: String): String = {
    // Expects 201 and passes the body as the failure message, so a refused rule shows its reason
    // in the report.
    val created = V1Test.call("POST", "/api/v1/sla/rule", json)
    assertEquals(201, created.status, created.body)
    (created.json \ "_id").as[String]
  }
  /**
   * Returns the body of a 400 answer so callers can look for the reason text in it; any other
   * status fails the test.
   */
  private def refusal(json: String): String = {
    val refused = V1Test.call("POST", "/api/v1/sla/rule", json)
    assertEquals(400, refused.status, refused.body)
    refused.body
  }

  /**
   * Runs body with the auth context of the initial user in the shared test organisation; the .get
   * fails the test when that context can't be built.
   */
  private def inOrg[A](body: AuthContext => A): A =
    AuthContext(module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get)(body)
  /**
   * Creates the case through the case service in one transaction, so the start date can lie in the
   * past. Severity defaults to 2, which the base rule's condition matches; the returned entity
   * carries the _id and startDate the assertions use.
   */
  private def createCase(title: String, startDate: Date, severity: Int = 2): Case with org.cyvetra.scalligraph.models.Entity =
    inOrg { implicit authContext =>
      module.database.tryTransaction { implicit graph =>
        module
          .caseSrv
          .create(Case(title, "late", severity, startDate, None, flag = false, 2, 2, CaseStatus.new_.value, None, Nil, None, Nil), None, None, None, None, Map.empty, None, None)
      }
    }.get.`case`

  /** The SLA state of the rule on the case, once the background evaluation has stored it */
  private def stateOf(caseId: EntityId, ruleId: String, until: SlaState => Boolean = _ => true, poke: () => Unit = () => ()): SlaState = {
    // a read may lose a lock to the background evaluation: it is tried again
    def read = Try(module.database.roTransaction(implicit graph => module.caseSrv.getByIds(caseId).head.slaStates.find(_.ruleId.toString == ruleId))).toOption.flatten
    // Waits at most 20 seconds, checking every 500 ms; poke runs before each sleep so a caller can
    // nudge the poller while waiting.
    val deadline = System.currentTimeMillis() + 20000
    while (!read.exists(until) && System.currentTimeMillis() < deadline) { poke(); Thread.sleep(500) }
    // A last read after the loop: a state for which until never held is still returned, and only a
    // missing state fails here, so callers assert the status themselves.
    read.getOrElse(fail[SlaState](s"no SLA state of rule $ruleId on case $caseId"))
  }

  /**
   * The action names of at most 20 audits of the object, ordered with Order.desc.
   */
  private def auditActions(caseId: EntityId): Seq[String] =
    inOrg(implicit authContext => module.auditSrv.findFromObject(caseId, 20, Order.desc, None).get.map(_.audit.action))

  /**
   * One rule carries the whole scenario: validation, the first stored state, statuses at fixed
   * times, the poller's raises and the final breach.
   */
  @Test def slaStatesFollowTheRuleAndThePollerRaisesAtRiskAndOverdue(): Unit = {
    val name   = s"ack-${UUID.randomUUID()}"
    val ruleId = createRule(ruleInput(name))
    // The same name again is refused; the reason is matched by substring.
    assertTrue(refusal(ruleInput(name)).contains("already exists"))
    // A Case rule on timeToHandle is refused with the unsupported-metric message.
    assertTrue(refusal(ruleInput(s"$name-2").replace("timeToAcknowledge", "timeToHandle")).contains("metricType timeToHandle is not supported"))
    // A ratio of 1.5 puts the warning after the 10-minute breach, so the rule is refused.
    assertTrue(refusal(ruleInput(s"$name-3").replace("0.5", "1.5")).contains("warningThresholdRatio"), "a warning after the breach")

    // started 7 minutes ago: warned at 5, due at 10
    val late = createCase(s"late-$name", minutesAgo(7))
    // No until predicate, so the first stored state is taken. Started 7 minutes ago, the case is
    // past the warning at 5 (10 × 0.5) and before 10: AtRisk.
    val atRisk = stateOf(late._id, ruleId)
    assertEquals((SlaStatus.AtRisk, "timeToAcknowledge"), (atRisk.status, atRisk.metricType))
    // The breach date is the start plus 10 minutes (600000 ms), whatever the time of the
    // evaluation.
    assertEquals(late.startDate.getTime + 600000L, atRisk.breachDate.getTime)

    // the same case, evaluated at other times
    def at(minutes: Int) =
      // Evaluates in a read-only transaction with a clock fixed at start + minutes, so the status
      // depends only on the elapsed time and not on when the test runs.
      module.database.roTransaction { implicit graph =>
        val clock = Clock.fixed(Instant.ofEpochMilli(late.startDate.getTime + minutes * 60000L), ZoneOffset.UTC)
        new SlaEvaluationSrvImpl(module.caseSrv, module.slaRuleSrv, module.capabilitySrv, clock)
          .computeStates(late, SlaEntityType.Case, Set.empty)
          .get
          .find(_.ruleId.toString == ruleId)
          .map(_.status)
      }
    // 1 minute is before the 5-minute warning, 6 falls between warning and breach, and 11 is past
    // the 10-minute breach.
    assertEquals(Seq(Some(SlaStatus.OnTrack), Some(SlaStatus.AtRisk), Some(SlaStatus.Overdue)), Seq(at(1), at(6), at(11)))

    // the poller raises the at-risk case and the overdue one
    val overdue = createCase(s"overdue-$name", minutesAgo(20))
    // Started 20 minutes ago, it is already past the 10-minute target when first evaluated.
    assertEquals(SlaStatus.Overdue, stateOf(overdue._id, ruleId).status)
    // A state counts as raised once its nextNotificationAt holds a positive time.
    val raised = (_: SlaState).nextNotificationAt.exists(_.getTime > 0)
    // Each tick asks the poller actor to poll; stateOf sends one every 500 ms while it waits.
    val tick   = () => module.slaPollerActor ! SlaPollerActor.SlaPollTick
    // Once the at-risk warning is raised, the late case's next notification is its breach date.
    assertEquals(atRisk.breachDate, stateOf(late._id, ruleId, raised, tick).nextNotificationAt.get)
    // For the overdue case nothing further is due: its next notification is pushed to
    // Long.MaxValue.
    assertEquals(Long.MaxValue, stateOf(overdue._id, ruleId, raised, tick).nextNotificationAt.get.getTime)
    // Each raise is also recorded as an audit on its case.
    assertTrue(auditActions(late._id).contains("slaAtRisk"))
    assertTrue(auditActions(overdue._id).contains("slaOverdue"))

    // acknowledged after 15 minutes: the change of the case closes its SLA as breached
    inOrg { implicit authContext =>
      module.database.tryTransaction { implicit graph =>
        // Sets timeToAcknowledge to 15 minutes, then passes the case to caseSrv.update with an
        // empty list of changes; the wait below expects this to close the SLA.
        module.caseSrv.get(overdue).update(_.timeToAcknowledge, Some(15 * 60000L)).getOrFail("Case").flatMap(module.caseSrv.update(_, Nil))
      }
    }.get
    // Waits for Breached, since an earlier read may still show Overdue.
    val breached = stateOf(overdue._id, ruleId, _.status == SlaStatus.Breached)
    // Acknowledged at 15 minutes against a 10-minute target: Breached, with resolvedAt at start +
    // 900000 ms.
    assertEquals((SlaStatus.Breached, Some(overdue.startDate.getTime + 15 * 60000L)), (breached.status, breached.resolvedAt.map(_.getTime)))
    assertTrue(auditActions(overdue._id).contains("slaBreached"))
  }

  /**
   * A flat {field: value} condition selects cases, an unknown field is refused, and closing the
   * cases ends their step once.
   */
  @Test def aFlatConditionSelectsTheCasesAndTheirClosureEndsTheStep(): Unit = {
    val name = s"flat-${UUID.randomUUID()}"
    // Swaps the _eq condition for the flat form selecting severity 3.
    val rule = ruleInput(name).replace("""{"_eq": {"_field": "severity", "_value": 2}}""", """{"severity": 3}""")
    // An unknown field is refused, and the refusal names it.
    assertTrue(refusal(rule.replace("severity", "nosuchfield")).contains("nosuchfield"))
    val ruleId = createRule(rule)
    try {
      // Three cases: severity 3 started 20 minutes ago (late), severity 3 started 2 minutes ago
      // (before the 5-minute warning), and severity 1 started 20 minutes ago, which the condition
      // doesn't select.
      val Seq(late, onTime, low) = Seq((20, 3), (2, 3), (20, 1)).map { case (ago, severity) => createCase(s"$name-$ago-$severity", minutesAgo(ago), severity) }
      assertEquals(SlaStatus.Overdue, stateOf(late._id, ruleId).status)
      // Both are closed as FalsePositive through the API, which answers 204.
      Seq(late, onTime).foreach(c => assertEquals(204, V1Test.call("PATCH", s"/api/v1/case/${c._id}", """{"status": "FalsePositive"}""").status))
      // The late case closed past its target, so it is Breached; the on-time one closed before its
      // target, so it is Respected.
      assertEquals(SlaStatus.Breached, stateOf(late._id, ruleId, _.status == SlaStatus.Breached).status)
      assertEquals(SlaStatus.Respected, stateOf(onTime._id, ruleId, _.status == SlaStatus.Respected).status)
      (1 to 3).foreach { _ => module.slaPollerActor ! SlaPollerActor.SlaPollTick; Thread.sleep(300) }
      val audits = auditActions(late._id).filter(_.startsWith("sla"))
      // The newest SLA audit must be the breach, and there must be exactly one breach audit
      // despite the ticks.
      assertEquals(("slaBreached", 1), (audits.head, audits.count(_ == "slaBreached")), audits.toString)
      // The severity-1 case holds no state of this rule.
      assertFalse(module.database.roTransaction(implicit graph => module.caseSrv.getByIds(low._id).head.slaStates.exists(_.ruleId.toString == ruleId)))
    } finally V1Test.call("DELETE", s"/api/v1/sla/rule/$ruleId") // a rerun would find this rule again on its cases
  }

  /**
   * An Alert rule applies only to matching alerts, ends on closure, can have its targets replaced
   * and removes its states when deleted.
   */
  @Test def alertRuleAppliesToTheAlertsItsConditionMatches(): Unit = {
    val name   = s"triage-${UUID.randomUUID()}"
    val ruleId = createRule(
      s"""{"name": "$name", "entityType": "Alert", "metricType": "timeToTriage",
         | "targets": [{"durationUnit": "hours", "durationValue": 1, "warningThresholdRatio": 0.8, "conditions": {"_eq": {"_field": "severity", "_value": 3}}}]}""".stripMargin
    )
    // A second rule with _gt, built only to be refused; it is never created.
    val greater = s"""{"name": "$name-2", "entityType": "Alert", "metricType": "timeToQualify",
       | "targets": [{"durationUnit": "hours", "durationValue": 1, "warningThresholdRatio": 0.8, "conditions": {"_gt": {"_field": "severity", "_value": 1}}}]}""".stripMargin
    // Conditions accept only _and, _eq and _match.
    assertTrue(refusal(greater).contains("Only _and, _eq and _match"))
    // Creates alerts of severity 3 and 1 in one transaction. The Try turns a failing .get inside
    // the map into a Failure that tryTransaction returns instead of a thrown exception.
    val Seq(high, low) = inOrg { implicit authContext =>
      module.database.tryTransaction { implicit graph =>
        val org = module.organisationSrv.getOrFail(authContext.organisation).get
        Try(Seq(3, 1).map(severity =>
          module.alertSrv.create(Alert("sla", "test", s"$name-$severity", None, "alert", "", severity, new Date, new Date, 2, 2, follow = false, Nil, "New", None, Nil), org, None, None).get.alert
        ))
      }
    }.get
    // The stored SLA states of the alert, read in a fresh read-only transaction on each call.
    def states(alert: Alert with org.cyvetra.scalligraph.models.Entity) = module.database.roTransaction(implicit graph => module.alertSrv.getByIds(alert._id).head.slaStates)
    // One deadline for both waits; the second wait allows 20 seconds beyond it.
    val deadline = System.currentTimeMillis() + 20000
    while (states(high).isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(200)
    // The severity-3 alert holds only this rule's state, OnTrack, since its one-hour target has
    // just started.
    assertEquals(Set((ruleId, SlaStatus.OnTrack)), states(high).map(s => (s.ruleId.toString, s.status)))
    // The severity-1 alert holds no state of this rule.
    assertEquals(Set.empty, states(low).filter(_.ruleId.toString == ruleId))
    assertEquals(204, V1Test.call("PATCH", s"/api/v1/alert/${high._id}", """{"status": "FalsePositive"}""").status)
    while (!states(high).exists(_.status == SlaStatus.Respected) && System.currentTimeMillis() < deadline + 20000) Thread.sleep(200)
    assertEquals(Set((ruleId, SlaStatus.Respected)), states(high).map(s => (s.ruleId.toString, s.status)), "the closure ends the triage")

    // New targets: 2 days, warned at half, with no conditions.
    val targets = """{"targets": [{"durationUnit": "days", "durationValue": 2, "warningThresholdRatio": 0.5}]}"""
    assertEquals(204, V1Test.call("PATCH", s"/api/v1/sla/rule/$ruleId", targets).status)
    val updated = V1Test.call("GET", s"/api/v1/sla/rule/$ruleId").json \ "targets"
    // The PATCH replaced the targets: one remains, with no conditions field. The unit is
    // lowercased before comparing, so the case in which it is returned doesn't matter.
    assertEquals(Seq(("days", 2, None)), updated.as[Seq[JsObject]].map(t => ((t \ "durationUnit").as[String].toLowerCase, (t \ "durationValue").as[Int], (t \ "conditions").toOption)))
    assertEquals(204, V1Test.call("DELETE", s"/api/v1/sla/rule/$ruleId").status)
    // Checked right after the DELETE, with no wait: the alert has no SLA states left.
    assertEquals(Set.empty, states(high), "deleting the rule removes its states")
  }

  /**
   * A Task rule selects tasks by title, and completing the task ends its state as Respected.
   */
  @Test def taskRuleAppliesToTheTasksItsConditionMatches(): Unit = {
    val title  = s"handle-${UUID.randomUUID()}"
    val ruleId = createRule(
      s"""{"name": "$title", "entityType": "Task", "metricType": "timeToHandle",
         | "targets": [{"durationUnit": "hours", "durationValue": 1, "warningThresholdRatio": 0.8, "conditions": {"_eq": {"_field": "title", "_value": "$title"}}}]}""".stripMargin
    )
    val now    = System.currentTimeMillis()
    // Creates the case over HTTP with two tasks started now: one with the rule's title and one
    // titled other.
    val caseId = (V1Test.newCase(title, s""","tasks": [{"title": "$title", "startDate": $now}, {"title": "other", "startDate": $now}]""") \ "_id").as[String]
    // This rule's statuses on the case's first task with the given title.
    def states(task: String) = module.database.roTransaction { implicit graph =>
      import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
      module.caseSrv.get(EntityIdOrName(caseId)).tasks.has(_.title, task).head.slaStates.filter(_.ruleId.toString == ruleId).map(_.status)
    }
    val deadline = System.currentTimeMillis() + 20000
    while (states(title).isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(200)
    // Only the matching task carries the rule's state.
    assertEquals((Set(SlaStatus.OnTrack), Set.empty), (states(title), states("other")))
    val taskId = module.database.roTransaction { implicit graph =>
      import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
      module.caseSrv.get(EntityIdOrName(caseId)).tasks.has(_.title, title).head._id
    }
    assertEquals(204, V1Test.call("PATCH", s"/api/v1/task/$taskId", """{"status": "Completed"}""").status)
    // Waits until Respected is the only status of the matching task.
    while (states(title) != Set(SlaStatus.Respected) && System.currentTimeMillis() < deadline + 20000) Thread.sleep(200)
    assertEquals(Set(SlaStatus.Respected), states(title), "the completion ends the handling")
  }

  /**
   * The describe endpoint lists the statuses in a fixed order and, for alerts, the metric types
   * and the attributes conditions can use.
   */
  @Test def slaRulesAreDescribed(): Unit = {
    val describe = V1Test.call("GET", "/api/v1/sla/describe")
    assertEquals(200, describe.status, describe.body)
    assertEquals(Seq("OnTrack", "AtRisk", "Overdue", "Breached", "Respected"), (describe.json \ "possibleStatuses").as[Seq[String]])
    val alert = describe.json \ "entities" \ "alert"
    assertTrue((alert \ "metricTypes").as[Seq[String]].contains("timeToQualify"))
    assertTrue((alert \ "attributes").as[Seq[play.api.libs.json.JsObject]].exists(a => (a \ "name").as[String] == "severity"))
  }
}
