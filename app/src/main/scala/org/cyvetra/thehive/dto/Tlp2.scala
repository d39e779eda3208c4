package org.cyvetra.thehive.dto

import enumeratum.values.{IntEnum, IntEnumEntry, IntPlayJsonValueEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Traffic Light Protocol 2.0 level, written as its number in JSON.
 */
sealed abstract class Tlp2(val value: Int, val label: String) extends IntEnumEntry {
  /**
   * The label, such as "AMBER+STRICT"; with the name, "TLP:AMBER+STRICT".
   */
  def show(includeName: Boolean = false): String = if (includeName) s"TLP:$label" else label
}

object Tlp2 extends IntEnum[Tlp2] with IntPlayJsonValueEnum[Tlp2] with TapirCodecEnumeratum {
  case object Clear          extends Tlp2(0, "CLEAR")
  case object Green          extends Tlp2(1, "GREEN")
  case object Amber          extends Tlp2(2, "AMBER")
  case object `Amber+Strict` extends Tlp2(3, "AMBER+STRICT")
  case object Red            extends Tlp2(4, "RED")

  override val values: IndexedSeq[Tlp2] = findValues
}
