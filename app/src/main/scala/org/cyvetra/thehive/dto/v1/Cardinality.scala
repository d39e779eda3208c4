/*
 * Enumerates how many values a property holds (single, option, list or set), read from JSON
 * case-insensitively and written by name.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}

sealed trait Cardinality extends EnumEntry

object Cardinality extends Enum[Cardinality] with PlayInsensitiveJsonEnum[Cardinality] {
  case object single extends Cardinality
  case object option extends Cardinality
  case object list   extends Cardinality
  case object set    extends Cardinality

  override def values: collection.immutable.IndexedSeq[Cardinality] = findValues
}
