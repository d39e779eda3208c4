/*
 * Describes a procedure as the API returns it: how a technique was carried out, when it occurred,
 * the technique and tactic it refers to by ID and name, and requested extra data, besides the
 * audit fields. The companion derives a play-json format with default values and a tapir schema
 * from the annotated fields, so the case class alone fixes both the JSON and the documented shape.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * All technique and tactic fields are optional and independent here, so a procedure can carry
 * `patternId` without `patternName`; `occurDate` is the one required date besides `_createdAt`.
 */
case class OutputProcedure(
    @description("Internal unique identifier of the procedure.")
    @encodedExample("~45056")
    _id: String,
    @description("Entity type, always `Procedure`.")
    @encodedExample("Procedure")
    _type: String,
    @description("Login of the user who created the procedure.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the procedure.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the procedure was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L)
    _createdAt: Date,
    @description("Date and time when the procedure was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748743200000L)
    _updatedAt: Option[Date] = None,
    @description("Description of how the technique was carried out.")
    @encodedExample("PowerShell script used to encrypt files across multiple workstations.")
    description: Option[String] = None,
    @description("Occurrence date of the technique. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L)
    occurDate: Date,
    @description("ID of the technique.")
    @encodedExample("T1059.001")
    patternId: Option[String] = None,
    @description("Name of the technique.")
    @encodedExample("PowerShell")
    patternName: Option[String] = None,
    @description("Short name of the tactic.")
    @encodedExample("execution")
    tactic: Option[String] = None,
    @description("Name of the tactic.")
    @encodedExample("Execution")
    tacticLabel: Option[String] = None,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputProcedure {
  /**
   * Missing keys read as their defaults, and None values are omitted on write, so a procedure with
   * no technique has no `patternId` key at all.
   */
  implicit val format: OFormat[OutputProcedure] = Json.using[Json.WithDefaultValues].format[OutputProcedure]
  implicit val schema: Schema[OutputProcedure]  = Schema.derived
}
