/*
 * Describes an SLA target and stores it as one string property: the whole case class is written as
 * JSON text and parsed back, with the derived Play JSON format used in both directions.
 */
package org.cyvetra.thehive.models

import enumeratum._
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.{NoValue, SingleMapping, UMapping}
import play.api.libs.json.{JsObject, Json}

sealed trait SlaDurationUnit extends EnumEntry

object SlaDurationUnit extends Enum[SlaDurationUnit] with PlayInsensitiveJsonEnum[SlaDurationUnit] {
  /**
   * findValues gathers the case objects declared in this object, so a newly added unit is included
   * without editing this list.
   */
  val values: IndexedSeq[SlaDurationUnit] = findValues
  case object Minutes extends SlaDurationUnit
  case object Hours   extends SlaDurationUnit
  case object Days    extends SlaDurationUnit

  implicit val mapping: SingleMapping[SlaDurationUnit, String] = UMapping.enumeratum(SlaDurationUnit, Minutes)
}

case class SlaTarget(
    durationUnit: SlaDurationUnit,
    durationValue: Int,
    conditions: Option[JsObject],
    warningThresholdRatio: Float
)

object SlaTarget {
  /**
   * The macro-derived format encodes durationUnit through SlaDurationUnit's own implicit JSON
   * format, so the stored text depends on it.
   */
  implicit val format = Json.format[SlaTarget]
  implicit val mapping: SingleMapping[SlaTarget, String] =
    // Decoding calls as, which throws on malformed JSON or a missing required field, such as a
    // stored object without durationValue.
    SingleMapping[SlaTarget, String](t => Json.toJson(t).toString, s => Json.parse(s).as[SlaTarget])(
      NoValue.string,
      Renderer.json
    )
}
