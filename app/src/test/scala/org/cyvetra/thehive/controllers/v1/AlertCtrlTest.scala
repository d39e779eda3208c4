/*
 * Drives alerts through the v1 HTTP API: creation with observables, conversion to a case,
 * observables created in a case, and refusal of a repeated sourceRef. The companion object builds
 * alert JSON and wraps creation and conversion in status asserts, returning ids for the next step.
 * The tests check results over HTTP, through the query API and, for observables, directly in a
 * read-only graph transaction of the module.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.JsArray

import java.util.UUID

object AlertCtrlTest {
  import V1Test._

  /**
   * sourceRef also forms the title, and observables is spliced in raw, so it must already be a
   * JSON array.
   */
  def alert(sourceRef: String, observables: String = "[]"): String =
    s"""{"type": "test", "source": "junit", "sourceRef": "$sourceRef", "title": "alert $sourceRef", "description": "d", "observables": $observables}"""

  def newAlert(observables: String = "[]"): String = {
    // A random sourceRef keeps each alert distinct, since a repeated sourceRef is refused, as the
    // last test shows.
    val created = call("POST", "/api/v1/alert", alert(s"ref-${UUID.randomUUID()}", observables))
    assertEquals(201, created.status, created.body)
    (created.json \ "_id").as[String]
  }

  /** The case made from the alert, over HTTP */
  def newCase(alertId: String): EntityId = {
    val created = call("POST", s"/api/v1/alert/$alertId/case", "{}")
    assertEquals(201, created.status, created.body)
    // The id is parsed as an EntityId so it can feed graph traversals directly.
    EntityId.read((created.json \ "_id").as[String])
  }
}

class AlertCtrlTest {
  import AlertCtrlTest._
  import V1Test.{call, module, query}

  @Test def alertWithObservableBecomesACaseWithTheObservable(): Unit = {
    // The same ip given twice is counted once, both in the alert read and in the query API.
    val alertId = newAlert("""[{"dataType": "ip", "data": "10.1.2.3"}, {"dataType": "ip", "data": "10.1.2.3"}]""")
    assertEquals(1L, (call("GET", s"/api/v1/alert/$alertId").json \ "observableCount").as[Long])
    assertEquals(1L, (query(s"""[{"_name": "getAlert", "idOrName": "$alertId"}]""") \ 0 \ "observableCount").as[Long], "in the query API")
    val caseId = newCase(alertId)
    module.database.roTransaction { implicit graph =>
      // Reads the case's observables straight from the graph to confirm the single observable was
      // carried over.
      assertEquals(Seq("10.1.2.3"), module.caseSrv.startTraversal.getByIds(caseId).allObservables.value(_.data).toSeq)
    }
    assertEquals("Imported", (call("GET", s"/api/v1/alert/$alertId").json \ "status").as[String])
    // After import the alert's status is Imported, and a second conversion gets 400.
    assertEquals(400, call("POST", s"/api/v1/alert/$alertId/case", "{}").status, "an alert is imported once")
  }

  @Test def observablesCreatedInACase(): Unit = {
    val caseId = newCase(newAlert())
    def create(dataType: String, data: String) = call("POST", s"/api/v1/case/~${caseId.value}/observable", s"""{"dataType": "$dataType", "data": $data}""")
    // data is spliced raw, so a JSON array yields one observable per element, returned as an
    // array.
    val created = create("domain", """["a.example", "b.example"]""")
    assertEquals(201, created.status, created.body)
    assertEquals(Set("a.example", "b.example"), created.json.as[Seq[play.api.libs.json.JsObject]].map(o => (o \ "data").as[String]).toSet)
    val found = query(s"""[{"_name": "listObservable"}, {"_name": "filter", "_eq": {"_field": "relatedId", "_value": "~${caseId.value}"}}]""")
    assertEquals(2, found.as[JsArray].value.size, found.toString)
    // An unknown data type gives 404 rather than a validation error.
    assertEquals(404, create("no-such-type", "\"x\"").status)
  }

  @Test def alertWithADuplicateSourceRefIsRefused(): Unit = {
    val sourceRef = s"ref-${UUID.randomUUID()}"
    assertEquals(201, call("POST", "/api/v1/alert", alert(sourceRef)).status)
    val duplicate = call("POST", "/api/v1/alert", alert(sourceRef))
    assertEquals(400, duplicate.status, duplicate.body)
    // The page step asks for procordinal extra data, procedureCount. Only one alert with this
    // sourceRef exists, and it has no procedures.
    val found = query(s"""[{"_name": "listAlert"}, {"_name": "filter", "_eq": {"_field": "sourceRef", "_value": "$sourceRef"}}, {"_name": "page", "from": 0, "to": 10, "extraData": ["procedureCount"]}]""")
    assertEquals(Seq(0), found.as[JsArray].value.map(a => (a \ "extraData" \ "procedureCount").as[Int]), found.toString)
  }
}
