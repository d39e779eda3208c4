package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.{EntityIdOrName, EntityName, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.cyvetra.thehive.dto.v1.{InputComment, InputCreatePage}
import play.api.libs.json.{JsValue, Json}

import java.util.{Base64, Date}

class CaseWorkCtrlTest {
  private lazy val module = TestServer.app.getModule[TheHiveModule]
  private val admin       = Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)), "X-Organisation" -> "admin")
  private val json        = admin + ("Content-Type" -> "application/json")

  private def post(path: String, body: String, headers: Map[String, String] = json) = TestServer.request("POST", s"/api/v1/$path", body, headers)

  @Test def statusesNeedTheirCapabilityThenAreCreatedWithTheirRules(): Unit = {
    assertTrue(post("caseStatus", """{"value": "Refused", "stage": "Closed"}""").status >= 400)
    module.capabilitySrv.registerCapabilities(_ => Set(Capability(TheHiveCapabilitiesDefs.alertStatus), Capability(TheHiveCapabilitiesDefs.caseStatus)))

    val created = post("caseStatus", """{"value": "Contained", "stage": "InProgress", "colour": "#ffa940"}""")
    assertEquals(201, created.status, created.body)
    assertEquals("InProgress", (created.json \ "stage").as[String])
    assertTrue(post("caseStatus", """{"value": "Contained", "stage": "InProgress"}""").status >= 400, "a duplicate status")
    assertEquals(400, post("caseStatus", """{"value": "Impact", "stage": "New", "requiresImpact": true}""").status)
    val patch = TestServer.request("PATCH", "/api/v1/caseStatus/Contained", """{"order": 9}""", json)
    assertTrue(patch.status < 300, patch.body)
    assertEquals(400, TestServer.request("DELETE", "/api/v1/caseStatus/TruePositive", "", admin).status, "a built-in status")

    assertEquals(201, post("alertStatus", """{"value": "Escalated", "stage": "InProgress", "description": "sent up"}""").status)
    module.database.roTransaction { implicit graph =>
      assertEquals(Some((9, "#ffa940")), module.caseStatusSrv.getByName("Contained").headOption().map(s => (s.order, s.colour)))
      assertEquals(Some(Some("sent up")), module.alertStatusSrv.getByName("Escalated").headOption().map(_.description))
    }
  }

  @Test def permissionsAndFeaturesAreListed(): Unit = {
    val permissions = TestServer.request("GET", "/api/v1/permission", "", admin)
    assertEquals(200, permissions.status)
    assertTrue(permissions.json.as[Seq[JsValue]].nonEmpty)
    val features = TestServer.request("GET", "/api/v1/feature")
    assertEquals(200, features.status, features.body)
    assertTrue(features.json.asOpt[Map[String, Boolean]].isDefined)
  }

  @Test def pageIsCreatedInTheKnowledgeBase(): Unit = {
    val input = """{"title": "Phishing playbook", "content": "# steps", "category": "playbooks"}"""
    assertEquals(403, V1Test.call("POST", "/api/v1/page", input).status, "without a licence, only the administration permissions stay")
    val page = V1Test.fromCode(request => graph => V1Test.v1.pageCtrl.createInOrg.call(request, Json.parse(input).as[InputCreatePage])(graph)).get
    assertEquals("playbooks", page.category)
    module.database.roTransaction { implicit graph =>
      assertTrue(module.pageSrv.startTraversal.has(_.title, "Phishing playbook").has(_.relatedEntityType, PageEntityType.KnowledgeBase).exists())
    }
  }

  @Test def commentIsAddedToACaseOfTheOrganisation(): Unit = {
    val inOrg = module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(V1Test.organisation))).get
    val created = AuthContext(inOrg) { implicit authContext =>
      module.database.tryTransaction { implicit graph =>
        module.caseSrv.create(Case("commented", "description", 2, new Date, None, flag = false, 2, 2, CaseStatus.new_.value, None, Nil, None, Nil), None, None, None, None, Map.empty, None, None)
      }
    }.get
    def comment(caseId: String) =
      V1Test.fromCode(request => graph => V1Test.v1.commentCtrl.createInCase.call(request, (EntityIdOrName(caseId), Json.parse("""{"message": "first look"}""").as[InputComment]))(graph))
    val output = comment(created.`case`._id.toString).get
    assertEquals("first look", output.message)
    assertEquals(false, output.external)
    assertTrue(comment("~0").isFailure, "an unknown case")
  }
}
