/*
 * Tests case work over the v1 HTTP API by users of two organisations linked in both directions. It
 * covers reads with tasks, logs and custom fields, sharing, merge, access restriction, the query
 * API, tags, templates and pages, statuses, and similar cases. The companion object lazily creates
 * the organisations and users once, in one transaction, and returns each user's headers. The
 * helpers send requests as alice by default and assert a 201 on creation. A lazy shared case is
 * created on first use, so tests that touch caseId need no fixed order. Several tests also read
 * the graph in a read-only transaction to check what the API stored.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.{EntityIdOrName, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models.{Organisation, Profile, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, JsObject, JsValue, Json}

import java.util.Base64

/** Case work over HTTP by the users of two linked organisations */
object CaseCtrlTest {
  /**
   * The lazy val looks the module up only when a test first needs it.
   */
  lazy val module: TheHiveModule = TestServer.app.getModule[TheHiveModule]
  val password                   = "cases-secret"

  def headers(login: String, organisation: String, pass: String = password): Map[String, String] =
    Map(
      "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString(s"$login:$pass".getBytes)}",
      "X-Organisation" -> organisation,
      "Content-Type"   -> "application/json"
    )

  /**
   * The initial user with its initial password, acting in the admin organisation; it creates the
   * custom fields and statuses that need it.
   */
  lazy val admin: Map[String, String] = headers(User.init.login, "admin", User.initPassword)

  /** Two linked organisations, an org-admin in the first and an analyst in the second; the quotas beyond the trial's are the test's */
  lazy val (alice, bob) = {
    import module._
    // Registers quotas for organisations and normal users before the two organisations and users
    // below are created.
    capabilitySrv.registerQuota(
      _ => Map(Capability(TheHiveCapabilitiesDefs.organisations) -> -1, Capability(TheHiveCapabilitiesDefs.normalUsers) -> -1),
      Map.empty
    )
    // Runs as the initial user. The for-comprehension stops at the first failing step, and .get
    // throws that failure, so the first test that touches alice or bob fails.
    AuthContext(localUserSrv.getAuthContext(User.init.login, None).get) { implicit authContext =>
      database.tryTransaction { implicit graph =>
        for {
          orgA     <- organisationSrv.create(Organisation("cases-a", "cases-a"))
          orgB     <- organisationSrv.create(Organisation("cases-b", "cases-b"))
          // Links both ways, so either organisation can share with the other.
          _        <- organisationSrv.link(orgA, orgB, "default")
          _        <- organisationSrv.link(orgB, orgA, "default")
          orgAdmin <- profileSrv.getByName(Profile.orgAdmin.name).getOrFail("Profile")
          analyst  <- profileSrv.getByName(Profile.analyst.name).getOrFail("Profile")
          // One hash binding in the for gives alice and bob the same password.
          hash = Some(User.hashPassword(password))
          _ <- userSrv.addOrCreateUser(User("alice@cases.test", "alice", None, None, locked = false, hash, None), None, orgA, orgAdmin)
          _ <- userSrv.addOrCreateUser(User("bob@cases.test", "bob", None, None, locked = false, hash, None), None, orgB, analyst)
        } yield ()
      }.get
    }
    (headers("alice@cases.test", "cases-a"), headers("bob@cases.test", "cases-b"))
  }

  /**
   * as is by-name, so the default alice, and the setup behind it, is forced only when a call
   * relies on it.
   */
  def http(method: String, path: String, body: String = "", as: => Map[String, String] = alice): TestServer.Response =
    TestServer.request(method, s"/api/v1/$path", body, as)

  /** Creates over HTTP, checks the 201 and gives the JSON */
  def create(path: String, body: String): JsValue = {
    val created = http("POST", path, body)
    assertEquals(201, created.status, created.body)
    created.json
  }

  /** A case of alice, with a task and a custom field */
  lazy val caseId: String = {
    // The custom field must exist before the case that sets it is created, so admin creates it
    // first.
    val field = http("POST", "customField", """{"name":"cases-impact","description":"impact","type":"string"}""", admin)
    assertEquals(201, field.status, field.body)
    val created = create("case", """{"title":"cases ctrl test","description":"d","tasks":[{"title":"triage"}],"customFields":[{"name":"cases-impact","value":"high"}]}""")
    (created \ "_id").as[String]
  }
}

class CaseCtrlTest {
  import CaseCtrlTest._

