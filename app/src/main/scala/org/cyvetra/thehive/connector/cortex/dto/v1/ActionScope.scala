package org.cyvetra.thehive.connector.cortex.dto.v1

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * The root whose actions are listed: a case (with its tasks, logs and observables) or an alert
 * (with its observables). Written `case` or `alert`.
 */
sealed trait ActionScope extends EnumEntry with EnumEntry.Lowercase

object ActionScope extends Enum[ActionScope] with PlayJsonEnum[ActionScope] with TapirCodecEnumeratum {
  case object Case  extends ActionScope
  case object Alert extends ActionScope

  override def values: IndexedSeq[ActionScope] = findValues
}
