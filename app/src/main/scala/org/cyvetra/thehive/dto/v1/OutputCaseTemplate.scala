/*
 * Defines the JSON view of a case template, which holds the values given to cases created from it.
 * It pairs a Play JSON format with a tapir Schema derived from the same annotated fields. It nests
 * custom field values and task views, and each of those is read and written through its own
 * companion format.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * Only the metadata fields, `name` and `displayName` are required. All template content (prefix,
 * description, tags, summary, custom fields, tasks, page template IDs) is optional or defaults to
 * empty, so a valid template may carry nothing beyond its names.
 */
case class OutputCaseTemplate(
    @description("Internal unique identifier of the case template.")
    @encodedExample("~20480")
    _id: String,
    @description("Entity type, always `CaseTemplate`.")
    @encodedExample("CaseTemplate")
    _type: String,
    @description("Login of the user who created the case template.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the case template.")
    @encodedExample("admin@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the case template was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the case template was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Name of the case template.")
    @encodedExample("Ransomware")
    name: String,
    @description("User-facing name of the case template.")
    @encodedExample("Ransomware response")
    displayName: String,
    @description("Prefix added to the title of the cases created from the template.")
    @encodedExample("[RANSOMWARE]")
    titlePrefix: Option[String] = None,
    @description("Description given to the cases created from the template.")
    description: Option[String] = None,
    @description("Tags given to the cases created from the template.")
    @encodedExample("[\"ransomware\"]")
    tags: Set[String] = Set.empty,
    @description("Summary given to the cases created from the template.")
    summary: Option[String] = None,
    @description("Custom field values given to the cases created from the template.")
    customFields: Seq[OutputCustomFieldValue] = Nil,
    @description("Tasks created in the cases created from the template.")
    tasks: Seq[OutputTask] = Nil,
    @description("IDs of the page templates linked to the template.")
    @encodedExample("[\"~24576\"]")
    pageTemplateIds: Seq[String] = Nil,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputCaseTemplate {
  /**
   * `WithDefaultValues` turns absent keys into the declared defaults. JSON with only the metadata,
   * `name` and `displayName` reads with empty `tags`, `tasks` and `pageTemplateIds`, and with None
   * for the prefix, description and summary.
   */
  implicit val format: OFormat[OutputCaseTemplate] = Json.using[Json.WithDefaultValues].format[OutputCaseTemplate]
  implicit val schema: Schema[OutputCaseTemplate]  = Schema.derived
}
