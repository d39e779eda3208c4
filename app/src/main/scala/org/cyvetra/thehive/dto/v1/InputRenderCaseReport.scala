/*
 * Request body for rendering a case report preview from either an inline widget definition or a
 * saved template ID, with an optional case and a per-widget element cap. The companion pairs a
 * Play JSON format with a tapir schema. That schema's custom validator rejects a body that carries
 * neither template source.
 */
package org.cyvetra.thehive.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.IntPositive
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.{Schema, Validator}
import sttp.tapir.Schema.annotations.{description, encodedExample, validate}
import sttp.tapir.codec.refined._

/**
 * Every field except format is an Option, so Json.format accepts bodies that leave them out. The
 * refined imports supply the JSON and schema codecs for the positive maxElements.
 */
case class InputRenderCaseReport(
    @description("Output format for the rendered report.")
    @encodedExample("html")
    @validate(Validator.enumeration(List("html", "markdown", "word")))
    format: String,
    @description(
      "Inline template definition used when rendering without a saved case report template. A definition is an ordered list of widgets\u2014building blocks that each render one section of the report, such as a `Text` widget for free-form Mustache content or an `ObservableList` widget for the case observables. Either `definition` or `caseReportTemplateId` is required."
    )
    definition: Option[CaseReportTemplateDefinition],
    @description(
      "ID of the saved case report template to use. Must match an existing template. Use `POST /api/v1/query` with `listCaseReportTemplate` to retrieve available templates and their IDs. Either `caseReportTemplateId` or `definition` is required."
    )
    @encodedExample("~84512")
    caseReportTemplateId: Option[EntityIdOrName],
    @description(
      "ID of the case to use for data. Use `POST /api/v1/query` with `listCase` to retrieve available cases and their IDs. If omitted, TheHive uses fake data to fill the template."
    )
    @encodedExample("~59643")
    caseId: Option[EntityIdOrName] = None,
    @description(
      "Maximum number of elements displayed per widget in the preview. Doesn't affect the number of elements included when saving or downloading the report."
    )
    @encodedExample(5) maxElements: Option[IntPositive] = None
)

object InputRenderCaseReport {
  implicit val format: OFormat[InputRenderCaseReport] = Json.format

  /**
   * validWhen passes if at least one source is defined, so a definition alone, an ID alone, or
   * both are accepted. A body with both absent fails with the given message.
   */
  implicit val schema: Schema[InputRenderCaseReport] = Schema
    .derived[InputRenderCaseReport]
    .validate(
      sttp.tapir
        .Validator
        .custom[InputRenderCaseReport](
          i => sttp.tapir.ValidationResult.validWhen(i.definition.isDefined || i.caseReportTemplateId.isDefined),
          Some("Either `definition` or `caseReportTemplateId` must be provided")
        )
    )
}
