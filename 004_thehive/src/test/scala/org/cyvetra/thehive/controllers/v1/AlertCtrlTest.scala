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
  import V1Test._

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
  import V1Test._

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
