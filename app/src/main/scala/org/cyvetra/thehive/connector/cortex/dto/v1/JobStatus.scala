/*
 * Five statuses of a Cortex job or action, written in JSON and tapir codecs by their exact
 * case-object names.
 */
package org.cyvetra.thehive.connector.cortex.dto.v1

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Status of a Cortex job or action.
 */
sealed trait JobStatus extends EnumEntry

/**
 * The v1 action renderer finds statuses here by the model status's name, so the names must match.
 */
object JobStatus extends Enum[JobStatus] with PlayJsonEnum[JobStatus] with TapirCodecEnumeratum {
  case object Waiting    extends JobStatus
  case object InProgress extends JobStatus
  case object Success    extends JobStatus
  case object Failure    extends JobStatus
  case object Deleted    extends JobStatus

  override def values: IndexedSeq[JobStatus] = findValues
}
