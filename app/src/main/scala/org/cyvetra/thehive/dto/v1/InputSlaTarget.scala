/*
 * Defines the request body for one SLA target: a duration given as a unit plus a count, an
 * optional JSON filter on entity fields, and a warning ratio. The companion object supplies the
 * Play JSON format and the Tapir schema that read and document this body.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.{JsObject, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputSlaTarget(
    @description("Unit of time for `durationValue`.")
    @encodedExample("Hours")
    durationUnit: SlaDurationUnit,
    @description("Duration of the target, expressed in `durationUnit`. Must be greater than 0.")
    @encodedExample(4)
    durationValue: Int,
    @description("""Restricts this target to entities matching specific field values. Supports a flat equality
        |filter, for example `{"severity": 3}`, or a top-level `_and` combining such clauses, for example
        |`{"_and": [{"severity": 3}, {"tlp": 3}]}`. Comparison and negation operators aren't supported. A target accepts at most 10
        |conditions by default.
        |Use `GET /api/v1/sla/describe` to list the fields available for `conditions`.
        |Omit to apply this target to every entity of that type.""".stripMargin)
    @encodedExample("""{"severity": 3}""")
    conditions: Option[JsObject] = None,
    @description("Ratio of the target's duration, between `0.01` and `0.99`, at which the entity's SLA status turns `AtRisk` before reaching `Overdue`.")
    @encodedExample(0.75)
    warningThresholdRatio: Float
)

object InputSlaTarget {
  /**
   * Missing fields take the case class defaults, so a body without `conditions` decodes to None
   * instead of failing.
   */
  implicit val format: OFormat[InputSlaTarget]             = Jsonx.formatCaseClassUseDefaults[InputSlaTarget]
  /**
   * Lets `Schema.derived` handle the `conditions` field by documenting it as an arbitrary object.
   * It must stay above `schema`, or that val would read it before it is set.
   */
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject
  implicit val schema: Schema[InputSlaTarget]              = Schema.derived
}
