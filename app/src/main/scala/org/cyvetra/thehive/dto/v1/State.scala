/*
 * A three-valued setting that enumeratum serialises as lowercase strings for both Play JSON and
 * Tapir codecs.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum.values.{StringEnum, StringEnumEntry, StringPlayJsonValueEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

import scala.collection.immutable

sealed abstract class State(val value: String) extends StringEnumEntry {
  /**
   * Returns the wire value, so Enabled prints as enabled.
   */
  override def toString: String = value
}

object State extends StringEnum[State] with StringPlayJsonValueEnum[State] with TapirCodecEnumeratum {
  case object Enabled  extends State("enabled")
  case object Disabled extends State("disabled")
  case object Default  extends State("default")

  /**
   * findValues collects the case objects declared above.
   */
  override def values: immutable.IndexedSeq[State] = findValues
}
