/*
 * Request bodies for procedures: a bulk wrapper around a list of InputProcedure, and a partial
 * update whose fields are all optional. Each companion supplies a Play JSON OFormat and a tapir
 * Schema, both derived from the case class, so the wire format and the documented schema share one
 * field list.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

case class InputBulkProcedure(procedures: Seq[InputProcedure])

object InputBulkProcedure {
  /**
   * The macro-derived format expects a JSON object with a "procedures" array.
   */
  implicit val format: OFormat[InputBulkProcedure] = Json.format[InputBulkProcedure]
  implicit val schema: sttp.tapir.Schema[InputBulkProcedure] =
    sttp.tapir.Schema.derived
}

/**
 * Json.format reads a missing key for an Option field as None, so the body {} decodes to an
 * instance with all four fields None.
 */
case class InputUpdateProcedure(
    @description("New description of how the technique was carried out, referred to as the procedure.")
    @encodedExample("PowerShell script used to encrypt files across multiple workstations.")
    description: Option[Description] = None,
    @description("New occurrence date of the technique. Expected format: Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L) occurDate: Option[Date] = None,
    @description("""New technique ID from a loaded catalog, for example a MITRE ATT&CK technique ID.
        |Must match an existing technique. Use `POST /api/v1/query` with `listPattern`
        |to retrieve available techniques and their IDs.""".stripMargin)
    @encodedExample("T1059.001")
    patternId: Option[String128] = None,
    @description("New short name of the tactic the technique belongs to. Required when the technique belongs to more than one tactic.")
    @encodedExample("execution")
    tactic: Option[String32] = None
)

object InputUpdateProcedure {
  implicit val format: OFormat[InputUpdateProcedure] = Json.format[InputUpdateProcedure]
  implicit val schema: sttp.tapir.Schema[InputUpdateProcedure] =
    sttp.tapir.Schema.derived
}
