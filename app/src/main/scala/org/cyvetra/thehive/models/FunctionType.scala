/*
 * Defines the function kinds with fixed lowercase string names, maps them to string properties
 * singly or as sets, and finds the action kind for an entity type.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.models.{SetMapping, SingleMapping, UMapping}

/**
 * The explicit entryName, not the object name, is the stored and JSON string.
 */
sealed abstract class FunctionType(override val entryName: String) extends EnumEntry

object FunctionType extends Enum[FunctionType] with PlayInsensitiveJsonEnum[FunctionType] {
  override def values: IndexedSeq[FunctionType] = findValues

  final case object API           extends FunctionType("api")
  final case object Notification  extends FunctionType("notification")
  final case object ActionCase    extends FunctionType("action:case")
  final case object ActionAlert   extends FunctionType("action:alert")
  final case object AlertFeeder   extends FunctionType("feeder:alert")

  implicit val mapping: SingleMapping[FunctionType, String]   = UMapping.enumeratum[FunctionType](FunctionType)
  /**
   * Sets reuse the single mapping's entry names.
   */
  implicit val mappingSet: SetMapping[FunctionType, String]   = mapping.set

  /**
   * "Case" becomes "action:case", giving ActionCase; "observable" gives None.
   */
  def getActionFromEntityType(entityType: String): Option[FunctionType] = {
    values.find(_.entryName == s"action:${entityType.toLowerCase}")
  }
}
