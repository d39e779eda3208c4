/*
 * Request body that names a saved case report template and an output format for generating a
 * report. The companion gives one case class both a Play JSON format and a tapir schema, so the
 * same fields are parsed and documented.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.EntityIdOrName
import play.api.libs.json.OFormat
import sttp.tapir.{Schema, Validator}
import sttp.tapir.Schema.annotations.{description, encodedExample, validate}

case class InputGenerateCaseReport(
    @description(
      "Must match an existing case report template. Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve available templates and their IDs."
    )
    @encodedExample("~84512")
    caseReportTemplateId: EntityIdOrName,
    @description("Output format for the generated report.")
    @encodedExample("html")
    @validate(Validator.enumeration(List("html", "markdown", "word")))
    format: String
)

object InputGenerateCaseReport {
  implicit val format: OFormat[InputGenerateCaseReport] = Jsonx.formatCaseClass[InputGenerateCaseReport]
  implicit val schema: Schema[InputGenerateCaseReport]  = Schema.derived
}
