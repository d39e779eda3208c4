/*
 * Describes a technique from an imported catalog as the API returns it: its catalog ID, name,
 * tactics, link and type, its revocation flag, detection and platform details and requested extra
 * data, beside the usual audit fields. The format comes from Jsonx and the schema from the field
 * annotations, so the case class alone fixes both the JSON keys and the documentation. The
 * imported encoder maps field names to keys for Jsonx, and the tapir play import gives the schema
 * of `extraData`.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.{JsObject, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * `_id`, `_type`, `_createdBy`, `_createdAt`, `patternId`, `name`, `url`, `patternType` and
 * `revoked` are the only fields without defaults; every list or set defaults to empty and every
 * optional text or flag to None, so a catalog entry with few details still builds.
 */
case class OutputPattern(
    @description("Internal unique identifier of the technique.")
    @encodedExample("~8192")
    _id: String,
    @description("Entity type, always `Pattern`.")
    @encodedExample("Pattern")
    _type: String,
    @description("Login of the user who imported the technique.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the technique.")
    @encodedExample("admin@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the technique was imported. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the technique was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("ID of the technique in its catalog.")
    @encodedExample("T1059.001")
    patternId: String,
    @description("Name of the technique.")
    @encodedExample("PowerShell")
    name: String,
    @description("Description of the technique.")
    @encodedExample("Adversaries may abuse PowerShell commands and scripts for execution.")
    description: Option[String] = None,
    @description("Short names of the tactics the technique belongs to.")
    @encodedExample("[\"execution\"]")
    tactics: Set[String] = Set.empty,
    @description("URL of the technique in its catalog.")
    @encodedExample("https://attack.mitre.org/techniques/T1059/001")
    url: String,
    @description("Type of the pattern.")
    @encodedExample("attack-pattern")
    patternType: String,
    @description("Whether the technique is revoked in its catalog.")
    @encodedExample(false)
    revoked: Boolean,
    @description("Data sources that can detect the technique.")
    dataSources: Seq[String] = Nil,
    @description("Defenses that the technique bypasses.")
    defenseBypassed: Seq[String] = Nil,
    @description("How the technique can be detected.")
    detection: Option[String] = None,
    @description("Platforms the technique applies to.")
    @encodedExample("[\"Windows\"]")
    platforms: Seq[String] = Nil,
    @description("Permissions required to use the technique.")
    permissionsRequired: Seq[String] = Nil,
    @description("Whether the technique can be used remotely.")
    remoteSupport: Option[Boolean] = None,
    @description("System requirements of the technique.")
    systemRequirements: Seq[String] = Nil,
    @description("Version of the technique in its catalog.")
    @encodedExample("1.4")
    version: Option[String] = None,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputPattern {
  /**
   * On read, formatCaseClassUseDefaults substitutes those defaults for missing keys, so a body
   * without `platforms` yields Nil, while a missing required field such as `url` fails the read.
   */
  implicit val format: OFormat[OutputPattern] = Jsonx.formatCaseClassUseDefaults[OutputPattern]
  /**
   * A tactic repeated in the input appears once in `tactics`, since that field is a Set.
   */
  implicit val schema: Schema[OutputPattern]  = Schema.derived
}
