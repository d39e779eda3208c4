/*
 * Describes the request body for creating a case in the v1 API and how it is read and documented.
 * A case class lists every field with tapir annotations for the generated API docs: descriptions,
 * examples, documented defaults and enum validators. Its companion derives the tapir Schema from
 * those annotations and builds a Play JSON OFormat that reads missing keys from the constructor
 * defaults. Only title and description are required; every other field defaults to None, an empty
 * Set or Nil. The @default annotations only document values such as Medium severity, Amber TLP and
 * PAP, status "New" and flag false, while the field itself stays None.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations._

import java.util.Date

/**
 * Optional settings are Option so that a key left out of the request can be told apart from one
 * given explicitly. For tasks and pages, Option[Seq] also separates an omitted list (None) from an
 * explicitly empty one (Some(Nil)). Tags is a Set, so a tag sent twice is kept once. The
 * enumeration validators on taskRule and observableRule allow only None, Some("manual") or
 * Some("autoShare"), and they are tapir schema rules. The Play format below is built by its own
 * macro and does not consult them, so a JSON read alone accepts any string there.
 */
case class InputCreateCase(
    @description("Title of the case.")
    @encodedExample("Suspicious Ransomware Activity")
    title: String512,
    @description("Details of the case. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/).")
    @encodedExample("File encryption via PowerShell script (encrypt.ps1) detected on multiple workstations.")
    description: Description,
    @description("Numeric severity level of the case: 1 (Low), 2 (Medium), 3 (High), 4 (Critical).")
    @default(None, Some(Severity.Medium.value))
    @encodedExample(3)
    severity: Option[Severity] = None,
    @description("Start date of the incident. Expected format: Unix timestamp in milliseconds. Defaults to the current date. Used for KPI calculations.")
    @encodedExample(1748736000000L)
    startDate: Option[Date] = None,
    @description("End date of the incident. Expected format: Unix timestamp in milliseconds. Used for KPI calculations.")
    @encodedExample(1748995200000L)
    endDate: Option[Date] = None,
    @description("""Labels to categorize the case. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("""["file-encryption", "TheOrganization"]""")
    tags: Set[String128] = Set.empty,
    @description("Marks the case as important for quick filtering.")
    @default(None, Some(false))
    @encodedExample(false)
    flag: Option[Boolean] = None,
    @description(
      "[Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level controlling how case information can be shared: 0 (Clear — no restrictions), 1 (Green — community), 2 (Amber — organization and clients), 3 (Amber+Strict — organization only), 4 (Red — named recipients only)."
    )
    @default(None, Some(Tlp2.Amber.value))
    @encodedExample(2)
    tlp: Option[Tlp2] = None,
    @description(
      "[Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level controlling what actions can be taken with case information: 0 (Clear — no restrictions), 1 (Green — active actions allowed), 2 (Amber — passive checks only), 3 (Red — non-detectable actions only)."
    )
    @default(None, Some(Pap.Amber.value))
    @encodedExample(2)
    pap: Option[Pap] = None,
    @description("""Name of the case status to apply. Must match an existing status.
        |Use `POST /api/v1/query` with `listCaseStatus` to list available statuses.""".stripMargin)
    @default(None, Some("New"))
    @encodedExample("New")
    status: Option[String64] = None,
    @description("Brief summary of the investigation findings. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/).")
    @description("Brief summary of the investigation findings. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/).")
    @encodedExample(
      "File encryption via PowerShell script (encrypt.ps1) on multiple workstations. Propagation detected before isolation. 632 files encrypted."
    )
    summary: Option[Description] = None,
    @description(
      "Login of the user to assign the case to. Typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), a plain username is also accepted. Use `POST /api/v1/query` with `listUser` to retrieve available users and their logins. If omitted, the case is unassigned."
    )
    @encodedExample("lucas@example.com")
    assignee: Option[String128] = None,
    access: Option[Access] = None,
    @description("""|Custom field values to set on the case. Must match existing custom fields.
         |Use `GET /api/v1/customField` to list available custom fields.
         |
         |Two formats are accepted:
         |- Object format — display order can't be specified: `{"threat-type": "Malware", "severity-level": 3}`
         |- Array format — supports display ordering: `[{"name": "threat-type", "value": "Malware", "order": 0}, {"name": "severity-level", "value": 3, "order": 1}]`""".stripMargin)
    customFields: Seq[InputCustomFieldValue] = Nil,
    @description(
      """Name or ID of the case template to use. Applies the template's tasks, custom fields, and pages. Must match an existing case template.
        |Use `POST /api/v1/query` with `listCaseTemplate` to list available case templates.""".stripMargin
    )
    @encodedExample("Ransomware")
    caseTemplate: Option[String128] = None,
    @description(
      "Tasks to create in the case. A task represents one or more actions, called task logs, that must be completed during the investigation. If omitted and a case template is provided, the template's tasks are applied instead."
    )
    tasks: Option[Seq[InputCreateTask]] = None,
    @description("""Pages to create in the case for structured documentation such as lessons learned, investigation reports, or meeting notes. [Case pages are temporary](https://docs.vendor.example/thehive/user-guides/knowledge-base/about-case-pages/#permanent-vs-temporary-documentation): they're scoped to the active investigation and can't be searched.
        |If omitted and a case template is provided, the template's pages are applied instead.""".stripMargin)
    pages: Option[Seq[InputCreatePage]] = None,
    @description(
      "Per-organization sharing configuration for this case. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) for specific linked organizations."
    )
    sharingParameters: Seq[InputShare] = Nil,
    @description(
      "Enum: `autoShare` `manual`<br>Task-sharing rule for the owner organization: `autoShare` shares new tasks with every sharing organization automatically, `manual` requires explicit sharing per task. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @validate(sttp.tapir.Validator.enumeration(List(None, Some("manual"), Some("autoShare"))))
    @encodedExample("manual")
    taskRule: Option[String] = None,
    @description(
      "Enum: `autoShare` `manual`<br>Observable-sharing rule for the owner organization: `autoShare` shares new observables with every sharing organization automatically, `manual` requires explicit sharing per observable. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @validate(sttp.tapir.Validator.enumeration(List(None, Some("manual"), Some("autoShare"))))
    @encodedExample("manual")
    observableRule: Option[String] = None
)

/**
 * The companion holds the two implicits that let this type be both documented by tapir and read
 * and written as JSON. Because both are implicit vals on the companion, they are found wherever
 * InputCreateCase is used without an import.
 */
object InputCreateCase {
  /**
   * The derivation reads the field annotations at compile time to build descriptions, examples,
   * defaults and validators. It needs implicit Schemas for String512, Description, Severity, Tlp2,
   * Pap, Access and the nested input types, brought in by the dto._ import.
   */
  implicit val schema: Schema[InputCreateCase]    = Schema.derived
  implicit val format: OFormat[InputCreateCase]   = Json.using[Json.WithDefaultValues].format[InputCreateCase]
}
