/*
 * Describes an SLA rule as returned by the v1 API. The companion derives a Play JSON format for
 * reading and writing it, and a Tapir schema whose field descriptions and examples come from the
 * annotations below.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * The `_createdAt` and `_updatedAt` dates are written by Play JSON's default date format as epoch
 * milliseconds, matching the examples. A `None` for `_updatedAt` is left out of the JSON, and a
 * missing field reads back as `None`.
 */
case class OutputSlaRule(
    @description("Internal unique identifier of the SLA rule.")
    @encodedExample("~131072")
    _id: String,
    @description("Entity type, always `SlaRule`.")
    @encodedExample("SlaRule")
    _type: String,
    @description("Date and time when the SLA rule was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    _createdAt: Date,
    @description("Date and time when the SLA rule was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    _updatedAt: Option[Date] = None,
    @description("Name of the SLA rule.")
    @encodedExample("Critical case resolution SLA")
    name: String,
    @description("Whether the rule is active. TheHive only evaluates enabled rules against matching entities.")
    @encodedExample(true)
    enabled: Boolean,
    @description("Type of entity this rule applies to.")
    @encodedExample("Case")
    entityType: SlaEntityType,
    @description("Timing metric this rule tracks.")
    @encodedExample("timeToResolve")
    metricType: String,
    @description(
      "Time-based targets evaluated for this rule. TheHive matches an entity against every target's `conditions` and applies the one with the earliest resulting breach date."
    )
    targets: Seq[OutputSlaTarget]
)

object OutputSlaRule {
  /**
   * The macro compiles only if implicit formats for `SlaEntityType` and `OutputSlaTarget` are in
   * scope.
   */
  implicit val format: OFormat[OutputSlaRule] = Json.format[OutputSlaRule]
  /**
   * Derivation likewise needs schemas for the nested `SlaEntityType` and `OutputSlaTarget` types.
   */
  implicit val schema: Schema[OutputSlaRule]  = Schema.derived[OutputSlaRule]
}
