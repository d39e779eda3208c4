/*
 * Describes a partial update to an SLA rule as JSON and as an API schema, with every field
 * optional so a request can carry only what it changes. The companion object gives Play JSON
 * reading and writing, plus a Tapir schema built from the field annotations.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto.{String128, String64}
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * Every field defaults to None, so `{}` decodes to an instance with nothing set. metricType is a
 * plain String64, so this type does not restrict it to the listed values.
 */
case class InputUpdateSlaRule(
    @description("New name for the SLA rule. Must be unique within the organization.")
    @encodedExample("Critical case resolution SLA")
    name: Option[String128] = None,
    @description("Whether the rule is active. TheHive only evaluates enabled rules against matching entities.")
    @encodedExample(true) enabled: Option[Boolean] = None,
    @description("""Enum: `timeToDetect` `timeToTriage` `timeToAcknowledge` `timeToResolve` `timeToQualify` `timeToHandle`<br>
        |Timing metric this rule tracks.
        |Supported values depend on the rule's `entityType`:
        |- Case: `timeToDetect`, `timeToTriage`, `timeToAcknowledge`, `timeToResolve`, `timeToQualify`
        |- Alert: `timeToDetect`, `timeToTriage`, `timeToAcknowledge`, `timeToQualify`
        |- Task: `timeToHandle`""".stripMargin)
    @encodedExample("timeToResolve")
    metricType: Option[String64] = None,
    @description(
      "New set of time-based targets for this rule, replacing the existing ones. TheHive matches an entity against every target's `conditions` and applies the one with the earliest resulting breach date."
    )
    targets: Option[Seq[InputSlaTarget]] = None
)

object InputUpdateSlaRule {
  // Missing fields fall back to the constructor defaults
  implicit val format: OFormat[InputUpdateSlaRule] = Jsonx.formatCaseClassUseDefaults[InputUpdateSlaRule]
  implicit val schema: Schema[InputUpdateSlaRule]  = Schema.derived
}
