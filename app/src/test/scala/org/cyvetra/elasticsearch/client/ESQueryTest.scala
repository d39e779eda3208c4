/*
 * Checks the JSON that ESQuery builds from TinkerPop predicates. Combining queries moves sort,
 * size and from to the top level. A lone query renders only "query". Ranges, escaped wildcards and
 * unsupported predicates are checked too.
 */
package org.cyvetra.elasticsearch.client

import org.apache.tinkerpop.gremlin.process.traversal.{P, TextP}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class ESQueryTest {
  @Test def combinedQueriesKeepTheSortAndRangeOfTheirParts(): Unit = {
    // within becomes a terms query, and negate(true) wraps it in bool must_not; the sort and
    // paging set here must survive the and below.
    val filter = ESQuery.predicateQuery("status", P.within[Any]("New", "Open")).get.negate(true).addSort("@timestamp" -> "desc").withFrom(10).withSize(20)
    val json   = ESQuery.and(ESQuery.termQuery("organisationIds", "~1"), filter).toJson
    assertEquals(
      Json.obj(
        "query" -> Json.obj("bool" -> Json.obj("must" -> Json.arr(
          Json.obj("term" -> Json.obj("organisationIds" -> "~1")),
          Json.obj("bool" -> Json.obj("must_not" -> Json.arr(Json.obj("terms" -> Json.obj("status" -> Json.arr("New", "Open"))))))
        ))),
        "sort" -> Json.arr(Json.obj("@timestamp" -> Json.obj("order" -> "desc"))),
        "size" -> 20,
        "from" -> 10
      ),
      json
    )
    // a count request takes a query alone
    assertEquals(Set("query"), ESQuery.predicateQuery("n", P.between[Any](1, 5)).get.toJson.keys)
    // between(1, 5) becomes a bool must list whose first clause is the lower bound, gte 1.
    assertEquals(Json.obj("range" -> Json.obj("n" -> Json.obj("gte" -> 1))), (ESQuery.predicateQuery("n", P.between[Any](1, 5)).get.toJson \ "query" \ "bool" \ "must" \ 0).get)
    // containing escapes the literal * and surrounds the text with wildcards.
    assertEquals(Json.obj("wildcard" -> Json.obj("title" -> Json.obj("value" -> "*a\\*b*"))), ESQuery.predicateQuery("title", TextP.containing("a*b").asInstanceOf[P[Any]]).get.query)
    // A geo predicate has no translation, so predicateQuery returns a Failure.
    assertTrue(ESQuery.predicateQuery("n", new P[Any](org.janusgraph.core.attribute.Geo.WITHIN, 1)).isFailure)
  }
}
