/*
 * Describes a case report template as the API returns it, with its stored metadata. The companion
 * object provides the Play JSON format and the tapir schema for it. The description and example
 * annotations are read only by tapir's schema derivation. toExportCaseReportTemplate reduces the
 * record to its portable content.
 */
package org.cyvetra.thehive.dto.v1

import java.util.Date
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.Schema

case class OutputCaseReportTemplate(
    @description("Unique identifier of the case report template.")
    @encodedExample("~42123")
    _id: String,
    @description("Entity type, always `caseReportTemplate`.")
    @encodedExample("caseReportTemplate")
    _type: String,
    @description("Login of the user who created the template.")
    @encodedExample("analyst@soc.example")
    _createdBy: String,
    @description("Login of the user who last updated the template.")
    @encodedExample("reviewer@soc.example")
    _updatedBy: Option[String] = None,
    @description("Date and time when the template was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1718532000000L) _createdAt: Date,
    @description("Date and time when the template was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1718618400000L) _updatedAt: Option[Date] = None,
    @description("Title of the case report template.")
    @encodedExample("Ransomware Investigation Report")
    title: String,
    @description("Group label used to categorize the template.")
    @encodedExample("Incident Response")
    group: String,
    @description("Brief summary of the template's purpose and contents.")
    @encodedExample("Standard template for ransomware incident investigations.")
    description: String,
    @description("Version number of the template.")
    @encodedExample(1) version: Int,
    @description("Structure defining the template's layout: widgets, header, footer, date formats, and language.")
    definition: CaseReportTemplateDefinition
) {
  /**
   * Keeps only title, description and definition, passed by position in that order; the id, audit
   * fields, group and version are dropped.
   */
  def toExportCaseReportTemplate = ExportCaseReportTemplate(title, description, definition)
}

object OutputCaseReportTemplate {
  /**
   * The macro-derived format leaves out None options when writing and reads a missing key as None.
   * Dates use Play JSON's default epoch-millisecond number.
   */
  implicit val format: OFormat[OutputCaseReportTemplate] = Json.format[OutputCaseReportTemplate]
  import sttp.tapir.generic.auto._
  /**
   * The auto import above lets derivation build schemas for nested types such as
   * CaseReportTemplateDefinition without explicit instances.
   */
  implicit val schema: Schema[OutputCaseReportTemplate] = Schema
    .derived[OutputCaseReportTemplate]
}
