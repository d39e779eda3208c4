/*
 * Defines the JSON body accepted when creating an alert, together with the two implicit codecs
 * built from it. The tapir Schema reads the field annotations to document the request, and the
 * play-json OFormat decodes the body into the case class. Fields with no Scala default are
 * required, while every other field falls back to its constructor default when the key is absent.
 * Neither codec checks the documented rules, such as a status or custom field having to exist;
 * that is left to whatever consumes the decoded value.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.generic.auto._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}

import java.util.Date

/**
 * Only `type`, source, sourceRef, title and description lack defaults, so a body missing any of
 * them fails to decode. For example, a body holding just those five keys decodes with severity,
 * flag, tlp and pap as None, tags as an empty Set, the three Seq fields as Nil, and date as Some
 * of a Date built while the default is applied. Because tags is a Set, duplicate tag strings in
 * the input collapse to one entry.
 */
case class InputCreateAlert(
    @description("Type of the alert. Identifies the event category and groups related alerts.")
    @encodedExample("Endpoint Detection")
    `type`: String32,
    @description("Source system that generated the alert.")
    @encodedExample("EDR")
    source: String32,
    @description("Unique reference identifier from the source system. Combined with `type` and `source`, uniquely identifies an alert.")
    @encodedExample("MDATP-2025-004512")
    sourceRef: String128,
    @description("External URL linking to the alert in the source system.")
    @encodedExample("https://defender.microsoft.com/alerts/MDATP-2025-004512")
    externalLink: Option[String4096] = None,
    @description("Short title describing the alert.")
    @encodedExample("File encrypted on CORP-LAPTOP-056")
    title: String512,
    @description("Full description of the alert. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/).")
    @encodedExample("File encryption detected via PowerShell script (encrypt.ps1) on CORP-LAPTOP-056.")
    description: Description,
    @description("Numeric severity level of the alert: 1 (Low), 2 (Medium), 3 (High), 4 (Critical).")
    @default(None, Some(Severity.Medium.value))
    @encodedExample(3)
    severity: Option[Severity] = None,
    @description("Date and time of the event that triggered the alert, as a Unix timestamp in milliseconds. If not provided, the current date is used.")
    @encodedExample(1718532000000L)
    date: Option[Date] = Some(new Date),
    @description("""Labels to categorize the alert. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("[\"threat-type:file-encryption\", \"TheOrganization\"]")
    tags: Set[String128] = Set.empty,
    @description("Marks the alert as important for quick filtering.")
    @default(None, Some(false))
    @encodedExample(false)
    flag: Option[Boolean] = None,
    @description("[Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level controlling how alert information can be shared: 0 (Clear — no restrictions), 1 (Green — community), 2 (Amber — organization and clients), 3 (Amber+Strict — organization only), 4 (Red — named recipients only).")
    @default(None, Some(Tlp2.Amber.value))
    @encodedExample(2)
    tlp: Option[Tlp2] = None,
    @description("[Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level controlling what actions can be taken with alert information: 0 (Clear — no restrictions), 1 (Green — active actions allowed), 2 (Amber — passive checks only), 3 (Red — non-detectable actions only).")
    @default(None, Some(Pap.Amber.value))
    @encodedExample(2)
    pap: Option[Pap] = None,
    @description("""|Custom field values to set on the alert. Must match existing custom fields.
         |Use `GET /api/v1/customField` to list available custom fields.
         |
         |Two formats are accepted:
         |- Object format — display order can't be specified: `{"threat-type": "Malware", "severity-level": 3}`
         |- Array format — supports display ordering: `[{"name": "threat-type", "value": "Malware", "order": 0}, {"name": "severity-level", "value": 3, "order": 1}]`""".stripMargin)
    customFields: Seq[InputCustomFieldValue] = Nil,
    @description("Brief summary of the triage findings. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/).")
    @encodedExample("File encryption detected via PowerShell on three workstations.")
    summary: Option[Description] = None,
    @description("""Name of the alert status to apply. Must match an existing status.
        |Use `POST /api/v1/query` with `listAlertStatus` to list available statuses.""".stripMargin)
    @default(None, Some("New"))
    @encodedExample("New")
    status: Option[String64] = None,
    @description("Login of the user to assign the alert to. Typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), a plain username is also accepted. Use `POST /api/v1/query` with `listUser` to retrieve available users and their logins. If omitted, the alert is unassigned.")
    @encodedExample("analyst@company.example")
    assignee: Option[String128] = None,
    @description("""Name of the case template to apply when creating a case from this alert. Applies the template's tasks, custom fields, and pages. Must match an existing case template.
        |Use `POST /api/v1/query` with `listCaseTemplate` to list available case templates.""".stripMargin)
    @encodedExample("Ransomware Investigation")
    caseTemplate: Option[String128] = None,
    @description("Observables to attach to the alert. Can also be added after creation with `POST /api/v1/alert/{alertId}/observable`.")
    observables: Seq[InputCreateObservable] = Nil,
    @description("Tactics, techniques, and procedures (TTPs) to link to the alert based on the MITRE ATT&CK framework.")
    procedures: Seq[InputProcedure] = Nil
)

/**
 * Placing the implicits in the companion puts them in implicit scope wherever InputCreateAlert is
 * needed, so callers need no import to find them.
 */
object InputCreateAlert {
  /**
   * Derivation turns the description, encodedExample and default annotations into documentation
   * only, and they play no part in decoding. Each default annotation pairs a None value with an
   * encoded default, so the docs can show Medium, Amber, false or "New" while the decoded field is
   * still None. Schemas for nested field types come from the generic auto import or from implicits
   * in scope.
   */
  implicit val schema: Schema[InputCreateAlert] = Schema.derived
  /**
   * WithDefaultValues makes an absent key take the constructor default. Without it, missing tags,
   * customFields, observables or procedures would be a read error instead of empty, and a missing
   * date would read as None instead of the current time.
   */
  implicit val format: OFormat[InputCreateAlert] = Json.using[Json.WithDefaultValues].format[InputCreateAlert]
}
