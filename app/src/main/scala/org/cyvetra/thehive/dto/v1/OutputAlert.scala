/*
 * Defines the JSON view of an alert sent to API clients, pairing a Jsonx-built Play JSON format
 * with a tapir Schema derived from the same annotated fields. The class carries the alert's source
 * data, its status lifecycle dates and the durations measured between them. The numeric severity,
 * TLP and PAP levels travel alongside separate label strings. Optional and collection fields have
 * defaults, which the format substitutes when the JSON it reads lacks them.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.{JsObject, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * Jsonx builds the format for this 38-field class. Reading requires keys such as `newDate`,
 * `observableCount` and `timeToDetect`, while `inProgressDate`, `closedDate`, `importedDate` and
 * the other durations may be absent. The backquoted `type` field is written under the plain key
 * `type`. Per their descriptions, the durations are differences of millisecond timestamps: an
 * alert dated 1748476800000 and created at 1748477100000 has a `timeToDetect` of 300000, five
 * minutes.
 */
case class OutputAlert(
    @description("Internal unique identifier of the alert.")
    @encodedExample("~40964184")
    _id: String,
    @description("Entity type, always `Alert`.")
    @encodedExample("Alert")
    _type: String,
    @description("Login of the user who created the alert.")
    @encodedExample("soc-integration@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the alert.")
    @encodedExample("lucas@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the alert was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    _createdAt: Date,
    @description("Date and time when the alert was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    _updatedAt: Option[Date] = None,
    @description("Type of the alert.")
    @encodedExample("edr")
    `type`: String,
    @description("Source of the alert.")
    @encodedExample("CrowdStrike")
    source: String,
    @description("Reference of the alert in its source.")
    @encodedExample("CS-2025-0042")
    sourceRef: String,
    @description("Link to the alert in its source.")
    @encodedExample("https://falcon.example.com/detections/CS-2025-0042")
    externalLink: Option[String] = None,
    @description("Title of the alert.")
    @encodedExample("Ransomware activity detected on CORP-LAPTOP-056")
    title: String,
    @description("Description of the alert.")
    @encodedExample("File encryption via PowerShell script detected.")
    description: String,
    @description("Severity: 1 (low), 2 (medium), 3 (high) or 4 (critical).")
    @encodedExample(3)
    severity: Int,
    @description("Label of the severity.")
    @encodedExample("HIGH")
    severityLabel: String,
    @description("Date of the alert. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    date: Date,
    @description("Tags of the alert.")
    @encodedExample("[\"ransomware\"]")
    tags: Set[String] = Set.empty,
    @description("Traffic Light Protocol level: 0 (clear), 1 (green), 2 (amber), 3 (amber+strict) or 4 (red).")
    @encodedExample(2)
    tlp: Int,
    @description("Label of the TLP level.")
    @encodedExample("AMBER")
    tlpLabel: String,
    @description("Permissible Actions Protocol level: 0 (clear), 1 (green), 2 (amber) or 3 (red).")
    @encodedExample(2)
    pap: Int,
    @description("Label of the PAP level.")
    @encodedExample("AMBER")
    papLabel: String,
    @description("Whether updates of the alert in its source update the alert.")
    @encodedExample(true)
    follow: Boolean,
    @description("Custom field values of the alert.")
    customFields: Seq[OutputCustomFieldValue] = Nil,
    @description("Name of the case template used when a case is created from the alert.")
    @encodedExample("Ransomware")
    caseTemplate: Option[String] = None,
    @description("Number of observables of the alert.")
    @encodedExample(3)
    observableCount: Long,
    @description("ID of the case the alert was imported into.")
    @encodedExample("~4123456789")
    caseId: Option[String] = None,
    @description("Status of the alert.")
    @encodedExample("New")
    status: String,
    @description("Stage of the status: `New`, `InProgress`, `Imported` or `Closed`.")
    @encodedExample("New")
    stage: String,
    @description("Login of the user assigned to the alert.")
    @encodedExample("lucas@example.com")
    assignee: Option[String] = None,
    @description("Summary of the alert.")
    summary: Option[String] = None,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty,
    @description("Date and time when the alert got the `New` stage. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    newDate: Date,
    @description("Date and time when the alert got the `InProgress` stage. Returned as a Unix timestamp in milliseconds.")
    inProgressDate: Option[Date] = None,
    @description("Date and time when the alert was closed. Returned as a Unix timestamp in milliseconds.")
    closedDate: Option[Date] = None,
    @description("Date and time when the alert was imported into a case. Returned as a Unix timestamp in milliseconds.")
    importedDate: Option[Date] = None,
    @description("Time between the date of the alert and its creation, in milliseconds.")
    timeToDetect: Long,
    @description("Time between the creation of the alert and its `InProgress` stage, in milliseconds.")
    timeToTriage: Option[Long] = None,
    @description("Time between the creation of the alert and its import or closure, in milliseconds.")
    timeToQualify: Option[Long] = None,
    @description("Time between the creation of the alert and its first action, in milliseconds.")
    timeToAcknowledge: Option[Long] = None
)

object OutputAlert {
  /**
   * Absent optional keys take the declared defaults: `tags` becomes an empty set, `customFields`
   * Nil and `extraData` an empty object. Each nested custom field value reads through its own
   * companion format.
   */
  implicit val format: OFormat[OutputAlert] = Jsonx.formatCaseClassUseDefaults[OutputAlert]
  /**
   * Lists the same 38 fields with their annotations, which give the documented example object.
   */
  implicit val schema: Schema[OutputAlert]  = Schema.derived
}
