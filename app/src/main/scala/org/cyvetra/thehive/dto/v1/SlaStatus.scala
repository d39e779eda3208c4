/*
 * Defines the five SLA status values as an enumeratum enum, with JSON and tapir codecs mixed in
 * and an API schema that describes each state.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum._
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait SlaStatus extends EnumEntry

object SlaStatus extends Enum[SlaStatus] with PlayInsensitiveJsonEnum[SlaStatus] with TapirCodecEnumeratum {

  case object OnTrack   extends SlaStatus
  case object AtRisk    extends SlaStatus
  case object Overdue   extends SlaStatus
  case object Breached  extends SlaStatus
  case object Respected extends SlaStatus

  /**
   * findValues collects the case objects above in declaration order, so a new status only needs
   * another case object.
   */
  val values: IndexedSeq[SlaStatus] = findValues

  /**
   * Implicit, so tapir endpoints carrying SlaStatus pick up this described schema.
   */
  implicit val schema: Schema[SlaStatus] = schemaForEnumEntry[SlaStatus].description(
    """SLA status value. `OnTrack` and `AtRisk` both mean the timed action hasn't completed yet, and a
      |target turns `AtRisk` once its warning threshold has passed. `Overdue` means the target's duration
      |has elapsed and the action still hasn't completed. `Respected` and `Breached` are final states that
      |a target reaches once the action completes, respectively before or after the target's
      |duration.""".stripMargin
  )
}
