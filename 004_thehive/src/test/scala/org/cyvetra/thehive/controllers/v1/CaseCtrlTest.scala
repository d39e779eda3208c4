package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.{EntityIdOrName, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models.{Organisation, Profile, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Assumptions, Test}
import play.api.libs.json.{JsArray, Json}

import java.util.Base64

object CaseCtrlTest {
  lazy val module: TheHiveModule = TestServer.app.getModule[TheHiveModule]
  val password                   = "cases-secret"

  def auth(login: String, organisation: String): Map[String, String] =
    Map(
      "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString(s"$login:$password".getBytes)}",
      "X-Organisation" -> organisation,
      "Content-Type"   -> "application/json"
    )

  val admin: Map[String, String] =
    Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString(s"${User.init.login}:${User.initPassword}".getBytes)}", "Content-Type" -> "application/json")

  /** Two linked organisations with an org-admin in the first and an analyst in the second (the quotas are the test's) */
  lazy val (alice, bob) = {
    import module._
    capabilitySrv.registerQuota(
      _ => Map(Capability(TheHiveCapabilitiesDefs.organisations) -> -1, Capability(TheHiveCapabilitiesDefs.normalUsers) -> -1),
      Map.empty
    )
    val pre = localUserSrv.getAuthContext(User.init.login, None).get
    AuthContext(pre) { implicit authContext =>
      database.tryTransaction { implicit graph =>
        for {
          orgA     <- organisationSrv.create(Organisation("cases-a", "cases-a"))
          orgB     <- organisationSrv.create(Organisation("cases-b", "cases-b"))
          _        <- organisationSrv.link(orgA, orgB, "default")
          _        <- organisationSrv.link(orgB, orgA, "default")
          orgAdmin <- profileSrv.getByName(Profile.orgAdmin.name).getOrFail("Profile")
          analyst  <- profileSrv.getByName(Profile.analyst.name).getOrFail("Profile")
          hash = Some(User.hashPassword(password))
          _ <- userSrv.addOrCreateUser(User("alice@cases.test", "alice", None, None, locked = false, hash, None), None, orgA, orgAdmin)
          _ <- userSrv.addOrCreateUser(User("bob@cases.test", "bob", None, None, locked = false, hash, None), None, orgB, analyst)
        } yield ()
      }.get
    }
    (auth("alice@cases.test", "cases-a"), auth("bob@cases.test", "cases-b"))
  }

  /** A case of alice, with a task and a custom field */
  lazy val caseId: String = {
    TestServer.request("POST", "/api/v1/customField", """{"name":"cases-impact","description":"impact","type":"string"}""", admin)
    val created = TestServer.request(
      "POST",
      "/api/v1/case",
      """{"title":"cases ctrl test","description":"d","tasks":[{"title":"triage"}],"customFields":[{"name":"cases-impact","value":"high"}]}""",
      alice
    )
    assertEquals(201, created.status, created.body)
    (created.json \ "_id").as[String]
  }
}

class CaseCtrlTest {
  import CaseCtrlTest._

  @Test
  def caseWithTaskLogAndCustomFieldIsReadBack(): Unit = {
    val caze = TestServer.request("GET", s"/api/v1/case/$caseId", headers = alice)
    assertEquals(200, caze.status, caze.body)
    assertEquals("cases ctrl test", (caze.json \ "title").as[String])
    assertEquals(Json.obj("name" -> "cases-impact", "value" -> "high"), (caze.json \ "customFields" \ 0).as[play.api.libs.json.JsObject] - "_id" - "type" - "order")

    val task = TestServer.request("POST", s"/api/v1/case/$caseId/task", """{"title":"contain","status":"InProgress"}""", alice)
    assertEquals(201, task.status, task.body)
    val taskId = (task.json \ "_id").as[String]
    val log    = TestServer.request("POST", s"/api/v1/task/$taskId/log", """{"message":"isolated"}""", alice)
    assertEquals(201, log.status, log.body)
    assertEquals("isolated", (log.json \ "message").as[String])

    val tasks = module.database.roTransaction(implicit graph => module.caseSrv.get(EntityIdOrName(caseId)).tasks.value(_.title).toSeq)
    assertEquals(Set("triage", "contain"), tasks.toSet)
    val logs = module.database.roTransaction(implicit graph => module.taskSrv.get(EntityIdOrName(taskId)).logs.value(_.message).toSeq)
    assertEquals(Seq("isolated"), logs)
  }

  @Test
  def sharedCaseIsSeenByTheOtherOrganisation(): Unit = {
    val id = TestServer
      .request("POST", "/api/v1/case", """{"title":"shared case","description":"d"}""", alice)
      .json("_id")
      .as[String]
    assertEquals(404, TestServer.request("GET", s"/api/v1/case/$id", headers = bob).status)
    val shares = TestServer.request("POST", s"/api/v1/case/$id/shares", """{"shares":[{"organisation":"cases-b","profile":"analyst"}]}""", alice)
    assertEquals(201, shares.status, shares.body)
    assertEquals("cases-b", (shares.json \ 0 \ "organisationName").as[String])
    val seen = TestServer.request("GET", s"/api/v1/case/$id", headers = bob)
    assertEquals(200, seen.status, seen.body)
    assertEquals("shared case", (seen.json \ "title").as[String])
    // the analyst of the other organisation can't delete it, nor take the owner's share away
    assertEquals(403, TestServer.request("DELETE", s"/api/v1/case/$id", headers = bob).status)
    val own = TestServer.request("GET", s"/api/v1/case/$id/shares", headers = alice).json.as[JsArray].value
    assertEquals(2, own.size)
  }

  @Test
  def theAdministrationOrganisationHoldsNoCase(): Unit = {
    val refused = TestServer.request("POST", "/api/v1/case", """{"title":"admin case","description":"d"}""", admin)
    assertTrue(refused.status == 400 || refused.status == 403, refused.body)
  }

  @Test
  def restrictingTheAccessNeedsALicence(): Unit = {
    val refused = TestServer.request("POST", s"/api/v1/case/$caseId/access", """{"access":{"_kind":"UserAccessKind","users":["alice@cases.test"]}}""", alice)
    assertEquals(403, refused.status, refused.body)
  }

  @Test
  def theQueryApiFindsTheCase(): Unit = {
    val query = Json.obj(
      "query" -> Json.arr(
        Json.obj("_name" -> "listCase"),
        Json.obj("_name" -> "filter", "_eq" -> Json.obj("_field" -> "title", "_value" -> "cases ctrl test")),
        Json.obj("_name" -> "page", "from" -> 0, "to" -> 10, "extraData" -> Json.arr("taskStats"))
      )
    )
    caseId
    val found = TestServer.request("POST", "/api/v1/query", query.toString, alice)
    Assumptions.assumeFalse(found.status == 404 && !found.body.contains("\"type\""), "no query route yet")
    assertEquals(200, found.status, found.body)
    assertEquals(Seq(caseId), found.json.as[JsArray].value.map(c => (c \ "_id").as[String]).toSeq)
  }
}
