/*
 * Checks that InputList.reads, built from a map of field names to predicates, parses filter trees
 * and rejects undeclared fields, enum values outside the Kind enum, and sorts on undeclared
 * fields.
 */
package org.cyvetra.scalligraph.controllers

import enumeratum.{Enum, EnumEntry}
import org.cyvetra.scalligraph.controllers.endpoint._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsString, Json}

import scala.reflect.ClassTag

/**
 * Kind has exactly the two entries Case and Alert, and they bound the values the "entity" field
 * accepts.
 */
sealed trait Kind extends EnumEntry
object Kind extends Enum[Kind] {
  case object Case  extends Kind
  case object Alert extends Kind
  override def values: IndexedSeq[Kind] = findValues
}

class EndpointBuilderTest {
  /**
   * Only "name" and "entity" are declared, so any other field in a filter or sort fails
   * validation.
   */
  private val reads = InputList.reads(
    Map("name" -> MandatoryStringPredicate, "entity" -> new OpenApiEnum(Kind, implicitly, implicitly[ClassTag[Kind]]).MandatoryEnumPredicate)
  )

  @Test def filtersOnlyUseDeclaredFieldsAndValues(): Unit = {
    val filter = Json.obj(
      "operatorOrField" -> "and",
      "filters" -> Json.arr(
        Json.obj("operatorOrField" -> "entity", "predicate" -> Json.obj("operator" -> "in", "values" -> Json.arr("Case", "alert"))),
        Json.obj("operatorOrField" -> "name", "predicate" -> Json.obj("operator" -> "ne", "value" -> "x"))
      )
    )
    val expected = ListFilter.And(
      Seq(ListFilter.Field("entity", ListPredicate("in", Seq(JsString("Case"), JsString("alert")))), ListFilter.Field("name", ListPredicate("ne", Seq(JsString("x")))))
    )
    // "to" and withTotal are read; the sort stays empty and the other absent fields stay None.
    assertEquals(InputList(Some(expected), Nil, None, Some(10), withTotal = true), Json.obj("filter" -> filter, "to" -> 10, "withTotal" -> true).as(reads))
    def field(name: String, value: String) = Json.obj("filter" -> Json.obj("operatorOrField" -> name, "predicate" -> Json.obj("operator" -> "eq", "value" -> value)))
    assertTrue(field("owner", "x").validate(reads).isError)
    // "Task" is not a Kind, so the entity predicate fails.
    assertTrue(field("entity", "Task").validate(reads).isError)
    assertTrue(Json.obj("sort" -> Json.arr(Json.obj("field" -> "owner", "order" -> "asc"))).validate(reads).isError)
  }
}
