/*
 * Four alert stages, read from JSON without regard to case and stored as one string value through
 * an enumeratum mapping.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.models.{SingleMapping, UMapping}

sealed trait AlertStage extends EnumEntry

object AlertStage extends Enum[AlertStage] with PlayInsensitiveJsonEnum[AlertStage] {
  case object New        extends AlertStage
  case object InProgress extends AlertStage
  case object Closed     extends AlertStage
  case object Imported   extends AlertStage

  /**
   * findValues gathers the case objects in declaration order, so values lists New, InProgress,
   * Closed, Imported.
   */
  val values: IndexedSeq[AlertStage] = findValues

  implicit val mapping: SingleMapping[AlertStage, String] = UMapping.enumeratum(AlertStage, New)
}
