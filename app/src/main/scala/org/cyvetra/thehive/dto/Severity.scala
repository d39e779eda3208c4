package org.cyvetra.thehive.dto

import enumeratum.values.{IntEnum, IntEnumEntry, IntPlayJsonValueEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Severity of a case or an alert, written as its number in JSON.
 */
sealed abstract class Severity(val value: Int, val label: String) extends IntEnumEntry {
  /**
   * The label, such as "HIGH"; with the name, "SEVERITY:HIGH".
   */
  def show(includeName: Boolean = false): String = if (includeName) s"SEVERITY:$label" else label
}

object Severity extends IntEnum[Severity] with IntPlayJsonValueEnum[Severity] with TapirCodecEnumeratum {
  case object Low      extends Severity(1, "LOW")
  case object Medium   extends Severity(2, "MEDIUM")
  case object High     extends Severity(3, "HIGH")
  case object Critical extends Severity(4, "CRITICAL")

  override val values: IndexedSeq[Severity] = findValues
}
