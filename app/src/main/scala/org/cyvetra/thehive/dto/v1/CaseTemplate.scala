/*
 * Defines three request bodies for case templates: one to create a template, one to patch it, and
 * one to replace its page-template links. Each companion object pairs a Play JSON OFormat, which
 * reads and writes the body, with a tapir Schema derived from the same class. The field
 * annotations (@description, @encodedExample, @default) feed that schema's API documentation and
 * do not affect JSON decoding. For create, only the name is required; for update, every field is
 * an Option, so the same class can carry any subset of changes.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations._

case class InputCreateCaseTemplate(
    @description("Name of the case template, must be unique in your organization.")
    @encodedExample("Ransomware Response")
    name: String128,
    @description("Name shown to users when selecting this template. Defaults to the template name if not specified.")
    @encodedExample("Ransomware Response")
    displayName: Option[String128],
    @description(
      "Prefix automatically added to case titles when the template is applied. Add a hyphen after the prefix to separate it from the case title."
    )
    @encodedExample("RAN-")
    titlePrefix: Option[String64],
    @description(
      "Default description for cases. Supports [TheHive-flavored Markdown](https://docs.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("## Summary\n\nRansomware infection detected. Containment and eradication required.")
    description: Option[Description],
    @description("Default severity level for cases: 1 (Low), 2 (Medium), 3 (High), 4 (Critical).")
    @encodedExample(3) severity: Option[Severity] = None,
    @description("""Default tags for cases. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing free-form tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("[\"ransomware\", \"TheOrganization\"]")
    tags: Set[String128] = Set.empty,
    @description("Marks cases as important by default.")
    @default(Some(false))
    @encodedExample(false) flag: Option[Boolean] = None,
    @description(
      "Default [Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level for cases controlling how case information can be shared: 0 (Clear \u2014 no restrictions), 1 (Green \u2014 community), 2 (Amber \u2014 organization and clients), 3 (Amber+Strict \u2014 organization only), 4 (Red \u2014 named recipients only)."
    )
    @encodedExample(2) tlp: Option[Tlp2] = None,
    @description(
      "Default [Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level for cases controlling what actions can be taken with case information: 0 (Clear \u2014 no restrictions), 1 (Green \u2014 active actions allowed), 2 (Amber \u2014 passive checks only), 3 (Red \u2014 non-detectable actions only)."
    )
    @encodedExample(2) pap: Option[Pap] = None,
    @description(
      "Default summary for cases. Supports [TheHive-flavored Markdown](https://docs.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("Ransomware case opened following detection of file encryption activity.")
    summary: Option[Description] = None,
    @description(
      "Task templates to include in this case template. A task represents one or more actions, called task logs, that must be completed during the investigation. These tasks are automatically created on cases when the template is applied."
    )
    tasks: Seq[InputCreateTask] = Nil,
    @deprecated
    @description("Use `pageTemplates` instead.")
    pageTemplateIds: Seq[EntityIdOrName] = Nil,
    @description("""|Default custom field values for cases. Must match existing custom fields.
         |Use `GET /api/v1/customField` to list available custom fields.
         |
         |Two formats are accepted:
         |- Object format — display order can't be specified: `{"threat-type": "Malware", "severity-level": 3}`
         |- Array format — supports display ordering: `[{"name": "threat-type", "value": "Malware", "order": 0}, {"name": "severity-level", "value": 3, "order": 1}]`""".stripMargin)
    customFields: Seq[InputCustomFieldValue] = Nil,
    @description(
      "Pages enable the creation and sharing of valuable information within a team on a case. Pages to include in this case template are automatically created on cases when the template is applied. Preferred over the deprecated `pageTemplateIds` field."
    )
    pageTemplates: Seq[InputCreatePage] = Nil
)

/**
 * JSON and schema instances for the creation body, found implicitly wherever the body is parsed or
 * documented.
 */
object InputCreateCaseTemplate {
  /**
   * WithDefaultValues makes the reader use constructor defaults for absent keys. For example,
   * {"name":"X"} decodes with tags = Set.empty and tasks = Nil. Without it, a body missing a
   * non-Option field such as tags would fail with a missing-path error.
   */
  implicit val format: OFormat[InputCreateCaseTemplate] = Json.using[Json.WithDefaultValues].format[InputCreateCaseTemplate]
  /**
   * Derived at compile time from the case class and its annotations. This needs Schema instances
   * for every field type, such as String128 and InputCreateTask, to be in implicit scope.
   */
  implicit val schema: Schema[InputCreateCaseTemplate]  = Schema.derived
}

/**
 * Patch body in which every field defaults to None, so {} decodes to an update that changes
 * nothing. None means leave the field as it is. Fields wrapped in UpdateOrDelete are those whose
 * descriptions document null as clearing the value. name, displayName, flag, tags and tasks have
 * no such wrapper. tags and tasks are documented as full replacements rather than merges.
 * titlePrefix takes StringEmpty64 here, while creation takes String64. customFields uses
 * PatchCustomFields so that the object, array and field:value forms described above can all be
 * carried.
 */
