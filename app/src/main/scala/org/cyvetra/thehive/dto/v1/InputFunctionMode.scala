package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Execution mode of a function, as the API takes it; JSON reading accepts any case.
 */
sealed trait InputFunctionMode extends EnumEntry

object InputFunctionMode extends Enum[InputFunctionMode] with PlayInsensitiveJsonEnum[InputFunctionMode] with TapirCodecEnumeratum {
  case object Enabled  extends InputFunctionMode
  case object Disabled extends InputFunctionMode
  case object DryRun   extends InputFunctionMode

  override def values: IndexedSeq[InputFunctionMode] = findValues
}
