/*
 * Tests of the /api/v1/query endpoint and of the entity descriptions it serves, run on the
 * built-in case statuses. The companion object builds each request: query wraps the given steps in
 * {"query": [...]} and posts them with admin headers, and listCaseStatus is the usual first step.
 * Each test then checks the status code, the JSON body or the X-Total header.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, JsValue, Json}

import java.util.Base64

object QueryCtrlTest {
  val admin: Map[String, String] =
    Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}", "Content-Type" -> "application/json", "X-Organisation" -> "admin")

  def query(steps: JsValue*): TestServer.Response = TestServer.request("POST", "/api/v1/query", Json.obj("query" -> steps).toString, admin)

  val listCaseStatus: JsObject = Json.obj("_name" -> "listCaseStatus")
}

/** The query API and the description of its entities, on the initial case statuses */
class QueryCtrlTest {
  import QueryCtrlTest._

  @Test def filtersSortsAndPagesWithTheTotal(): Unit = {
    val response = query(
      listCaseStatus,
      Json.obj(
        "_name" -> "filter",
        "_and" -> Json.arr(
          Json.obj("_like" -> Json.obj("_field" -> "value", "_value" -> "Positive")),
          Json.obj("_in" -> Json.obj("_field" -> "value", "_values" -> Json.arr("TruePositive", "FalsePositive", "New")))
        )
      ),
      Json.obj("_name" -> "sort", "_fields" -> Json.arr(Json.obj("value" -> "desc"))),
      Json.obj("_name" -> "page", "from" -> 0, "to" -> 1, "extraData" -> Json.arr("total"))
    )
    assertEquals(200, response.status, response.body)
    // _like "Positive" and _in keep TruePositive and FalsePositive; New matches _like too but not
    // both. Sorted descending, TruePositive comes first, and the page from 0 to 1 returns only it.
    assertEquals(Seq("TruePositive"), (response.json \\ "value").map(_.as[String]).toSeq)
    // With "total" in extraData, X-Total gives the count before paging: 2.
    assertEquals(Some("2"), response.header("X-Total"))
  }

  @Test def countsLimitsAndReadsById(): Unit = {
    val eq = Json.obj("_name" -> "filter", "_eq" -> Json.obj("_field" -> "value", "_value" -> "New"))
    assertEquals(Json.toJson(1), query(listCaseStatus, eq, Json.obj("_name" -> "count")).json)
    // limit 2 before count caps the count at 2.
    assertEquals(Json.toJson(2), query(listCaseStatus, Json.obj("_name" -> "limit", "count" -> 2), Json.obj("_name" -> "count")).json)
    // getCaseStatus takes the status value "Other" as idOrName.
    val page = query(Json.obj("_name" -> "getCaseStatus", "idOrName" -> "Other"), Json.obj("_name" -> "page", "from" -> 0, "to" -> 10))
    assertEquals(Seq("Other"), (page.json \\ "value").map(_.as[String]).toSeq)
    // No total was asked for in extraData, so there is no X-Total header.
    assertEquals(None, page.header("X-Total"))
  }

  @Test def refusesUnknownStepsAndProperties(): Unit = {
    assertEquals(400, query(Json.obj("_name" -> "listNothing")).status)
    // Filtering on a property the model does not have is a 400, not an empty result.
    val unknownProperty = query(listCaseStatus, Json.obj("_name" -> "filter", "_eq" -> Json.obj("_field" -> "shade", "_value" -> 1)))
    assertEquals(400, unknownProperty.status, unknownProperty.body)
    // Without an Authorization header the query is refused with 401.
    assertEquals(401, TestServer.request("POST", "/api/v1/query", Json.obj("query" -> Json.arr(listCaseStatus)).toString).status)
  }

  @Test def describesTheEntitiesOfTheQueryApi(): Unit = {
    val all = TestServer.request("GET", "/api/v1/describe/_all", headers = admin)
    assertEquals(200, all.status, all.body)
    // The listing of every entity gives listCaseStatus as the first query step for case statuses.
    assertEquals("listCaseStatus", (all.json \ "caseStatus" \ "initialQuery").as[String])
    val caseStatus = TestServer.request("GET", "/api/v1/describe/caseStatus", headers = admin)
    // Maps each attribute name to its type name, so the checks below look up single properties.
    val attributes = (caseStatus.json \ "attributes").as[Seq[JsObject]].map(a => (a \ "name").as[String] -> (a \ "type").as[String]).toMap
    assertEquals(Some("string"), attributes.get("value"))
    assertEquals(Some("integer"), attributes.get("order"))
    assertEquals(Some("date"), attributes.get("_createdAt"))
    // An unknown entity name gets 404.
    assertEquals(404, TestServer.request("GET", "/api/v1/describe/nothing", headers = admin).status)
  }
}
