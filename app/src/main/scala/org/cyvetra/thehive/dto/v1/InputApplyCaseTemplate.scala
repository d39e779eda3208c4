/*
 * Describes the JSON request body for applying one case template to cases, with one flag per case
 * attribute and two lists of template tasks and pages to import. The companion object supplies the
 * tapir schema used for API documentation and the Play JSON format used to read and write the
 * body, and both see the same defaults.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName}

/**
 * Only caseTemplate has no default, so it is the one key a request must supply. Each flag defaults
 * to false and each list to empty, so leaving out every optional key asks for no updates and no
 * imports.
 */
case class InputApplyCaseTemplate(
    @description("""Name or ID of the case template to apply. Must match an existing case template.
        |Use `POST /api/v1/query` with `listCaseTemplate` to list available case templates.""".stripMargin)
    @encodedExample("Ransomware")
    caseTemplate: EntityIdOrName,
    @description("Applies the title prefix from the case template to each case.")
    @default(false)
    @encodedExample(false)
    updateTitlePrefix: Boolean = false,
    @description("Replaces each case's description with the one from the case template.")
    @default(false)
    @encodedExample(false)
    updateDescription: Boolean = false,
    @description("Applies the tags from the case template to each case.")
    @default(false)
    @encodedExample(true)
    updateTags: Boolean = false,
    @description("Applies the severity from the case template to each case.")
    @default(false)
    @encodedExample(false)
    updateSeverity: Boolean = false,
    @description("Applies the flag from the case template to each case.")
    @default(false)
    @encodedExample(false)
    updateFlag: Boolean = false,
    @description("Applies the [Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level from the case template to each case.")
    @default(false)
    @encodedExample(false)
    updateTlp: Boolean = false,
    @description("Applies the [Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level from the case template to each case.")
    @default(false)
    @encodedExample(false)
    updatePap: Boolean = false,
    @description("""Applies custom field values from the case template to each case, adding them to any
        |existing values without removing what's already set. Custom fields not defined in
        |the template remain unchanged.""".stripMargin)
    @default(false)
    @encodedExample(true)
    updateCustomFields: Boolean = false,
    @default(Seq.empty)
    @description("""IDs or titles of tasks in the case template to import into each case.
        |If empty, no tasks are imported. Must match tasks that exist in the
        |specified case template.
        |Use `POST /api/v1/query` with `listCaseTemplate` followed by a `tasks`
        |operation to retrieve available tasks, their IDs, and titles.""".stripMargin)
    @encodedExample(List("~123456789", "~987654321"))
    importTasks: Seq[EntityIdOrName] = Seq.empty,
    @default(Seq.empty)
    @description("""IDs of pages in the case template to import into each case.
        |If empty, no pages are imported. Must match page IDs that exist in the
        |specified case template.
        |Use `POST /api/v1/query` with `listCaseTemplate` followed by a `pageTemplates`
        |operation to retrieve available page IDs.""".stripMargin)
    @encodedExample(List("~111111111"))
    importPages: Seq[EntityId] = Seq.empty
)

/**
 * Implicits in a companion object are in implicit scope for this type, so tapir and Play JSON find
 * them without an import at the call site.
 */
object InputApplyCaseTemplate {
  /**
   * The derived schema picks up the description, default and encodedExample annotations on the
   * fields for the generated API docs.
   */
  implicit val schema: Schema[InputApplyCaseTemplate] = Schema.derived
  /**
   * WithDefaultValues lets absent keys take the Scala defaults, so {"caseTemplate":"Ransomware"}
   * reads as all flags false and both lists empty rather than failing on the missing Boolean keys.
   */
  implicit val format: OFormat[InputApplyCaseTemplate] = Json.using[Json.WithDefaultValues].format[InputApplyCaseTemplate]
}
