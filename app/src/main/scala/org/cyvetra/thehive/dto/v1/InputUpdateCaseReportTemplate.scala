/*
 * Request body for a partial update of a case report template: every field is optional and
 * defaults to None, so a client sends only the fields it changes, and the companion derives the
 * JSON codec and API schema.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{Description, String512, String64}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputUpdateCaseReportTemplate(
    @description("New title of the case report template.")
    @encodedExample("Ransomware Investigation Report")
    title: Option[String512] = None,
    @description("New group label used to categorize the template.")
    @encodedExample("Incident Response")
    group: Option[String64] = None,
    @description("New summary of the template's purpose and contents.")
    @encodedExample("Standard template for ransomware incident investigations.")
    description: Option[Description] = None,
    @description("New structure for the template.")
    definition: Option[CaseReportTemplateDefinition] = None,
    @description("New version number of the template.")
    @encodedExample(2) version: Option[Int] = None
)

object InputUpdateCaseReportTemplate {
  /**
   * The macro format writes None fields as absent keys, and missing or null keys decode to None.
   */
  implicit val format: OFormat[InputUpdateCaseReportTemplate] = Json.format[InputUpdateCaseReportTemplate]
  /**
   * Derivation turns the field annotations into API documentation.
   */
  implicit val schema: Schema[InputUpdateCaseReportTemplate]  = Schema.derived
}
