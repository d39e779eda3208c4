/*
 * Request body for turning an alert into a case: every field can be overridden and none is
 * required. The case class carries both the wire shape and the API documentation, since its tapir
 * annotations feed the derived Schema. The companion supplies two implicits: the Schema that
 * describes the endpoint, and the Play JSON OFormat that actually reads and writes bodies. Both
 * are derived from the field list, so adding, renaming or retyping a field changes the documented
 * contract and the JSON parser together.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations._
import sttp.tapir.Validator
import sttp.tapir.generic.auto._

import java.util.Date

case class InputCreateCaseFromAlert(
    @description("Title of the case. When omitted, the alert title is used.")
    @encodedExample("Suspicious Ransomware Activity")
    title: Option[String512] = None,
    @description(
      "Details of the case. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/). When omitted, the alert description is used."
    )
    @encodedExample("File encryption via PowerShell script (encrypt.ps1) detected on multiple workstations.")
    description: Option[Description] = None,
    @description(
      "Numeric severity level of the case: 1 (Low), 2 (Medium), 3 (High), 4 (Critical). When omitted, the alert severity is used."
    )
    @default(None, Some(Severity.Medium.value))
    @encodedExample(3) severity: Option[Severity] = None,
    @description("Start date of the incident. Unix timestamp in milliseconds. When omitted, the alert date is used.")
    @encodedExample(1748736000000L) startDate: Option[Date] = None,
    @description("End date of the incident. Unix timestamp in milliseconds.")
    @encodedExample(1748995200000L) endDate: Option[Date] = None,
    @description(
      """Labels to categorize the case. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.
        |When omitted, the alert tags are used.""".stripMargin
    )
    @encodedExample("[\"file-encryption\", \"TheOrganization\"]")
    tags: Option[Set[String128]] = None,
    @description("Marks the case as important for quick filtering.")
    @default(None, Some(false))
    @encodedExample(false) flag: Option[Boolean] = None,
    @description(
      "[Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level controlling how case information can be shared: 0 (Clear — no restrictions), 1 (Green — community), 2 (Amber — organization and clients), 3 (Amber+Strict — organization only), 4 (Red — named recipients only). When omitted, the alert TLP is used."
    )
    @default(None, Some(Tlp2.Amber.value))
    @encodedExample(2) tlp: Option[Tlp2] = None,
    @description(
      "[Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level controlling what actions can be taken with case information: 0 (Clear — no restrictions), 1 (Green — active actions allowed), 2 (Amber — passive checks only), 3 (Red — non-detectable actions only). When omitted, the alert PAP is used."
    )
    @default(None, Some(Pap.Amber.value))
    @encodedExample(2) pap: Option[Pap] = None,
    @description("""Name of the case status to apply. Must match an existing status.
        |Use `POST /api/v1/query` with `listCaseStatus` to list available statuses.""".stripMargin)
    @default(None, Some("New"))
    @encodedExample("New")
    status: Option[String64] = None,
    @description(
      "Brief summary of the investigation findings. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample(
      "File encryption via PowerShell script (encrypt.ps1) on multiple workstations. Propagation detected before isolation. 632 files encrypted."
    )
    summary: Option[Description] = None,
    @description(
      "Login of the user to assign the case to. Typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), a plain username is also accepted. Use `POST /api/v1/query` with `listUser` to retrieve available users and their logins. If omitted, the case is unassigned."
    )
    @encodedExample("lucas@example.com")
    assignee: Option[String128] = None,
    @description(
      """|Custom field values to set on the case. Must match existing custom fields.
         |Use `GET /api/v1/customField` to list available custom fields.
         |
         |Two formats are accepted:
         |- Object format — display order can't be specified: `{"threat-type": "Malware", "severity-level": 3}`
         |- Array format — supports display ordering: `[{"name": "threat-type", "value": "Malware", "order": 0}, {"name": "severity-level", "value": 3, "order": 1}]`""".stripMargin
    )
    customFields: Option[Seq[InputCustomFieldValue]] = None,
    @description("""Name or ID of the case template to use. Applies the template's tasks, custom fields, and pages.
        |Must match an existing case template. Use `POST /api/v1/query` with `listCaseTemplate` to list available case templates.""".stripMargin)
    @encodedExample("Ransomware")
    caseTemplate: Option[String128] = None,
    @description("Additional tasks to create in the case, on top of any tasks inherited from the alert or a case template.")
    tasks: Option[Seq[InputCreateTask]] = None,
    @description("Additional pages to create in the case. Pages are collaborative notes attached to the case for sharing information within the team during an investigation, such as lessons learned or meeting notes.")
    pages: Option[Seq[InputCreatePage]] = None,
    @description(
      "Per-organization sharing configuration for this case. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/) for specific linked organizations."
    )
    sharingParameters: Seq[InputShare] = Nil,
    @description(
      "Enum: `autoShare` `manual`<br>Task-sharing rule for the owner organization: `autoShare` shares new tasks with every sharing organization automatically, `manual` requires explicit sharing per task. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @validate(Validator.enumeration(List(None, Some("manual"), Some("autoShare"))))
    @encodedExample("manual")
    taskRule: Option[String] = None,
    @description(
      "Enum: `autoShare` `manual`<br>Observable-sharing rule for the owner organization: `autoShare` shares new observables with every sharing organization automatically, `manual` requires explicit sharing per observable. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @validate(Validator.enumeration(List(None, Some("manual"), Some("autoShare"))))
    @encodedExample("manual")
    observableRule: Option[String] = None
)

/**
 * The companion holds the implicit Schema and OFormat. Because it is the companion, implicit
 * search finds both wherever the type is needed, without an import.
 */
object InputCreateCaseFromAlert {
  /**
   * This derivation reads the annotations on the constructor parameters: description,
   * encodedExample, default and validate. It needs an implicit Schema for every field type in
   * scope. Nested input types without an explicit Schema are derived through the generic.auto
   * import.
   */
  implicit val schema: Schema[InputCreateCaseFromAlert]  = Schema.derived
  /**
   * WithDefaultValues makes the macro use a parameter's default when its key is absent. That
   * matters mainly for sharingParameters: without it, a body omitting that key would fail to
   * decode instead of yielding Nil. Option fields decode to None when absent either way. When
   * writing, None fields are left out of the output object. Compilation requires a Reads and
   * Writes for every field type, including the String wrapper types and nested inputs.
   */
  implicit val format: OFormat[InputCreateCaseFromAlert] = Json.using[Json.WithDefaultValues].format[InputCreateCaseFromAlert]
}
