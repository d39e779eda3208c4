/*
 * Defines the request body for a partial alert update and how it is documented and parsed. Every
 * field is an Option that defaults to None, so a client sends only the fields it wants to change.
 * Fields typed Option[UpdateOrDelete[...]] carry more than two states, and their descriptions tell
 * clients to send null to unset the value. The companion object derives a tapir Schema from the
 * fields and their annotations for the API documentation. It also builds a Play JSON OFormat that
 * falls back to the defaults for omitted keys, so decoding and documentation stay tied to the same
 * field list.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto._
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * The description and encodedExample annotations only feed the tapir schema derived in the
 * companion and change no decoding behaviour, so editing their text changes the published API docs
 * only. For example, a body of {"title":"X","severity":3} decodes to InputUpdateAlert(title =
 * Some("X"), severity = Some(3)) with all other fields None. tags, addTags and removeTags are
 * separate fields, so the type lets one request carry all three; how they are combined is decided
 * by whatever consumes this value. Adding a field needs a default of None to keep older request
 * bodies decodable.
 */
case class InputUpdateAlert(
    @description("Type of the alert. Identifies the event category and groups related alerts.")
    @encodedExample("Endpoint Detection")
    `type`: Option[String32] = None,
    @description("Source system that generated the alert.")
    @encodedExample("EDR")
    source: Option[String32] = None,
    @description("Unique reference identifier from the source system. Combined with `type` and `source`, uniquely identifies an alert.")
    @encodedExample("MDATP-2025-004512")
    sourceRef: Option[String128] = None,
    @description("External URL linking to the alert in the source system. Send `null` to unset.")
    @encodedExample("https://defender.microsoft.com/alerts/MDATP-2025-004512")
    externalLink: Option[UpdateOrDelete[String4096]] = None,
    @description("New title of the alert.")
    @encodedExample("File encrypted on CORP-LAPTOP-056")
    title: Option[String512] = None,
    @description(
      "New description of the alert. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("File encryption detected via PowerShell script (encrypt.ps1) on CORP-LAPTOP-056.")
    description: Option[Description] = None,
    @description("New severity level of the alert: 1 (Low), 2 (Medium), 3 (High), 4 (Critical).")
    @encodedExample(3)
    severity: Option[Severity] = None,
    @description("New date and time of the event that triggered the alert, as a Unix timestamp in milliseconds.")
    @encodedExample(1718532000000L)
    date: Option[Date] = None,
    @description("Date and time of the last synchronization with the source system, as a Unix timestamp in milliseconds.")
    @encodedExample(1718532000000L)
    lastSyncDate: Option[Date] = None,
    @description("""Replaces all current tags with this set. Unknown tags are automatically created.
        |Use `addTags` and `removeTags` to add or remove individual tags without replacing the full set.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("""["threat-type:file-encryption", "TheOrganization"]""")
    tags: Option[Set[String128]] = None,
    @description(
      "New [Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level: 0 (Clear), 1 (Green), 2 (Amber), 3 (Amber+Strict), 4 (Red)."
    )
    @encodedExample(2)
    tlp: Option[Tlp2] = None,
    @description("New [Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level: 0 (Clear), 1 (Green), 2 (Amber), 3 (Red).")
    @encodedExample(2)
    pap: Option[Pap] = None,
    @description("Whether to follow the alert for change notifications.")
    @encodedExample(true)
    follow: Option[Boolean] = None,
    @description("""
        |Custom field values to update on the alert. Must match existing custom fields.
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
    @description("""New alert status. Must match an existing status. To close an alert, set this
        |to a status linked to the *Closed* stage.
        |Use `POST /api/v1/query` with `listAlertStatus` to list available statuses.""".stripMargin)
    @encodedExample("InProgress")
    status: Option[String64] = None,
    @description("New summary of the triage findings. Send `null` to unset.")
    @encodedExample("File encryption detected via PowerShell on three workstations.")
    summary: Option[UpdateOrDelete[Description]] = None,
    @description(
      "Login of the user to assign the alert to. Typically an email address. If a default domain is configured in the " +
        "[authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), " +
        "a plain username is also accepted. Use `POST /api/v1/query` with `listUser` to retrieve available users and their logins. Send `null` to unassign."
    )
    @encodedExample("analyst@corp.example")
    assignee: Option[UpdateOrDelete[String128]] = None,
    @description("""Tags to add to the current set of alert tags. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("""["threat-type:file-encryption"]""")
    addTags: Option[Set[String128]] = None,
    @description("""Tags to remove from the current set of alert tags. Tags not present on the alert are silently ignored.
        |Use `GET /api/v1/alert/{alertId}` and read the `tags` field to see the current tags on the alert.""".stripMargin)
    @encodedExample("""["TheOrganization"]""")
    removeTags: Option[Set[String128]] = None
)

/**
 * Holds the implicit Schema and OFormat, which the compiler finds wherever an InputUpdateAlert
 * schema or JSON codec is required, with no import at the call site. The two library imports are
 * scoped to this object, so they affect only the derivations below.
 */
object InputUpdateAlert {
  import com.gu.ai.x.play.json.Encoders.encoder
  import com.gu.ai.x.play.json.Jsonx
  /**
   * The derivation reads every constructor field and its annotations, and it marks the Option
   * fields as optional in the generated schema. It compiles only if a Schema is in implicit scope
   * for each field type, including UpdateOrDelete, PatchCustomFields and the sized string types. A
   * new field whose type has no Schema therefore breaks the build here rather than at runtime.
   */
  implicit val schema: Schema[InputUpdateAlert] = Schema.derived[InputUpdateAlert]
  // missing fields fall back to the case class defaults
  implicit val format: OFormat[InputUpdateAlert] = Jsonx.formatCaseClassUseDefaults[InputUpdateAlert]
}
