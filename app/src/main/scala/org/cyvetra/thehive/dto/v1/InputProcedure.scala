/*
 * Defines a technique occurrence attached to a case, as a client sends it, with a play-json format
 * and a tapir schema.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * Only the field types are checked here; whether patternId names a loaded technique is not checked
 * while reading.
 */
case class InputProcedure(
    @description("Description of how the technique was carried out, referred to as the procedure.")
    @encodedExample("PowerShell script used to encrypt files across multiple workstations.")
    description: Option[Description] = None,
    @description("Occurrence date of the technique. Expected format: Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L)
    occurDate: Date,
    @description("""Technique ID from a loaded catalog, for example a MITRE ATT&CK technique ID.
        |Must match an existing technique. Use `POST /api/v1/query` with `listPattern`
        |to retrieve available techniques and their IDs.""".stripMargin)
    @encodedExample("T1059.001")
    patternId: String,
    @description("Short name of the tactic the technique belongs to. Required when the technique belongs to more than one tactic.")
    @encodedExample("execution")
    tactic: Option[String32] = None
)

object InputProcedure {
  /**
   * occurDate and patternId must be present; description and tactic read as None when absent.
   * occurDate goes through play-json's default Date reading, which accepts a number of
   * milliseconds.
   */
  implicit val format: OFormat[InputProcedure] = Json.using[Json.WithDefaultValues].format[InputProcedure]
  implicit val schema: Schema[InputProcedure]  = Schema.derived
}
