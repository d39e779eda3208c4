/*
 * Drives QueryExecutor with JSON queries against five seeded CustomEvent vertices, covering
 * filter, sort, page, count and limit steps, each filter operator, the rejection of malformed
 * queries, version merging, and direct use of filter trees and sorts. The companion object seeds
 * the database once and gives eventSrv a visibility filter that hides the event titled hidden. Its
 * executor starts queries with listCustomEvent, pages them with PageParam and renders each event
 * as its title. run reads a query with the executor's reader, executes it in a read-only
 * transaction and returns the titles and the optional total.
 */
package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.cyvetra.scalligraph.EntityName
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.controllers.{FieldsParser, Renderer}
import org.cyvetra.scalligraph.filter.{Filter, FilterParser}
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.services.{VertexSrv, VisibilityFilter}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.models.CustomEvent
import org.janusgraph.core.JanusGraphFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.scalactic.Accumulation._
import play.api.libs.json._

import java.nio.file.Files
import java.util.Date
import scala.concurrent.ExecutionContext
import scala.reflect.runtime.{universe => ru}
import scala.util.Try

object QueryExecutorTest {
  /**
   * Lazy, so the graph is opened, the schema applied and the events inserted only once. Each tuple
   * holds a title, a date in milliseconds and whether an end date one millisecond later is set;
   * dates run from hidden at 500 to gamma at 4000.
   */
  lazy val db: JanusDatabase = {
    val dir = Files.createTempDirectory("query-test")
    val db = new JanusDatabase(
      JanusGraphFactory
        .build()
        .set("storage.backend", "berkeleyje")
        .set("storage.directory", s"$dir/db")
        .set("index.search.backend", "lucene")
        .set("index.search.directory", s"$dir/index")
        .open()
    )
    db.updateSchema(Seq(TestSchema)).get
    db.tryTransaction { implicit graph =>
      Try(
        Seq(("alpha one", 1000L, true), ("beta two", 2000L, false), ("alpha three", 3000L, false), ("gamma", 4000L, true), ("hidden", 500L, false))
          .foreach { case (title, date, ended) => eventSrv.createEntity(CustomEvent(new Date(date), Option.when(ended)(new Date(date + 1)), title, None)).get }
      )
    }.get
    db
  }

  object TestSchema extends UpdatableSchema {
    val name                           = "query-test"
    override def modelList: Seq[Model] = Seq(CustomEvent.model)
    val operations: Operations         = Operations(this)
  }

  implicit val authContext: AuthContext = AuthContext.fromPreAuthContext(PreAuthContext("tester", "Tester", EntityName("admin"), Set.empty, Set.empty), "r1")

  object eventSrv extends VertexSrv[CustomEvent] with VisibilityFilter {
    /**
     * Keeps every event whose title is not hidden. Queries started by listCustomEvent exclude it,
     * while eventSrv.startTraversal used directly does not, as the sort check further down
     * expects.
     */
    override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter =
      BasicFilter.of[CustomEvent].forFieldWithPredicate(_.title, P.neq("hidden"))
  }

  case class PageParam(from: Long, to: Long, extraData: Set[String])
  /**
   * withGood builds PageParam only when all three field results are good, and otherwise collects
   * every error.
   */
  implicit val pageParser: FieldsParser[PageParam] = FieldsParser[PageParam]("page") {
    case (path, field) =>
      withGood(FieldsParser.long.on("from")(path, field), FieldsParser.long.on("to")(path, field), FieldsParser.string.set.on("extraData")(path, field))(
        PageParam
      )
  }
  implicit val eventRenderer: Renderer[CustomEvent with Entity] = Renderer.toJson[CustomEvent with Entity, JsValue](e => Json.obj("title" -> e.title))

  object executor extends QueryExecutor {
    override val db: Database         = QueryExecutorTest.db
    override val ec: ExecutionContext = ExecutionContext.global
    /**
     * Only these three names can be filtered or sorted on; a filter on any other field, such as
     * nothing, is rejected when the query is read.
     */
    override val publicProperties: PublicProperties = PublicPropertyListBuilder[CustomEvent]
      .property("title", UMapping.string)(_.field.readonly)
      .property("date", UMapping.date)(_.field.readonly)
      .property("endDate", UMapping.date.optional)(_.field.readonly)
      .build
    override val queries: Seq[ParamQuery[_]] = Seq(
      Query.init[CustomEvent](eventSrv),
      Query.page[PageParam, Traversal.V[CustomEvent]] {
        // The total is computed only when extraData contains total. With from 1 and to 3, the page
        // holds the elements at positions 1 and 2.
        case PageParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((events, _) => events)
      },
      Query.output[CustomEvent with Entity]
    )
    override val version: (Int, Int)                                 = 1 -> 1
    override def getQueryContext(graph: Graph): Try[QueryContext[_]] = graph.getQueryContext()
  }

