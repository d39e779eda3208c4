/*
 * Describes the catalogue of widget kinds, field names and timeline event types that case report
 * templates may use. Each field defaults to the matching CaseReportWidget `values` sequence, so a
 * no-argument instance lists every option. The companion derives the JSON format and the Tapir
 * schema from this case class.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * The encodedExample strings only feed API documentation; nothing checks them against the default
 * `values` sequences.
 */
case class OutputCaseReportTemplateObjects(
    @description("Available widget types for use in case report templates.")
    @encodedExample("""["Text", "Image", "CustomFields", "ObservableTable", "TaskTable"]""")
    widgets: Seq[CaseReportWidget.Kind] = CaseReportWidget.Kind.values,
    @description("Available alert fields for use in alert widgets.")
    @encodedExample("""["_id", "title", "severity", "status"]""")
    alertFields: Seq[CaseReportWidget.AlertField] = CaseReportWidget.AlertField.values,
    @description("Available observable fields for use in observable widgets.")
    @encodedExample("""["dataType", "data", "tlp"]""")
    observableFields: Seq[CaseReportWidget.ObservableField] = CaseReportWidget.ObservableField.values,
    @description("Available task fields for use in task widgets.")
    @encodedExample("""["title", "status", "assignee"]""")
    taskFields: Seq[CaseReportWidget.TaskField] = CaseReportWidget.TaskField.values,
    @description("Available TTP fields for use in TTP widgets.")
    @encodedExample("""["tactic", "patternId", "description"]""")
    ttpFields: Seq[CaseReportWidget.TTPField] = CaseReportWidget.TTPField.values,
    @description("Available task log fields for use in task list widgets.")
    @encodedExample("""["message", "date", "createdBy"]""")
    logFields: Seq[CaseReportWidget.LogField] = CaseReportWidget.LogField.values,
    @description("Available event types for use in timeline widgets.")
    @encodedExample("""["Alert", "Case", "Task", "Observable"]""")
    timelineEvents: Seq[CaseReportWidget.TimelineEvents] = CaseReportWidget.TimelineEvents.values
)

object OutputCaseReportTemplateObjects {
  /**
   * The macro writes each field as a JSON array under its own name and needs implicit formats for
   * every CaseReportWidget element type.
   */
  implicit val format: OFormat[OutputCaseReportTemplateObjects] = Json.format[OutputCaseReportTemplateObjects]
  /**
   * Derivation turns the field annotations into schema descriptions and examples, and it needs a
   * schema for each element type.
   */
  implicit val schema: Schema[OutputCaseReportTemplateObjects]  = Schema.derived
}