  @Test
  def caseWithTaskLogAndCustomFieldIsReadBack(): Unit = {
    val caze = http("GET", s"case/$caseId")
    assertEquals(200, caze.status, caze.body)
    assertEquals("cases ctrl test", (caze.json \ "title").as[String])
    // Drops _id, type and order so that only the name and value are compared.
    assertEquals(Json.obj("name" -> "cases-impact", "value" -> "high"), (caze.json \ "customFields" \ 0).as[JsObject] - "_id" - "type" - "order")

    val taskId = (create(s"case/$caseId/task", """{"title":"contain"}""") \ "_id").as[String]
    assertEquals("isolated", (create(s"task/$taskId/log", """{"message":"isolated"}""") \ "message").as[String])
    assertTrue(http("PATCH", s"task/$taskId", """{"status":"Completed"}""").status < 300)
    // An unknown status name gives a status of 400 or above and leaves the case unchanged, as the
    // graph check below confirms.
    assertTrue(http("PATCH", s"case/$caseId", """{"status":"NoSuchStatus"}""").status >= 400, "an unknown status name")

    val read = http("GET", s"task/$taskId")
    assertEquals(200, read.status, read.body)
    assertEquals("Completed", (read.json \ "status").as[String])
    // Completing a task sets its end date.
    assertTrue((read.json \ "endDate").isDefined, "a completed task gets its end date")
    module.database.roTransaction { implicit graph =>
      assertEquals(Set("triage", "contain"), module.caseSrv.get(EntityIdOrName(caseId)).tasks.value(_.title).toSeq.toSet)
      assertEquals(Seq("isolated"), module.taskSrv.get(EntityIdOrName(taskId)).logs.value(_.message).toSeq)
      // The case keeps New despite the refused status patch.
      assertEquals(Seq("New"), module.caseSrv.get(EntityIdOrName(caseId)).value(_.status).toSeq)
    }
  }

  @Test
  def sharedCaseIsSeenByTheOtherOrganisation(): Unit = {
    val id = (create("case", """{"title":"shared case","description":"d"}""") \ "_id").as[String]
    // Before the share, bob's organisation cannot see the case and gets 404.
    assertEquals(404, http("GET", s"case/$id", as = bob).status)

    val shares = create(s"case/$id/shares", """{"shares":[{"organisation":"cases-b","profile":"read-only"}]}""")
    // The \\ lookup collects every organisationName in the response.
    assertEquals(Seq("cases-b"), (shares \\ "organisationName").map(_.as[String]).toSeq)
    val seen = http("GET", s"case/$id", as = bob)
    assertEquals(200, seen.status, seen.body)
    assertEquals("shared case", (seen.json \ "title").as[String])
    // the owner sees every share of the case, the other organisation its own
    assertEquals(2, http("GET", s"case/$id/shares").json.as[JsArray].value.size)
    assertEquals(Seq("cases-b"), (http("GET", s"case/$id/shares", as = bob).json \\ "organisationName").map(_.as[String]).toSeq)
    // the profile of the share, read-only, is what the analyst may do in the case
    assertEquals(403, http("DELETE", s"case/$id", as = bob).status)
  }

  @Test
  def mergedCasesGiveTheirTasksToTheNewCase(): Unit = {
    val ids = Seq("first", "second").map(t =>
      (create("case", s"""{"title":"merge $t","description":"d","tags":["$t"],"tasks":[{"title":"task $t"}]}""") \ "_id").as[String]
    )
    // The ids go comma-separated in the path, and the response is the new case with the tags of
    // both.
    val merged = http("POST", s"case/_merge/${ids.mkString(",")}")
    assertTrue(merged.status < 300, merged.body)
    assertEquals(Set("first", "second"), (merged.json \ "tags").as[Set[String]])
    val mergedId = (merged.json \ "_id").as[String]
    module.database.roTransaction { implicit graph =>
      assertEquals(Set("task first", "task second"), module.caseSrv.get(EntityIdOrName(mergedId)).tasks.value(_.title).toSeq.toSet)
      // Merging deletes the source cases from the graph.
      assertFalse(ids.exists(id => module.caseSrv.get(EntityIdOrName(id)).exists()), "the merged cases are deleted")
    }
    // A merge of a single case is refused.
    assertTrue(http("POST", s"case/_merge/$mergedId").status >= 400, "one case can't be merged")
  }

  @Test
  def aCustomFieldInUseIsDeletedOnlyWhenForced(): Unit = {
    val field = http("POST", "customField", """{"name":"cases-gone","description":"gone","type":"integer"}""", admin)
    assertEquals(201, field.status, field.body)
    val id = (create("case", """{"title":"with a field to delete","description":"d","customFields":[{"name":"cases-gone","value":3}]}""") \ "_id").as[String]
    // A field in use is refused with 400 unless force is set. Forcing deletes it and clears it
    // from the case.
    assertEquals(400, http("DELETE", "customField/cases-gone", as = admin).status)
    assertEquals(204, http("DELETE", "customField/cases-gone?force=true", as = admin).status)
    // After the forced deletion the case has an empty customFields array.
    assertEquals(JsArray(), (http("GET", s"case/$id").json \ "customFields").as[JsArray])
  }

  @Test
  def accessOfACaseIsRestrictedToItsUsers(): Unit = {
    // The access kind lists users by login, spliced raw as JSON strings. An unknown login is
    // refused.
    def restrict(users: String) = http("POST", s"case/$caseId/access", s"""{"access":{"_kind":"UserAccessKind","users":[$users]}}""").status
    assertTrue(restrict("\"alice@cases.test\"") < 300)
    assertTrue(restrict("\"nobody@cases.test\"") >= 400, "an unknown user")
    assertEquals(200, http("GET", s"case/$caseId").status, "the user of the access reads the case")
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
    // Forces the lazy case so it exists before the query. The title filter must then find exactly
    // that case.
    caseId
    val found = http("POST", "query", query.toString)
    assertEquals(200, found.status, found.body)
    assertEquals(Seq(caseId), found.json.as[JsArray].value.map(c => (c \ "_id").as[String]).toSeq)
  }

