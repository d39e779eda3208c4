/*
 * Models an exported case report template, with a derived Play JSON format and a tapir schema
 * built from the same fields.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.generic.auto.schemaForCaseClass
import sttp.tapir.Schema

case class ExportCaseReportTemplate(title: String, description: String, definition: CaseReportTemplateDefinition)

object ExportCaseReportTemplate {
  implicit val format: OFormat[ExportCaseReportTemplate] = Json.format[ExportCaseReportTemplate]
  implicit val schema: Schema[ExportCaseReportTemplate]  = Schema.derived
}
