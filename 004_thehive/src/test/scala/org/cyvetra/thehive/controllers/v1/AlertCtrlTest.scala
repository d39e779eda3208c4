package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.TestServer
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.models.{Organisation, Profile, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, Json}

import java.util.{Base64, UUID}

object AlertCtrlTest {

  /**
   * An organisation where the administrator is org-admin (cases can't be in the administration
   * organisation); the quota of organisations is registered here, in test code only.
   */
  lazy val organisation: String = {
    val module = TestServer.app.getModule[TheHiveModule]
    import module._
    capabilitySrv.registerQuota(_ => Map(Capability(TheHiveCapabilitiesDefs.organisations) -> -1), Map.empty)
    val name = s"alerts-${UUID.randomUUID()}"
    AuthContext(localUserSrv.getAuthContext(User.init.login, None).get) { implicit authContext =>
      database.tryTransaction { implicit graph =>
        for {
          org     <- organisationSrv.create(Organisation(name, name))
          admin   <- userSrv.getByName(User.init.login).getOrFail("User")
          profile <- profileSrv.getByName(Profile.orgAdmin.name).getOrFail("Profile")
          _       <- userSrv.addUserToOrganisation(admin, org, profile, overrideProfile = false)
        } yield ()
      }
    }.get
    name
  }

  def call(method: String, path: String, body: String = ""): TestServer.Response =
    TestServer.request(
      method,
      path,
      body,
      Map(
        "Authorization"  -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}",
        "X-Organisation" -> organisation,
        "Content-Type"   -> "application/json"
      )
    )

  def alert(sourceRef: String, observables: String = "[]"): String =
    s"""{"type": "test", "source": "junit", "sourceRef": "$sourceRef", "title": "alert $sourceRef", "description": "d", "observables": $observables}"""
}

class AlertCtrlTest {
  import AlertCtrlTest._

  @Test def alertWithObservableBecomesACaseWithTheObservable(): Unit = {
    val created = call("POST", "/api/v1/alert", alert(s"ref-${UUID.randomUUID()}", """[{"dataType": "ip", "data": "10.1.2.3"}]"""))
    assertEquals(201, created.status, created.body)
    assertEquals(1L, (created.json \ "observableCount").as[Long])
    val alertId = (created.json \ "_id").as[String]

    val caze = call("POST", s"/api/v1/alert/$alertId/case", "{}")
    assertEquals(201, caze.status, caze.body)
    val caseId = (caze.json \ "_id").as[String]

    val observables = call("POST", "/api/v1/query", s"""{"query": [{"_name": "getCase", "idOrName": "$caseId"}, {"_name": "observables"}]}""")
    val data =
      if (observables.status == 200) observables.json.as[JsArray].value.flatMap(o => (o \ "data").asOpt[String]).toSeq
      else { // without the query steps of the cases, through the graph
        val module = TestServer.app.getModule[TheHiveModule]
        module.database.roTransaction(implicit graph => module.caseSrv.startTraversal.getByIds(org.cyvetra.scalligraph.EntityId.read(caseId)).allObservables.value(_.data).toSeq.flatten)
      }
    assertEquals(Seq("10.1.2.3"), data)
    assertEquals("Imported", (call("GET", s"/api/v1/alert/$alertId").json \ "status").as[String])
    assertEquals(400, call("POST", s"/api/v1/alert/$alertId/case", "{}").status, "an imported alert can't become a second case")
  }

  @Test def observableCreatedInACase(): Unit = {
    val alertId = (call("POST", "/api/v1/alert", alert(s"ref-${UUID.randomUUID()}")).json \ "_id").as[String]
    val caseId  = (call("POST", s"/api/v1/alert/$alertId/case", "{}").json \ "_id").as[String]
    val created = call("POST", s"/api/v1/case/$caseId/observable", """{"dataType": "domain", "data": ["a.example", "b.example"]}""")
    assertEquals(201, created.status, created.body)
    assertEquals(Set("a.example", "b.example"), created.json.as[JsArray].value.map(o => (o \ "data").as[String]).toSet)
    val observableId = (created.json \ 0 \ "_id").as[String]
    assertEquals("domain", (call("GET", s"/api/v1/observable/$observableId").json \ "dataType").as[String])
    assertEquals(404, call("POST", s"/api/v1/case/$caseId/observable", """{"dataType": "nope", "data": "x"}""").status)
  }

  @Test def alertWithADuplicateSourceRefIsRefused(): Unit = {
    val sourceRef = s"ref-${UUID.randomUUID()}"
    assertEquals(201, call("POST", "/api/v1/alert", alert(sourceRef)).status)
    val duplicate = call("POST", "/api/v1/alert", alert(sourceRef))
    assertEquals(400, duplicate.status, duplicate.body)
    assertEquals(1, call("POST", "/api/v1/query", s"""{"query": [{"_name": "listAlert"}, {"_name": "filter", "_eq": {"_field": "sourceRef", "_value": "$sourceRef"}}]}""").json.as[JsArray].value.size)
  }
}