  @Test
  def newTagsOfACaseAreFreeTagsOfItsOrganisation(): Unit = {
    val tagged = create("case", """{"title":"tagged","description":"d","tags":["cases-tag-one","cases-tag-two"]}""")
    assertEquals(204, http("PATCH", s"case/${(tagged \ "_id").as[String]}", """{"tags":["cases-tag-one","cases-tag-patched"]}""").status)
    // This is a def, not a val, so each use runs the query again and sees the current tags. It
    // maps predicate to id.
    def freeTags = http("POST", "query", """{"query":[{"_name":"listTag"}]}""").json.as[Seq[JsObject]].map(t => (t \ "predicate").as[String] -> (t \ "_id").as[String]).toMap
    // A tag dropped from the case by the patch stays a free tag of the organisation.
    assertEquals(Set("cases-tag-one", "cases-tag-two", "cases-tag-patched"), freeTags.keySet)
    assertEquals(204, http("PATCH", s"tag/${freeTags("cases-tag-one")}", """{"predicate":"cases-tag-renamed"}""").status)
    assertEquals(204, http("DELETE", s"tag/${freeTags("cases-tag-two")}").status)
    // The map is rebuilt, so it shows the rename and the deletion.
    assertEquals(Set("cases-tag-renamed", "cases-tag-patched"), freeTags.keySet)
  }

  @Test
  def aCaseTemplateGivesItsSeverityAndItsPagesToItsCases(): Unit = {
    val page = create("pageTemplate", """{"title":"lessons","content":"what we learned","category":"post-mortem"}""")
    create("caseTemplate", s"""{"name":"cases-high","severity":3,"pageTemplateIds":["${(page \ "_id").as[String]}"]}""")
    val fromTemplate = create("case", """{"title":"from a template","description":"d","caseTemplate":"cases-high"}""")
    // The case takes severity 3 from the template, and the template's page becomes a page of the
    // case.
    assertEquals(3, (fromTemplate \ "severity").as[Int])
    val pages = http("POST", "query", s"""{"query":[{"_name":"getCase","idOrName":"${(fromTemplate \ "_id").as[String]}"},{"_name":"pages"}]}""")
    assertEquals(Seq("lessons"), pages.json.as[Seq[JsObject]].map(p => (p \ "title").as[String]))
    create("page", """{"title":"cases-a playbook","content":"steps","category":"playbooks"}""")
    def listed(as: Map[String, String]) = (http("POST", "query", """{"query":[{"_name":"listPage"}]}""", as).json \\ "title").map(_.as[String])
    assertTrue(listed(alice).contains("cases-a playbook"))
    // A page made by alice's organisation is not listed for bob's.
    assertFalse(listed(bob).contains("cases-a playbook"), "a page of another organisation")
  }

  @Test
  def aCaseStatusInUseIsNotDeleted(): Unit = {
    assertEquals(201, http("POST", "caseStatus", """{"value":"cases-contained","stage":"InProgress"}""", admin).status)
    assertEquals(204, http("PATCH", s"case/$caseId", """{"status":"cases-contained"}""").status)
    // A status in use cannot be deleted and gets 400. Once the case returns to New it can be
    // deleted, and a second deletion gives 404.
    assertEquals(400, http("DELETE", "caseStatus/cases-contained", as = admin).status)
    assertEquals(204, http("PATCH", s"case/$caseId", """{"status":"New"}""").status)
    assertEquals(204, http("DELETE", "caseStatus/cases-contained", as = admin).status)
    // A second delete of the same status gives 404.
    assertEquals(404, http("DELETE", "caseStatus/cases-contained", as = admin).status, "a deleted status is gone")
  }

  @Test
  def casesSharingAnObservableAreEachOthersSimilarCase(): Unit = {
    val data = s"similar-${java.util.UUID.randomUUID()}.example"
    // Two cases get the same random domain and the third none. The destructuring fixes which id is
    // which.
    val Seq(first, second, other) = Seq(Some(data), Some(data), None).map { observable =>
      val id = (create("case", """{"title":"similar","description":"d"}""") \ "_id").as[String]
      observable.foreach(d => create(s"case/$id/observable", s"""{"dataType":"domain","data":"$d"}"""))
      id
    }
    def ids(json: JsValue) = json.as[Seq[JsObject]].map(c => (c \ "_id").as[String])
    def similar(id: String) = ids(http("POST", "query", s"""{"query":[{"_name":"getCase","idOrName":"$id"},{"_name":"similarCases"}]}""").json)
    // Each of the first two lists only the other as similar, and the case without an observable
    // lists none.
    assertEquals(Seq(Seq(second), Seq(first), Nil), Seq(first, second, other).map(similar))
    // The links of the second case list the first, the case that shares its observable.
    assertEquals(Seq(first), ids(http("GET", s"case/$second/links").json))
  }
}
