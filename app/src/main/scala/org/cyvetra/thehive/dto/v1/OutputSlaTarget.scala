/*
 * Describes one SLA target as returned by the API, pairing a Play JSON format for serialization
 * with a tapir schema for documentation, whose field descriptions and examples come from the
 * annotations.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.Json
import play.api.libs.json.JsObject
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description
import sttp.tapir.Schema.annotations.encodedExample

case class OutputSlaTarget(
    @description("Unit of time for `durationValue`.")
    @encodedExample("Hours")
    durationUnit: SlaDurationUnit,
    @description("Duration of the target, expressed in `durationUnit`.")
    @encodedExample(4) durationValue: Int,
    @description(
      "Filter restricting this target to entities matching specific field values, or `null` if the target applies to every entity of the rule's `entityType`."
    )
    @encodedExample("{\"severity\": 3}")
    conditions: Option[JsObject],
    @description("Ratio of the target's duration at which the entity's SLA status turns `AtRisk` before reaching `Overdue`.")
    @encodedExample(0.75) warningThresholdRatio: Float
)

object OutputSlaTarget {
  /**
   * Macro-derived format keys JSON by field name; with `conditions` set to None the key is left
   * out when writing, and a missing or null key reads back as None.
   */
  implicit val format: OFormat[OutputSlaTarget] = Json.format[OutputSlaTarget]

  /**
   * Supplies the schema that derivation needs for the `conditions` field; it must precede
   * `schema`, or object initialization would see it as null.
   */
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  implicit val schema: Schema[OutputSlaTarget]             = Schema.derived[OutputSlaTarget]
}