  /**
   * Any result other than a QueryOutput fails the test; titles come from the rendered content and
   * the total from QueryOutput.total.
   */
  def run(query: JsValue): (Seq[String], Option[Long]) =
    db.roTransaction { graph =>
      executor.execute(executor.reader.reads(query).get, graph, authContext).get match {
        case output: QueryOutput =>
          (output.content.as[Seq[JsValue]].map(e => (e \ "title").as[String]), output.total)
        case other => fail(s"unexpected output $other")
      }
    }

  val list: JsObject = Json.obj("_name" -> "listCustomEvent")

  /** `{"op": {"_field": field, "_value": value}}` */
  def on(op: String, field: String, value: JsValue): JsObject = Json.obj(op -> Json.obj("_field" -> field, "_value" -> value))

  /**
   * Wraps a filter body in a list-then-filter query and returns the titles as a set, so their
   * order does not matter.
   */
  def titles(filter: JsObject): Set[String] = run(Json.arr(list, Json.obj("_name" -> "filter") ++ filter))._1.toSet
}

class QueryExecutorTest {
  import QueryExecutorTest._

  @Test def filteredSortedPageWithTotal(): Unit = {
    // Traced: like a and date below 3500 keep alpha one, beta two and alpha three (gamma is too
    // late, hidden is invisible). Date desc orders them alpha three, beta two, alpha one. From 1
    // to 3 drops the first one, and the total still counts all three.
    val query = Json.parse("""[
      {"_name": "listCustomEvent"},
      {"_name": "filter", "_and": [{"_like": {"_field": "title", "_value": "a"}}, {"_lt": {"_field": "date", "_value": 3500}}]},
      {"_name": "sort", "_fields": [{"date": "desc"}]},
      {"_name": "page", "from": 1, "to": 3, "extraData": ["total"]}
    ]""")
    assertEquals((Seq("beta two", "alpha one"), Some(3L)), run(query))
    // without a page step the list is rendered by the output step, whole and without total
    val all = run(Json.arr(list, Json.obj("_name" -> "sort", "_fields" -> Json.arr("+date"))))
    // hidden would sort first with date 500 but never appears, because the list step applies the
    // visibility filter.
    assertEquals((Seq("alpha one", "beta two", "alpha three", "gamma"), None), all)
  }

  @Test def operatorsSelectTheRightEntities(): Unit = {
    val gamma = JsString("gamma")
    assertEquals(Set("gamma"), titles(on("_eq", "title", gamma)))
    // A bare _field and _value pair is read as equality.
    assertEquals(Set("gamma"), titles(Json.obj("_field" -> "title", "_value" -> gamma)))
    assertEquals(Set("alpha one", "beta two", "alpha three"), titles(Json.obj("_not" -> on("_eq", "title", gamma))))
    assertEquals(Set("alpha one", "beta two", "alpha three"), titles(on("_ne", "title", gamma)))
    assertEquals(Set("beta two", "gamma"), titles(Json.obj("_in" -> Json.obj("_field" -> "title", "_values" -> Json.arr("beta two", "gamma", "x")))))
    assertEquals(Set("alpha one", "beta two", "alpha three", "gamma"), titles(Json.obj("_any" -> Json.obj())))
    assertEquals(Set("alpha one", "alpha three"), titles(on("_startsWith", "title", JsString("alpha"))))
    assertEquals(Set("alpha three"), titles(on("_match", "title", JsString("three"))))
    // Only alpha one and gamma were created with an end date.
    assertEquals(Set("alpha one", "gamma"), titles(Json.obj("_has" -> "endDate")))
    // The expected result keeps 2000 and drops gamma, dated 4000.
    assertEquals(Set("beta two", "alpha three"), titles(Json.obj("_between" -> Json.obj("_field" -> "date", "_from" -> 2000, "_to" -> 4000))))
    // _lte 1000 keeps alpha one (hidden at 500 stays invisible) and _endsWith mma keeps gamma.
    assertEquals(Set("alpha one", "gamma"), titles(Json.obj("_or" -> Json.arr(on("_lte", "date", JsNumber(1000)), on("_endsWith", "title", JsString("mma"))))))
  }

