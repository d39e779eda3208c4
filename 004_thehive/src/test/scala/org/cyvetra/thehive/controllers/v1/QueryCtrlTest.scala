package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.{Entity, UMapping}
import org.cyvetra.scalligraph.query._
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{EntityIdOrNameQueryParam, TestServer}
import org.cyvetra.thehive.TheHiveModule
import org.cyvetra.thehive.controllers.ModelDescription
import org.cyvetra.thehive.dto.v1.EntityDescription
import org.cyvetra.thehive.models.Profile
import org.cyvetra.thehive.services.ProfileSrv
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, JsValue, Json}

import java.util.Base64

/** A queryable controller of the profiles, for the query API only while the profile controller is not there */
class TestProfileCtrl(profileSrv: ProfileSrv) extends QueryableCtrl {
  implicit val renderer: Renderer.Aux[Profile with Entity, JsObject] =
    Renderer.toJson[Profile with Entity, JsObject](p => Json.obj("name" -> p.name, "type" -> p.`type`.toString))

  override val entityName: String = "testProfile"
  override val publicProperties: PublicProperties =
    PublicPropertyListBuilder[Profile].property("name", UMapping.string)(_.field.readonly).build
  override val initialQuery: Query = Query.init[Traversal.V[Profile]]("listTestProfile", (graph, _) => profileSrv.startTraversal(graph))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Profile]] {
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((t: Traversal.V[Profile], _) => t)
    }
  override val outputQuery: Query = Query.output[Profile with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Profile]]("getTestProfile", (p, graph, _) => profileSrv.get(p.idOrName)(graph))
}

object QueryCtrlTest {
  val admin: Map[String, String] =
    Map("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString("admin@security.local:secret".getBytes)}", "Content-Type" -> "application/json")

  lazy val testCtrl: TestProfileCtrl = {
    val module   = TestServer.app.getModule[TheHiveModule]
    val v1Module = TestServer.app.getModule[TheHiveModuleV1]
    val ctrl     = new TestProfileCtrl(module.profileSrv)
    TestServer.app.queryExecutors +=
      new TheHiveQueryExecutor(module.database, module.actionExecutionContext, Seq(ctrl), v1Module.properties, module.featureManager)
    ctrl
  }

  def query(steps: JsValue*): TestServer.Response = {
    testCtrl
    TestServer.request("POST", "/api/v1/query", Json.obj("query" -> steps).toString, admin)
  }
}

class QueryCtrlTest {
  import QueryCtrlTest._

  @Test def filtersSortsAndPagesWithTheTotal(): Unit = {
    val response = query(
      Json.obj("_name" -> "listTestProfile"),
      Json.obj(
        "_name" -> "filter",
        "_and" -> Json.arr(
          Json.obj("_like" -> Json.obj("_field" -> "name", "_value" -> "admin")),
          Json.obj("_in" -> Json.obj("_field" -> "name", "_values" -> Json.arr("admin", "org-admin", "analyst")))
        )
      ),
      Json.obj("_name" -> "sort", "_fields" -> Json.arr(Json.obj("name" -> "desc"))),
      Json.obj("_name" -> "page", "from" -> 0, "to" -> 1, "extraData" -> Json.arr("total"))
    )
    assertEquals(200, response.status, response.body)
    assertEquals(Seq("org-admin"), (response.json \\ "name").map(_.as[String]).toSeq)
    assertEquals(Some("2"), response.header("X-Total"))
  }

  @Test def countsLimitsAndReadsById(): Unit = {
    val eq = Json.obj("_name" -> "filter", "_eq" -> Json.obj("_field" -> "name", "_value" -> "analyst"))
    assertEquals(Json.toJson(1), query(Json.obj("_name" -> "listTestProfile"), eq, Json.obj("_name" -> "count")).json)
    assertEquals(Json.toJson(2), query(Json.obj("_name" -> "listTestProfile"), Json.obj("_name" -> "limit", "count" -> 2), Json.obj("_name" -> "count")).json)
    val page = query(Json.obj("_name" -> "getTestProfile", "idOrName" -> "read-only"), Json.obj("_name" -> "page", "from" -> 0, "to" -> 10))
    assertEquals(Seq("read-only"), (page.json \\ "name").map(_.as[String]).toSeq)
    assertEquals(None, page.header("X-Total"))
  }

  @Test def refusesUnknownStepsAndProperties(): Unit = {
    assertEquals(400, query(Json.obj("_name" -> "listNothing")).status)
    val unknownProperty = query(Json.obj("_name" -> "listTestProfile"), Json.obj("_name" -> "filter", "_eq" -> Json.obj("_field" -> "colour", "_value" -> 1)))
    assertEquals(400, unknownProperty.status, unknownProperty.body)
    assertEquals(401, TestServer.request("POST", "/api/v1/query", Json.obj("query" -> Json.arr(Json.obj("_name" -> "listTestProfile"))).toString).status)
  }

  @Test def describesTheEntitiesOfTheModelDescriptions(): Unit = {
    val v1Module = TestServer.app.getModule[TheHiveModuleV1]
    v1Module.entityDescriptions += (1 -> new ModelDescription {
      override def entityDescriptions: Seq[EntityDescription] =
        Seq(EntityDescription("testProfile", "", "listTestProfile", (testCtrl.publicProperties ++ v1Module.properties.metaProperties).list.flatMap(propertyDescription("testProfile", _))))
    })
    TestServer.app.syncCacheApi.remove("describe.v1")
    val all = TestServer.request("GET", "/api/v1/describe/_all", headers = admin)
    assertEquals(200, all.status, all.body)
    val attributes = (all.json \ "testProfile" \ "attributes").as[Seq[JsObject]].map(a => (a \ "name").as[String] -> (a \ "type").as[String]).toMap
    assertEquals(Some("string"), attributes.get("name"))
    assertEquals(Some("date"), attributes.get("_createdAt"))
    assertEquals("listTestProfile", (TestServer.request("GET", "/api/v1/describe/testProfile", headers = admin).json \ "initialQuery").as[String])
    assertEquals(404, TestServer.request("GET", "/api/v1/describe/nothing", headers = admin).status)
  }
}
