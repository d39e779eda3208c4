/*
 * Defines the three entity kinds an SLA can apply to, readable from JSON regardless of letter case
 * and stored in the graph as a single string.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.models.{SingleMapping, UMapping}

sealed trait SlaEntityType extends EnumEntry

object SlaEntityType extends Enum[SlaEntityType] with PlayInsensitiveJsonEnum[SlaEntityType] {

  case object Case  extends SlaEntityType
  case object Alert extends SlaEntityType
  case object Task  extends SlaEntityType

  /**
   * findValues gathers the case objects above, so a new kind only needs another case object.
   */
  val values: IndexedSeq[SlaEntityType] = findValues

  implicit val mapping: SingleMapping[SlaEntityType, String] =
    UMapping.enumeratum(SlaEntityType, Case)

}
