/*
 * Lists the log levels the admin endpoint accepts, with play-json and tapir support from
 * enumeratum.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * A logback level, as the admin endpoint takes it.
 */
sealed trait InputLogLevel extends EnumEntry

/**
 * Wire names are the object names exactly, such as "WARN"; this JSON reading is case-sensitive, so
 * "warn" fails.
 */
object InputLogLevel extends Enum[InputLogLevel] with PlayJsonEnum[InputLogLevel] with TapirCodecEnumeratum {
  case object ALL   extends InputLogLevel
  case object TRACE extends InputLogLevel
  case object DEBUG extends InputLogLevel
  case object INFO  extends InputLogLevel
  case object WARN  extends InputLogLevel
  case object ERROR extends InputLogLevel
  case object OFF   extends InputLogLevel

  override def values: IndexedSeq[InputLogLevel] = findValues
}
