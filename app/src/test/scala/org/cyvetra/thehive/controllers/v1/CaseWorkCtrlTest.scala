/*
 * Integration tests of case and alert statuses, the permission and feature lists, knowledge-base
 * pages and comments on cases and alerts. Requests go through TestServer with basic-auth admin
 * headers in the admin organisation, or through V1Test for some calls. After the HTTP calls, each
 * test reads the graph in a read-only transaction to check what was stored.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.{EntityIdOrName, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.JsValue

import java.util.Base64

class CaseWorkCtrlTest {
  private lazy val module = TestServer.app.getModule[TheHiveModule]
  /**
   * Headers for requests without a body; json adds the content type for requests that send JSON.
   */
  private val admin       = Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)), "X-Organisation" -> "admin")
  private val json        = admin + ("Content-Type" -> "application/json")

  /**
   * Sends a POST under /api/v1 with the JSON admin headers unless others are given.
   */
  private def post(path: String, body: String, headers: Map[String, String] = json) = TestServer.request("POST", s"/api/v1/$path", body, headers)

  @Test def statusesAreCreatedWithTheirRules(): Unit = {
    val created = post("caseStatus", """{"value": "Contained", "stage": "InProgress", "colour": "#ffa940"}""")
    assertEquals(201, created.status, created.body)
    assertEquals("InProgress", (created.json \ "stage").as[String])
    // A second status with the same value is refused, whatever the exact error code.
    assertTrue(post("caseStatus", """{"value": "Contained", "stage": "InProgress"}""").status >= 400, "a duplicate status")
    // A status that requires an impact is refused at the New stage.
    assertEquals(400, post("caseStatus", """{"value": "Impact", "stage": "New", "requiresImpact": true}""").status)
    val patch = TestServer.request("PATCH", "/api/v1/caseStatus/Contained", """{"order": 9}""", json)
    assertTrue(patch.status < 300, patch.body)
    assertEquals(404, TestServer.request("PATCH", "/api/v1/caseStatus/NoSuchStatus", """{"order": 9}""", json).status, "an unknown status name")
    // Built-in statuses such as TruePositive cannot be deleted.
    assertEquals(400, TestServer.request("DELETE", "/api/v1/caseStatus/TruePositive", "", admin).status, "a built-in status")

    assertEquals(201, post("alertStatus", """{"value": "Escalated", "stage": "InProgress", "description": "sent up"}""").status)
    module.database.roTransaction { implicit graph =>
      // The order comes from the PATCH and the colour from the creation, so both updates must be
      // stored on the same vertex.
      assertEquals(Some((9, "#ffa940")), module.caseStatusSrv.getByName("Contained").headOption().map(s => (s.order, s.colour)))
      // The description is optional, hence the nested Option.
      assertEquals(Some(Some("sent up")), module.alertStatusSrv.getByName("Escalated").headOption().map(_.description))
    }
  }

  @Test def permissionsAndFeaturesAreListed(): Unit = {
    val permissions = TestServer.request("GET", "/api/v1/permission", "", admin)
    assertEquals(200, permissions.status)
    assertTrue(permissions.json.as[Seq[JsValue]].nonEmpty)
    // Sent without any headers: the feature list is served without authentication.
    val features = TestServer.request("GET", "/api/v1/feature")
    assertEquals(200, features.status, features.body)
    // The body must be a JSON object of feature names to booleans.
    assertTrue(features.json.asOpt[Map[String, Boolean]].isDefined)
  }

  @Test def pagesAreCreatedInTheKnowledgeBase(): Unit = {
    val titles = Seq("Phishing playbook", "Ransomware playbook")
    titles.foreach(t => assertEquals(201, V1Test.call("POST", "/api/v1/page", s"""{"title": "$t", "content": "# steps", "category": "playbooks"}""").status))
    // Creating a page for an unknown case is refused with 404, unlike the knowledge-base pages
    // above.
    assertEquals(404, V1Test.call("POST", "/api/v1/case/~0/page", """{"title": "lost", "content": "", "category": "notes"}""").status, "a page of an unknown case")
    module.database.roTransaction { implicit graph =>
      // Pages posted to /api/v1/page are stored with the KnowledgeBase entity type.
      val knowledgeBase = module.pageSrv.startTraversal.has(_.relatedEntityType, PageEntityType.KnowledgeBase).value(_.title).toSeq
      assertTrue(titles.forall(knowledgeBase.contains), knowledgeBase.toString)
    }
  }

  @Test def commentsAreAddedToACaseAndAnAlert(): Unit = {
    val caseId  = (V1Test.newCase("commented") \ "_id").as[String]
    val alertId = AlertCtrlTest.newAlert()
    // Two targets times two messages gives four comments, two on the case and two on the alert.
    for ((kind, id) <- Seq("case" -> caseId, "alert" -> alertId); message <- Seq("first look", "second look")) {
      val created = V1Test.call("POST", s"/api/v1/$kind/$id/comment", s"""{"message": "$message"}""")
      assertEquals(201, created.status, created.body)
      assertEquals(false, (created.json \ "external").as[Boolean])
    }
    assertEquals(404, V1Test.call("POST", "/api/v1/case/~0/comment", """{"message": "lost"}""").status, "an unknown case")
    module.database.roTransaction { implicit graph =>
      // Compared as sets, so the order in which comments are read back does not matter.
      assertEquals(Set("first look", "second look"), module.caseSrv.get(EntityIdOrName(caseId)).comments.value(_.message).toSeq.toSet)
      assertEquals(Set("first look", "second look"), module.alertSrv.get(EntityIdOrName(alertId)).comments.value(_.message).toSeq.toSet)
    }
  }
}
