/*
 * Turns a JanusGraph predicate on a sub-field of a custom-typed property into an Elasticsearch
 * query map through the given AbstractESCompat, for a CustomType that mixes this trait in. Text
 * predicates on strings become prefix, regexp or match-phrase queries. Every other value, and any
 * string predicate not matched there, goes to compareFilter, which handles equality, inequality
 * and the four range comparisons and throws IllegalArgumentException for anything else.
 */
package org.cyvetra.thehive.models

import com.google.common.collect.ImmutableMap
import org.cyvetra.scalligraph.EntityId
import org.janusgraph.core.attribute.{Cmp, Text}
import org.janusgraph.diskstorage.es.CustomType
import org.janusgraph.diskstorage.es.compat.AbstractESCompat
import org.janusgraph.graphdb.query.JanusGraphPredicate

import java.util.{Date, Map => JMap}

/** The Elasticsearch queries that a property with a type of its own builds from the predicates on its sub-fields. */
trait FilterableCustomType[T] { _: CustomType[T] =>

  /** The query applied to the nested documents at path */
  def nestedFilter(path: String, query: JMap[String, AnyRef]): JMap[String, AnyRef] =
    // Builds {"nested": {"path": path, "query": query}} so that the inner query runs against the
    // nested documents at that path.
    ImmutableMap.of("nested", ImmutableMap.of("path", path, "query", query))

  def stringFilter(predicate: JanusGraphPredicate, field: String, value: String, compat: AbstractESCompat): JMap[String, AnyRef] =
    predicate match {
      case Text.PREFIX | Text.CONTAINS_PREFIX => compat.prefix(field, value)
      case Text.REGEX | Text.CONTAINS_REGEX   => compat.regexp(field, value)
      case Text.CONTAINS                      => compat.matchPhrase(field, value)
      case _                                  => compareFilter(predicate, field, value, compat)
    }

  def entityFilter(predicate: JanusGraphPredicate, field: String, value: EntityId, compat: AbstractESCompat): JMap[String, AnyRef] =
    // Entity ids are compared by their string value.
    compareFilter(predicate, field, value.value, compat)

  def dateFilter(predicate: JanusGraphPredicate, field: String, value: Date, compat: AbstractESCompat): JMap[String, AnyRef] =
    // Dates are compared as epoch milliseconds, boxed to java.lang.Long because compareFilter
    // takes an AnyRef: a Date one second after the epoch becomes 1000.
    compareFilter(predicate, field, java.lang.Long.valueOf(value.getTime), compat)

  def longFilter(predicate: JanusGraphPredicate, field: String, value: Long, compat: AbstractESCompat): JMap[String, AnyRef] =
    compareFilter(predicate, field, java.lang.Long.valueOf(value), compat)

  private def compareFilter(predicate: JanusGraphPredicate, field: String, value: AnyRef, compat: AbstractESCompat): JMap[String, AnyRef] =
    predicate match {
      case Cmp.EQUAL              => compat.term(field, value)
      // Inequality is an equality term wrapped in a must-not clause.
      case Cmp.NOT_EQUAL          => compat.boolMustNot(compat.term(field, value))
      case Cmp.LESS_THAN          => compat.lt(field, value)
      case Cmp.LESS_THAN_EQUAL    => compat.lte(field, value)
      case Cmp.GREATER_THAN       => compat.gt(field, value)
      case Cmp.GREATER_THAN_EQUAL => compat.gte(field, value)
      case other                  => throw new IllegalArgumentException(s"Predicate $other is not supported on $field")
    }
}
