/*
 * Request body for creating a case report template, with its JSON codec and tapir schema derived
 * from the fields, whose annotations supply the API docs; isValid checks only the nested
 * definition.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{Description, String512, String64}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema

import scala.util.{Failure, Success, Try}

case class InputCreateCaseReportTemplate(
    @sttp.tapir.Schema.annotations.description("Title of the case report template, as displayed when selecting reports from case descriptions.")
    @sttp.tapir.Schema.annotations.encodedExample("Ransomware Investigation Report")
    title: String512,
    @sttp.tapir.Schema.annotations.description("Group label used to categorize the template.")
    @sttp.tapir.Schema.annotations.encodedExample("Incident Response")
    group: Option[String64] = None,
    @sttp.tapir.Schema.annotations.description("Brief summary of the template's purpose and contents.")
    @sttp.tapir.Schema.annotations.encodedExample("Standard template for ransomware incident investigations.")
    description: Option[Description] = None,
    @sttp.tapir.Schema.annotations.description("Structure defining the template's layout: widgets, header, footer, date formats, and language.")
    definition: CaseReportTemplateDefinition,
    @sttp.tapir.Schema.annotations.description("Version number of the template.")
    @sttp.tapir.Schema.annotations.encodedExample(1)
    version: Option[Int])
    {
  /**
   * Returns Success only when the definition reports no errors; otherwise it fails with the first
   * one alone, so with two errors the caller sees just errors.head.
   */
  def isValid: Try[Unit] = {
    val errors = definition.validationErrors
    if (errors.isEmpty) Success(()) else Failure(errors.head)
  }
}

object InputCreateCaseReportTemplate {
  /**
   * The macro maps fields by name; absent Option fields read as None, while title and definition
   * are required.
   */
  implicit val format: OFormat[InputCreateCaseReportTemplate] = Json.format[InputCreateCaseReportTemplate]
  /**
   * Derivation picks up the description and encodedExample annotations above.
   */
  implicit val schema: Schema[InputCreateCaseReportTemplate]  = Schema.derived
}
