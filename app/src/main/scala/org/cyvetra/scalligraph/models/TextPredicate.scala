package org.cyvetra.scalligraph.models

import org.apache.tinkerpop.gremlin.process.traversal.{P, TextP}

/** Predicates on the text of a property. */
object TextPredicate {
  def startsWith(value: String): P[String] = TextP.startingWith(value)
  def endsWith(value: String): P[String]   = TextP.endingWith(value)
  def contains(value: String): P[String]   = TextP.containing(value)
}
