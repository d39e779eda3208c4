package org.cyvetra.thehive.dto

import enumeratum.values.{IntEnum, IntEnumEntry, IntPlayJsonValueEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Permissible Actions Protocol level, written as its number in JSON.
 */
sealed abstract class Pap(val value: Int, val label: String) extends IntEnumEntry {
  /**
   * The label, such as "AMBER"; with the name, "PAP:AMBER".
   */
  def show(includeName: Boolean = false): String = if (includeName) s"PAP:$label" else label
}

object Pap extends IntEnum[Pap] with IntPlayJsonValueEnum[Pap] with TapirCodecEnumeratum {
  case object Clear extends Pap(0, "CLEAR")
  case object Green extends Pap(1, "GREEN")
  case object Amber extends Pap(2, "AMBER")
  case object Red   extends Pap(3, "RED")

  override val values: IndexedSeq[Pap] = findValues
}
