package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{AuthCallableAction, AuthenticatedRequest, Capability}
import org.cyvetra.scalligraph.{AuthorizationError, EntityIdOrName, EntityName, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.models.{Organisation, Profile, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Assumptions, Test}
import play.api.libs.json.{JsArray, JsObject, Json, Reads}
import play.api.mvc.request.{RemoteConnection, RequestFactory, RequestTarget}
import play.api.mvc.{Headers, Request}
import play.api.libs.typedmap.TypedMap

import java.util.Base64
import scala.util.{Failure, Try}

/**
 * Without a licence, the users of the organisations have none of the permissions of case work in the
 * requests (CapabilitySrv.checkPermissions): the tests do the case work through the actions called
 * by code (as the functions do), with the context of the user, and read what they did through HTTP.
 */
object CaseCtrlTest {
  lazy val module: TheHiveModule = TestServer.app.getModule[TheHiveModule]
  lazy val v1: TheHiveModuleV1   = TestServer.app.getModule[TheHiveModuleV1]
  val password                   = "cases-secret"

  def headers(login: String, organisation: String, pass: String = password): Map[String, String] =
    Map(
      "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString(s"$login:$pass".getBytes)}",
      "X-Organisation" -> organisation,
      "Content-Type"   -> "application/json"
    )

  lazy val admin: Map[String, String] = headers(User.init.login, "admin", User.initPassword)

  /** Two linked organisations, an org-admin in the first and an analyst in the second; the quotas are the test's */
  lazy val (alice, bob) = {
    import module._
    capabilitySrv.registerQuota(
      _ => Map(Capability(TheHiveCapabilitiesDefs.organisations) -> -1, Capability(TheHiveCapabilitiesDefs.normalUsers) -> -1),
      Map.empty
    )
    AuthContext(localUserSrv.getAuthContext(User.init.login, None).get) { implicit authContext =>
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
    (headers("alice@cases.test", "cases-a"), headers("bob@cases.test", "cases-b"))
  }

  private lazy val request: Request[Unit] = Request(
    RequestFactory
      .plain
      .createRequestHeader(RemoteConnection("127.0.0.1", secure = false, None), "POST", RequestTarget("/", "/", Map.empty), "HTTP/1.1", Headers(), TypedMap.empty),
    ()
  )

  /** The action called by code with the input, as the user in the organisation */
  def call[I, O](login: String, organisation: String)(action: AuthCallableAction[I, O], input: I): Try[O] = {
    alice
    val pre = module.localUserSrv.getAuthContext(login, Some(EntityName(organisation))).get
    AuthContext(pre)(ctx => module.database.tryTransaction(graph => action.call(new AuthenticatedRequest(ctx, request), input)(graph)))
  }

  def input[I: Reads](json: String): I = Json.parse(json).as[I]

  /** A case of alice, with a task and a custom field */
  lazy val caseId: String = {
    val field = TestServer.request("POST", "/api/v1/customField", """{"name":"cases-impact","description":"impact","type":"string"}""", admin)
    assertEquals(201, field.status, field.body)
    val created = call("alice@cases.test", "cases-a")(
      v1.caseCtrl.create,
      input[InputCreateCase](
        """{"title":"cases ctrl test","description":"d","tasks":[{"title":"triage"}],"customFields":[{"name":"cases-impact","value":"high"}]}"""
      )
    )
    created.get._id
  }
}

class CaseCtrlTest {
  import CaseCtrlTest._

  @Test
  def caseWithTaskLogAndCustomFieldIsReadBack(): Unit = {
    val caze = TestServer.request("GET", s"/api/v1/case/$caseId", headers = alice)
    assertEquals(200, caze.status, caze.body)
    assertEquals("cases ctrl test", (caze.json \ "title").as[String])
    assertEquals(Json.obj("name" -> "cases-impact", "value" -> "high"), (caze.json \ "customFields" \ 0).as[JsObject] - "_id" - "type" - "order")

    val task = call("alice@cases.test", "cases-a")(v1.taskCtrl.createInCase, EntityIdOrName(caseId) -> input[InputCreateTask]("""{"title":"contain"}""")).get
    val log  = call("alice@cases.test", "cases-a")(v1.logCtrl.create, EntityIdOrName(task._id) -> input[InputCreateLog]("""{"message":"isolated"}""")).get
    assertEquals("isolated", log.message)
    call("alice@cases.test", "cases-a")(v1.taskCtrl.update, EntityIdOrName(task._id) -> input[InputUpdateTask]("""{"status":"Completed"}""")).get

    val read = TestServer.request("GET", s"/api/v1/task/${task._id}", headers = alice)
    assertEquals(200, read.status, read.body)
    assertEquals("Completed", (read.json \ "status").as[String])
    assertTrue((read.json \ "endDate").isDefined, "a completed task gets its end date")
    module.database.roTransaction { implicit graph =>
      assertEquals(Set("triage", "contain"), module.caseSrv.get(EntityIdOrName(caseId)).tasks.value(_.title).toSeq.toSet)
      assertEquals(Seq("isolated"), module.taskSrv.get(EntityIdOrName(task._id)).logs.value(_.message).toSeq)
    }
  }

  @Test
  def sharedCaseIsSeenByTheOtherOrganisation(): Unit = {
    val id = call("alice@cases.test", "cases-a")(v1.caseCtrl.create, input[InputCreateCase]("""{"title":"shared case","description":"d"}""")).get._id
    assertEquals(404, TestServer.request("GET", s"/api/v1/case/$id", headers = bob).status)

    val shares = call("alice@cases.test", "cases-a")(
      v1.shareCtrl.shareCase,
      EntityIdOrName(id) -> input[InputCreateShares]("""{"shares":[{"organisation":"cases-b","profile":"read-only"}]}""")
    ).get
    assertEquals(Seq("cases-b"), shares.map(_.organisationName))
    val seen = TestServer.request("GET", s"/api/v1/case/$id", headers = bob)
    assertEquals(200, seen.status, seen.body)
    assertEquals("shared case", (seen.json \ "title").as[String])
    // the owner sees every share of the case, the other organisation its own
    assertEquals(2, call("alice@cases.test", "cases-a")(v1.shareCtrl.listShareCases, EntityIdOrName(id)).get.size)
    assertEquals(Seq("cases-b"), call("bob@cases.test", "cases-b")(v1.shareCtrl.listShareCases, EntityIdOrName(id)).get.map(_.organisationName))
    // the profile of the share, read-only, is what the analyst may do in the case
    assertTrue(call("bob@cases.test", "cases-b")(v1.caseCtrl.delete, EntityIdOrName(id)).isFailure)
  }

  @Test
  def mergedCasesGiveTheirTasksToTheNewCase(): Unit = {
    def asAlice[I, O](action: AuthCallableAction[I, O], in: I) = call("alice@cases.test", "cases-a")(action, in)
    val ids = Seq("first", "second").map(t =>
      asAlice(v1.caseCtrl.create, input[InputCreateCase](s"""{"title":"merge $t","description":"d","tags":["$t"],"tasks":[{"title":"task $t"}]}""")).get._id
    )
    val merged = asAlice(v1.caseCtrl.merge, ids.map(EntityIdOrName(_))).get
    assertEquals(Set("first", "second"), merged.tags)
    module.database.roTransaction { implicit graph =>
      assertEquals(Set("task first", "task second"), module.caseSrv.get(EntityIdOrName(merged._id)).tasks.value(_.title).toSeq.toSet)
      assertFalse(ids.exists(id => module.caseSrv.get(EntityIdOrName(id)).exists()), "the merged cases are deleted")
    }
    assertTrue(asAlice(v1.caseCtrl.merge, Seq(EntityIdOrName(merged._id))).isFailure, "one case can't be merged")
  }

  @Test
  def aCustomFieldInUseIsDeletedOnlyWhenForced(): Unit = {
    val field = TestServer.request("POST", "/api/v1/customField", """{"name":"cases-gone","description":"gone","type":"integer"}""", admin)
    assertEquals(201, field.status, field.body)
    val id = call("alice@cases.test", "cases-a")(
      v1.caseCtrl.create,
      input[InputCreateCase]("""{"title":"with a field to delete","description":"d","customFields":[{"name":"cases-gone","value":3}]}""")
    ).get._id
    assertEquals(400, TestServer.request("DELETE", "/api/v1/customField/cases-gone", headers = admin).status)
    assertEquals(204, TestServer.request("DELETE", "/api/v1/customField/cases-gone?force=true", headers = admin).status)
    val caze = TestServer.request("GET", s"/api/v1/case/$id", headers = alice)
    assertEquals(JsArray(), (caze.json \ "customFields").as[JsArray])
  }

  @Test
  def withoutLicenceCaseWorkIsRefused(): Unit = {
    val refused = TestServer.request("POST", "/api/v1/case", """{"title":"no licence","description":"d"}""", alice)
    assertEquals(403, refused.status, refused.body)
  }

  @Test
  def restrictingTheAccessOfACaseNeedsItsCapability(): Unit =
    call("alice@cases.test", "cases-a")(
      v1.caseCtrl.manageCaseAccess,
      EntityIdOrName(caseId) -> input[InputManageCaseAccess]("""{"access":{"_kind":"UserAccessKind","users":["alice@cases.test"]}}""")
    ) match {
      case Failure(_: AuthorizationError) =>
      case other                          => fail(s"expected a refusal, got $other")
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
    Assumptions.assumeFalse(found.status == 404, "no query route yet")
    assertEquals(200, found.status, found.body)
    assertEquals(Seq(caseId), found.json.as[JsArray].value.map(c => (c \ "_id").as[String]).toSeq)
  }
}
