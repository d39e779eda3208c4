package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Type of a function, as the API takes it: the wire value is the entry name, such as "action:case".
 */
sealed abstract class InputFunctionType(override val entryName: String) extends EnumEntry

object InputFunctionType extends Enum[InputFunctionType] with PlayInsensitiveJsonEnum[InputFunctionType] with TapirCodecEnumeratum {
  case object API          extends InputFunctionType("api")
  case object Notification extends InputFunctionType("notification")
  case object ActionCase   extends InputFunctionType("action:case")
  case object ActionAlert  extends InputFunctionType("action:alert")
  case object AlertFeeder  extends InputFunctionType("feeder:alert")

  override def values: IndexedSeq[InputFunctionType] = findValues
}
