package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Unit of the duration of an SLA target, as the API takes it; JSON reading accepts any case.
 */
sealed trait SlaDurationUnit extends EnumEntry

object SlaDurationUnit extends Enum[SlaDurationUnit] with PlayInsensitiveJsonEnum[SlaDurationUnit] with TapirCodecEnumeratum {
  case object Minutes extends SlaDurationUnit
  case object Hours   extends SlaDurationUnit
  case object Days    extends SlaDurationUnit

  override def values: IndexedSeq[SlaDurationUnit] = findValues
}
