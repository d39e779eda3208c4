/*
 * Models the JSON body of a case update in the v1 API, where every field is optional and defaults
 * to None, so a client sends only the fields it wants to change. The companion object derives two
 * things from the same case class. A tapir Schema turns the field annotations into API
 * documentation, examples and validators. A play-json OFormat reads and writes the same shape.
 * Fields that can be cleared wrap their value in UpdateOrDelete, which gives three states: absent,
 * set to a new value, or explicitly unset.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto._
import play.api.libs.json.OFormat
import sttp.tapir.Schema.annotations.{description, encodedExample, validate}
import sttp.tapir._

import java.util.Date

/**
 * Each of the eighteen fields is an Option defaulting to None, and None means "leave unchanged".
 * For endDate, summary, assignee and impactStatus there is a second layer.
 * Some(UpdateOrDelete.Update(x)) sets a value and Some(UpdateOrDelete.Delete) clears it, which the
 * impactStatus enumeration spells out as allowed values. The tags field and the addTags and
 * removeTags fields sit side by side, and nothing in this class stops a request from carrying all
 * three at once. The enumeration validators on impactStatus, taskRule and observableRule list None
 * among the allowed values, so leaving those fields out passes validation. Adding a new field
 * safely means giving it a None default, or the JSON format below starts requiring it.
 */
case class InputUpdateCase(
    @description("New title of the case.")
    @encodedExample("Suspicious Ransomware Activity — CORP-LAPTOP-056")
    title: Option[String512] = None,
    @description(
      "New details of the case. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("File encryption via PowerShell script (encrypt.ps1) detected on multiple workstations.")
    description: Option[Description] = None,
    @description("New severity level of the case: 1 (Low), 2 (Medium), 3 (High), 4 (Critical).")
    @encodedExample(3)
    severity: Option[Severity] = None,
    @description("New start date of the incident. Expected format: Unix timestamp in milliseconds.")
    @encodedExample(1748736000000L)
    startDate: Option[Date] = None,
    @description("New end date of the incident. Expected format: Unix timestamp in milliseconds. Send `null` to unset.")
    @encodedExample(1748995200000L)
    endDate: Option[UpdateOrDelete[Date]] = None,
    @description("""Replaces all current tags with this set. Unknown tags are automatically created.
        |Use `addTags` and `removeTags` to add or remove individual tags without replacing the full set.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("[\"file-encryption\", \"TheOrganization\"]")
    tags: Option[Set[String128]] = None,
    @description("Marks the case as important for quick filtering.")
    @encodedExample(false)
    flag: Option[Boolean] = None,
    @description(
      "New [Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level: 0 (Clear), 1 (Green), 2 (Amber), 3 (Amber+Strict), 4 (Red)."
    )
    @encodedExample(2)
    tlp: Option[Tlp2] = None,
    @description(
      "New [Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level: 0 (Clear), 1 (Green), 2 (Amber), 3 (Red)."
    )
    @encodedExample(2)
    pap: Option[Pap] = None,
    @description("""New case status. Must match an existing status. To close a case, set this
        |to a status linked to the *Closed* stage.
        |Use `POST /api/v1/query` with `listCaseStatus` to list available statuses.""".stripMargin)
    @encodedExample("InProgress")
    status: Option[String64] = None,
    @description("New investigation summary. Send `null` to unset.")
    @encodedExample(
      "File encryption via PowerShell script (encrypt.ps1) on multiple workstations. Propagation detected before isolation. 632 files encrypted."
    )
    summary: Option[UpdateOrDelete[Description]] = None,
    @description(
      "Login of the user to assign the case to. Typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), a plain username is also accepted. Use `POST /api/v1/query` with `listUser` to retrieve available users and their logins. Send `null` to unassign."
    )
    @encodedExample("analyst@company.example")
    assignee: Option[UpdateOrDelete[String128]] = None,
    @description(
      "Enum: `NoImpact` `WithImpact` `NotApplicable`<br>Verdict on whether the incident had real consequences for the organization. Required when you close a case with a status whose `requiresImpact` field is `true`. TheHive rejects the update if you send it while closing a case with a status that doesn't require an impact. Use `POST /api/v1/query` with `listCaseStatus` to check which statuses require an impact. `WithImpact` means the incident caused damage or data loss. `NoImpact` means it was resolved without consequences. `NotApplicable` means the concept doesn't apply to this case. Send `null` to unset."
    )
    @encodedExample("NotApplicable")
    @validate(
      Validator.enumeration(
        List[Option[UpdateOrDelete[String]]](
          None,
          Some(UpdateOrDelete.Delete),
          Some(UpdateOrDelete.Update("NoImpact")),
          Some(UpdateOrDelete.Update("WithImpact")),
          Some(UpdateOrDelete.Update("NotApplicable"))
        )
      )
    )
    impactStatus: Option[UpdateOrDelete[String]] = None,
    @description("""Custom field values to update on the case. Must match existing custom fields.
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
      "Enum: `autoShare` `manual`<br>New task-sharing rule for the owner organization: `autoShare` shares new tasks with every sharing organization automatically, `manual` requires explicit sharing per task. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @validate(Validator.enumeration(List(None, Some("autoShare"), Some("manual"))))
    @encodedExample("manual")
    taskRule: Option[String] = None,
    @description(
      "Enum: `autoShare` `manual`<br>New observable-sharing rule for the owner organization: `autoShare` shares new observables with every sharing organization automatically, `manual` requires explicit sharing per observable. Overrides the [organization-level sharing rules](https://docs.vendor.example/thehive/administration/organizations/about-organizations-sharing-rules/)."
    )
    @validate(Validator.enumeration(List(None, Some("autoShare"), Some("manual"))))
    @encodedExample("manual")
    observableRule: Option[String] = None,
    @description("""Tags to add to the current set of case tags. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("[\"ransomware\", \"endpoint\"]")
    addTags: Option[Set[String128]] = None,
    @description("""Tags to remove from the current set of case tags. Tags not present on the case are silently ignored.
        |Use `GET /api/v1/case/{idOrName}` and read the `tags` field to see the current tags on the case.""".stripMargin)
    @encodedExample("[\"file-encryption\"]")
    removeTags: Option[Set[String128]] = None
)

/**
 * Holds the implicit Schema and OFormat that tapir and play-json look up by type when
 * InputUpdateCase is used as a request body. Both are derived from the field list, so adding,
 * renaming or reordering a field changes the documented schema and the accepted JSON together.
 */
object InputUpdateCase {
  /**
   * Schema.derived builds the schema from the case class fields and picks up the description,
   * encodedExample and validate annotations on each field. The Validator.enumeration checks become
   * part of request decoding. For example, taskRule "share" is not one of None, Some("autoShare")
   * or Some("manual"), so the request fails validation instead of reaching the handler. An
   * impactStatus of "Closed" is rejected the same way, because only the three Update values and
   * Delete are listed. The enumeration lists hold the decoded Option values, so they must stay in
   * step with the field types.
   */
  implicit val schema: Schema[InputUpdateCase]   = Schema.derived
  /**
   * formatCaseClassUseDefaults falls back to a field's default when its key is missing, rather
   * than failing as a plain derived format would. For example, a body of {"flag": true} decodes to
   * InputUpdateCase(flag = Some(true)) with every other field None. The imported Jsonx encoder
   * implicit is what this macro uses to map field names to JSON keys, so keys match the Scala
   * names exactly, such as addTags and observableRule.
   */
  implicit val format: OFormat[InputUpdateCase] = Jsonx.formatCaseClassUseDefaults[InputUpdateCase]
}
