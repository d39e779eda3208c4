package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{AuthenticatedRequest, Capability}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName, EntityName, NotFoundError, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.String64
import org.cyvetra.thehive.dto.v1.{InputCreateObservable, InputObservableData}
import org.cyvetra.thehive.models.{Organisation, Profile, User}
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, JsValue, Json}
import play.api.libs.typedmap.TypedMap
import play.api.mvc.Headers
import play.api.mvc.request.{RemoteConnection, RequestFactory, RequestTarget}

import java.util.{Base64, UUID}
import scala.util.{Failure, Try}

object AlertCtrlTest {
  lazy val module: TheHiveModule     = TestServer.app.getModule[TheHiveModule]
  lazy val v1: TheHiveModuleV1       = TestServer.app.getModule[TheHiveModuleV1]

  /**
   * An organisation where the administrator is org-admin (cases can't be in the administration
   * organisation). Without a licence every quota is 0: the quotas of the node, the organisation and
   * its user are registered here, in test code only.
   */
  lazy val organisation: String = {
    import module._
    capabilitySrv.registerQuota(
      _ => Seq(TheHiveCapabilitiesDefs.clusterNodes, TheHiveCapabilitiesDefs.organisations, TheHiveCapabilitiesDefs.normalUsers).map(Capability(_) -> -1).toMap,
      Map.empty
    )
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

  /** Runs the action from code, as the functions do: with the permissions of the profile, whatever the licence */
  def fromCode[A](body: AuthenticatedRequest[Unit] => Graph => Try[A]): Try[A] =
    AuthContext(module.localUserSrv.getAuthContext(User.init.login, Some(EntityName(organisation))).get) { authContext =>
      val request = RequestFactory.plain.createRequest(
        RemoteConnection("127.0.0.1", secure = false, None),
        "POST",
        RequestTarget("/", "/", Map.empty),
        "HTTP/1.1",
        Headers(),
        TypedMap.empty,
        ()
      )
      module.database.tryTransaction(body(new AuthenticatedRequest(authContext, request)))
    }

  /** The result of the query of the v1 API (its route is served elsewhere) */
  def query(steps: String): JsValue =
    fromCode { request => graph =>
      Json.parse(steps).validate(v1.queryExecutor.reader).asEither.left.map(e => new IllegalArgumentException(e.toString)).toTry.flatMap(v1.queryExecutor.execute(_, graph, request))
    }.get.content

  def alert(sourceRef: String, observables: String = "[]"): String =
    s"""{"type": "test", "source": "junit", "sourceRef": "$sourceRef", "title": "alert $sourceRef", "description": "d", "observables": $observables}"""

  def newAlert(observables: String = "[]"): String = {
    val created = call("POST", "/api/v1/alert", alert(s"ref-${UUID.randomUUID()}", observables))
    assertEquals(201, created.status, created.body)
    (created.json \ "_id").as[String]
  }

  def newCase(alertId: String): EntityId =
    fromCode(request => graph => v1.alertCtrl.createCase.call(request, (EntityIdOrName(alertId), None))(graph)).map(c => EntityId.read(c._id)).get
}

class AlertCtrlTest {
  import AlertCtrlTest._

  @Test def alertWithObservableBecomesACaseWithTheObservable(): Unit = {
    val alertId = newAlert("""[{"dataType": "ip", "data": "10.1.2.3"}, {"dataType": "ip", "data": "10.1.2.3"}]""")
    assertEquals(1L, (call("GET", s"/api/v1/alert/$alertId").json \ "observableCount").as[Long])
    assertEquals(403, call("POST", s"/api/v1/alert/$alertId/case", "{}").status, "without a licence, alerts are not imported through the API")

    val caseId = newCase(alertId)
    module.database.roTransaction { implicit graph =>
      assertEquals(Seq("10.1.2.3"), module.caseSrv.startTraversal.getByIds(caseId).allObservables.value(_.data).toSeq)
    }
    assertEquals("Imported", (call("GET", s"/api/v1/alert/$alertId").json \ "status").as[String])
    assertTrue(fromCode(request => graph => v1.alertCtrl.createCase.call(request, (EntityIdOrName(alertId), None))(graph)).isFailure)
  }

  @Test def observablesCreatedInACase(): Unit = {
    val caseId = newCase(newAlert())
    def create(dataType: String, data: String*) =
      fromCode { request => graph =>
        val input = InputCreateObservable(dataType = String64(dataType), data = InputObservableData(data.map(org.cyvetra.thehive.dto.MultiLineString4096(_))))
        v1.observableCtrl.createInCase.call(request, (caseId, input, None))(graph)
      }
    assertEquals(Set("a.example", "b.example"), create("domain", "a.example", "b.example").get.flatMap(_.data).toSet)
    val found = query(s"""[{"_name": "listObservable"}, {"_name": "filter", "_eq": {"_field": "relatedId", "_value": "~${caseId.value}"}}]""")
    assertEquals(2, found.as[JsArray].value.size, found.toString)
    assertTrue(create("no-such-type", "x") match { case Failure(_: NotFoundError) => true; case _ => false })
  }

  @Test def alertWithADuplicateSourceRefIsRefused(): Unit = {
    val sourceRef = s"ref-${UUID.randomUUID()}"
    assertEquals(201, call("POST", "/api/v1/alert", alert(sourceRef)).status)
    val duplicate = call("POST", "/api/v1/alert", alert(sourceRef))
    assertEquals(400, duplicate.status, duplicate.body)
    val found = query(s"""[{"_name": "listAlert"}, {"_name": "filter", "_eq": {"_field": "sourceRef", "_value": "$sourceRef"}}, {"_name": "page", "from": 0, "to": 10, "extraData": ["procedureCount"]}]""")
    assertEquals(Seq(0), found.as[JsArray].value.map(a => (a \ "extraData" \ "procedureCount").as[Int]), found.toString)
  }
}
