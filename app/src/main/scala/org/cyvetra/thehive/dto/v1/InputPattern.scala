/*
 * Models an ATT&CK attack pattern read from case archives, with its kill chain phases as a nested
 * type; each has a play-json format and a tapir schema, and the pattern is read with defaults.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema

/**
 * An attack pattern as MITRE ATT&CK describes it, as written in case archives.
 */
case class InputPattern(
    external_id: String,
    name: String,
    description: Option[String] = None,
    kill_chain_phases: Seq[InputKillChainPhase] = Nil,
    url: String,
    `type`: String,
    capec_id: Option[String] = None,
    capec_url: Option[String] = None,
    revoked: Boolean = false,
    x_mitre_data_sources: Seq[String] = Nil,
    x_mitre_defense_bypassed: Seq[String] = Nil,
    x_mitre_detection: Option[String] = None,
    x_mitre_is_subtechnique: Boolean = false,
    x_mitre_permissions_required: Seq[String] = Nil,
    x_mitre_platforms: Seq[String] = Nil,
    x_mitre_remote_support: Boolean = false,
    x_mitre_system_requirements: Seq[String] = Nil,
    x_mitre_version: Option[String] = None
)

/**
 * One phase that a pattern belongs to; both names are required.
 */
case class InputKillChainPhase(kill_chain_name: String, phase_name: String)

object InputKillChainPhase {
  implicit val format: OFormat[InputKillChainPhase] = Json.format[InputKillChainPhase]
  implicit val schema: Schema[InputKillChainPhase]  = Schema.derived
}

object InputPattern {
  /**
   * The required keys are external_id, name, url and type; absent lists read as empty and absent
   * booleans as false.
   */
  implicit val format: OFormat[InputPattern] = Json.using[Json.WithDefaultValues].format[InputPattern]
  implicit val schema: Schema[InputPattern]  = Schema.derived
}
