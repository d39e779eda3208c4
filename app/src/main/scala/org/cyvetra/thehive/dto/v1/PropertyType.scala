/*
 * Enumerates the value types a property can report, such as string, date or enumeration, read from
 * JSON case-insensitively and written by name.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}

sealed trait PropertyType extends EnumEntry

object PropertyType extends Enum[PropertyType] with PlayInsensitiveJsonEnum[PropertyType] {
  /**
   * findValues collects the case objects declared below in declaration order.
   */
  override def values: collection.immutable.IndexedSeq[PropertyType] = findValues
  case object user        extends PropertyType
  case object date        extends PropertyType
  case object integer     extends PropertyType
  case object boolean     extends PropertyType
  case object float       extends PropertyType
  case object string      extends PropertyType
  case object url         extends PropertyType
  case object enumeration extends PropertyType
}