  @Test def countAndLimit(): Unit = {
    // beta two, alpha three and gamma are dated 2000 or later, so the count step returns 3 as the
    // plain content.
    val count = executor.reader.reads(Json.arr(list, Json.obj("_name" -> "filter") ++ on("_gte", "date", JsNumber(2000)), Json.obj("_name" -> "count"))).get
    db.roTransaction(graph => assertEquals(JsNumber(3), executor.execute(count, graph, authContext).get.content))
    assertEquals(2, run(Json.arr(list, Json.obj("_name" -> "limit", "count" -> 2)))._1.size)
  }

  @Test def invalidQueriesAreRejected(): Unit = {
    // Each case must fail while being read, before anything runs: an unknown query name, count
    // with no list to count, an unknown field, a _has value that is not a field name, and a filter
    // parameter given as an empty array.
    assertTrue(executor.reader.reads(Json.arr(Json.obj("_name" -> "listNothing"))).isError)
    assertTrue(executor.reader.reads(Json.arr(Json.obj("_name" -> "count"))).isError) // count applies to a list, not to the graph
    assertTrue(executor.reader.reads(Json.arr(list, Json.obj("_name" -> "filter") ++ on("_eq", "nothing", JsNumber(1)))).isError)
    assertTrue(executor.reader.reads(Json.arr(list, Json.obj("_name" -> "filter", "_has" -> 1))).isError, "an operator that can't be read")
    assertTrue(executor.filterQuery.paramReader(ru.typeOf[Traversal.V[CustomEvent]]).reads(JsArray()).isError)
  }

  @Test def mergedExecutorServesTheQueriesOfItsVersion(): Unit = {
    val executors = scala.collection.mutable.Buffer.empty[QueryExecutor]
    val merged    = QueryExecutor.merged(1, executors.toSeq)
    executors += executor += new QueryExecutor {
      override val db: Database                                        = QueryExecutorTest.db
      override val ec: ExecutionContext                                = ExecutionContext.global
      override val publicProperties: PublicProperties                  = PublicProperties.empty
      override val queries: Seq[ParamQuery[_]]                         = Seq(Query.init[Long]("v2only", (_, _) => 1L))
      override val version: (Int, Int)                                 = 2 -> 3
      override def getQueryContext(graph: Graph): Try[QueryContext[_]] = graph.getQueryContext()
    }
    // For version 1, the merged reader must accept listCustomEvent and refuse v2only, which is
    // declared only by the executor whose version is 2 -> 3.
    assertTrue(merged.reader.reads(Json.arr(list)).isSuccess)
    assertTrue(merged.reader.reads(Json.arr(Json.obj("_name" -> "v2only"))).isError)
  }

  @Test def filtersCompiledFromTheFilterTreeAndSorts(): Unit = {
    // The reader refers to itself to parse nested filters; lazy keeps that reference from being
    // read before it is defined.
    implicit lazy val reader: Reads[Either[InputFilter with Product, Filter]] = FilterParser.reads[InputFilter](reader)
    val tpe    = ru.typeOf[Traversal.V[CustomEvent]]
    // Reading yields an Either; toOption keeps the Right side, the Filter tree whose custom part
    // becomes an InputFilter for tpe.
    val tree   = reader.reads(Json.obj("_and" -> Json.arr(on("_eq", "title", JsString("gamma"))))).get.toOption.get
    val filter = tree.custom.toInputFilter(executor.publicProperties, tpe).get
    def titles(t: Traversal.Unk): Seq[String] = t.asInstanceOf[Traversal.V[CustomEvent]].toSeq.map(_.title)
    db.roTransaction { implicit graph =>
      assertEquals(Seq("gamma"), titles(filter(executor.publicProperties)(tpe, eventSrv.startTraversal, authContext)))
      val sorted = InputSort("title" -> Order.desc)(executor.publicProperties, tpe, eventSrv.startTraversal, authContext)
      // Sorting eventSrv.startTraversal directly by title desc puts hidden first, because no
      // visibility filter applies to it.
      assertEquals(Seq("hidden", "gamma"), titles(sorted).take(2))
      // Negating an empty OR removes nothing, so both elements of the two-element traversal are
      // counted.
      assertEquals(2L, OrFilter(Nil).negate(executor.publicProperties, tpe, eventSrv.startTraversal.limit(2), authContext).getCount())
    }
  }
}