case class InputUpdateCaseTemplate(
    @description("New name for the case template, must be unique in your organization.")
    @encodedExample("Ransomware Response")
    name: Option[String128] = None,
    @description("New display name shown to users when selecting this template.")
    @encodedExample("Ransomware Response")
    displayName: Option[String128] = None,
    @description("New prefix for case titles. Send `null` to remove the prefix.")
    @encodedExample("RAN-")
    titlePrefix: Option[UpdateOrDelete[StringEmpty64]] = None,
    @description(
      "New default description for cases. Supports [TheHive-flavored Markdown](https://docs.example/thehive/user-guides/thehive-flavored-markdown/). Send `null` to clear this field."
    )
    @encodedExample("## Summary\n\nRansomware infection detected. Containment and eradication required.")
    description: Option[UpdateOrDelete[Description]] = None,
    @description("New default severity level for cases: 1 (Low), 2 (Medium), 3 (High), 4 (Critical). Send `null` to clear this field.")
    @encodedExample(3) severity: Option[UpdateOrDelete[Severity]] = None,
    @description("""Replaces the template's current tag list with this set. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing free-form tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("[\"ransomware\", \"TheOrganization\"]")
    tags: Option[Set[String128]] = None,
    @description("Marks cases as important by default.")
    @encodedExample(false) flag: Option[Boolean] = None,
    @description(
      "New default [Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level for cases: 0 (Clear), 1 (Green), 2 (Amber), 3 (Amber+Strict), 4 (Red). Send `null` to clear this field."
    )
    @encodedExample(2) tlp: Option[UpdateOrDelete[Tlp2]] = None,
    @description(
      "New default [Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level for cases: 0 (Clear), 1 (Green), 2 (Amber), 3 (Red). Send `null` to clear this field."
    )
    @encodedExample(2) pap: Option[UpdateOrDelete[Pap]] = None,
    @description(
      "New default summary for cases. Supports [TheHive-flavored Markdown](https://docs.example/thehive/user-guides/thehive-flavored-markdown/). Send `null` to clear this field."
    )
    @encodedExample("Ransomware case opened following detection of file encryption activity.")
    summary: Option[UpdateOrDelete[Description]] = None,
    @description("""Custom fields to update. Must match existing custom fields.
        |Use `GET /api/v1/customField` to list available custom fields.
        |
        |Several formats are accepted, with different behaviors:
        |
        |Replacements
        |
        |- To replace all values of a custom field with a single value — Object format.
        |Overwrites the current values of each listed custom field. Fields not listed are left untouched.
        |`{"threat-type": "Malware", "detection-source": "EDR"}`
        |- To replace all values of a custom field with one or more values — Array format.
        |Overwrites the current values of each listed custom field. Fields not listed are deleted.
        |`[{"name": "threat-type", "value": "Malware", "order": 0}, {"name": "threat-type", "value": "Ransomware", "order": 1}, {"name": "detection-source", "value": "EDR", "order": 2}]`
        |- To replace one specific value inside a custom field with one or more values — Object format with a field:value key.
        |Only the targeted value changes. Every other value in that custom field is kept, and fields not listed are left untouched.
        |`{"threat-type:Malware":"Ransomware"}` or `{"threat-type:Malware":["Ransomware", "Spyware"]}`
        |
        |Additions
        |
        |To add one or more values to a custom field without touching its existing values — Object format with an empty target.
        |The trailing colon means that no value is targeted, so the new value is appended.
        |
        |`{"threat-type:": "Malware"}` or `{"threat-type:": ["Malware", "Ransomware"]}`
        |
        |Deletions
        |
        |To delete one specific value from a custom field — Object format with an empty replacement.
        |Only the targeted value is removed. Every other value in that field is kept.
        |
        |`{"threat-type:Malware": ""}`""".stripMargin)
    customFields: Option[PatchCustomFields] = None,
    @description(
      "Replaces the template's current task list with this set. A task represents one or more actions, called task logs, that must be completed during the investigation."
    )
    tasks: Option[Seq[InputCreateTask]] = None
)

/**
 * JSON and schema instances for the patch body.
 */
object InputUpdateCaseTemplate {
  /**
   * Uses the Jsonx case-class format with constructor defaults, so any key left out of the request
   * body takes its None default instead of failing.
   */
  implicit val format: OFormat[InputUpdateCaseTemplate] = Jsonx.formatCaseClassUseDefaults[InputUpdateCaseTemplate]
  /**
   * Derived like the creation schema. The Option and UpdateOrDelete wrappers need their own Schema
   * instances in implicit scope for this to compile.
   */
  implicit val schema: Schema[InputUpdateCaseTemplate]  = Schema.derived
}

/**
 * Replaces the full set of page-template links on a case template. The list has no default, so the
 * key must be present. The description documents an empty array as removing every link. A Seq
 * keeps duplicates and order exactly as sent.
 */
case class InputLinkPageTemplatesToCaseTemplate(
    @description(
      "IDs of the page templates to link to the case template. Must match existing page templates. Use `POST /api/v1/query` with `listPageTemplate` to retrieve available page templates and their IDs. Pass an empty array to remove all links."
    )
    @encodedExample("[\"~84123\", \"~84456\"]")
    pageTemplateIds: Seq[EntityId]
)

/**
 * JSON and schema instances for the link body.
 */
object InputLinkPageTemplatesToCaseTemplate {
  /**
   * Plain Json.format with no default handling, so a body without pageTemplateIds is rejected as a
   * JsError rather than read as an empty list.
   */
  implicit val format: OFormat[InputLinkPageTemplatesToCaseTemplate] = Json.format[InputLinkPageTemplatesToCaseTemplate]
  /**
   * Derived from the single annotated field, so the API docs show the ID-list example.
   */
  implicit val schema: Schema[InputLinkPageTemplatesToCaseTemplate]  = Schema.derived
}
