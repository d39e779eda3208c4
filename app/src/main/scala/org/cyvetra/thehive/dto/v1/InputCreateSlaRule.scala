/*
 * Describes the request body for creating an SLA rule: a case class whose field annotations
 * document the API, and a companion that supplies its Play JSON format and tapir schema, so the
 * type can be read from JSON and shown in generated API docs.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto._
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}

case class InputCreateSlaRule(
    @description("Name of the SLA rule. Must be unique within the organization.")
    @encodedExample("Critical case resolution SLA")
    name: String128,
    @description("Whether the rule is active. TheHive only evaluates enabled rules against matching entities.")
    @default(true)
    @encodedExample(true)
    enabled: Boolean = true,
    @description("""Type of entity this rule applies to. Determines which `metricType` values and `conditions`
        |fields are valid for this rule. You can't change it after the rule is created. Create a
        |separate rule instead.""".stripMargin)
    @encodedExample("Case")
    entityType: SlaEntityType,
    @description("""Timing metric this rule tracks.
        |Supported values depend on `entityType`:
        |- Case: `timeToDetect`, `timeToTriage`, `timeToAcknowledge`, `timeToResolve`, `timeToQualify`
        |- Alert: `timeToDetect`, `timeToTriage`, `timeToAcknowledge`, `timeToQualify`
        |- Task: `timeToHandle`""".stripMargin)
    @encodedExample("timeToResolve")
    metricType: String64,
    @description(
      "Time-based targets to evaluate for this rule. TheHive matches an entity against every target's `conditions` and applies the one with the earliest resulting breach date."
    )
    targets: Seq[InputSlaTarget]
)

object InputCreateSlaRule {
  // missing "enabled" falls back to its default value
  implicit val format: OFormat[InputCreateSlaRule] = Jsonx.formatCaseClassUseDefaults[InputCreateSlaRule]
  /**
   * Derivation reads the field annotations and needs a Schema for every field type in implicit
   * scope, or compilation fails.
   */
  implicit val schema: Schema[InputCreateSlaRule]  = Schema.derived
}
