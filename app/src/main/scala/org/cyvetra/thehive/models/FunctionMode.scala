package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.models.{SingleMapping, UMapping}

sealed trait FunctionMode extends EnumEntry

object FunctionMode extends Enum[FunctionMode] with PlayInsensitiveJsonEnum[FunctionMode] {
  /**
   * findValues gathers the case objects declared below. JSON reading ignores case, so "dryrun"
   * also gives DryRun.
   */
  override def values: IndexedSeq[FunctionMode] = findValues

  /** A mode is shown by its name */
  implicit val stringTransformer: io.scalaland.chimney.Transformer[FunctionMode, String] = _.entryName

  case object Enabled  extends FunctionMode
  case object Disabled extends FunctionMode
  case object DryRun   extends FunctionMode

  // Enabled is the default mode of the mapping
  implicit val mapping: SingleMapping[FunctionMode, String] = UMapping.enumeratum[FunctionMode](FunctionMode, FunctionMode.Enabled)
}
