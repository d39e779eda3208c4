/*
 * Describes an observable as the API returns it: audit fields, type and value or attached file,
 * TLP and PAP levels with their labels, tags, IOC and sighting flags, analyzer report summaries
 * and requested extra data. The companion builds the play-json format with Jsonx from
 * play-json-extensions rather than the play-json macro, and it builds the tapir schema from the
 * annotations, so the field names are the JSON keys and the documented names alike. The imported
 * encoder maps field names to keys for Jsonx, and the tapir play import gives the schema for the
 * two JsObject fields.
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
 * `data` and `attachment` are both optional and the class does not tie either to `dataType`; `tlp`
 * and `tlpLabel` (and likewise `pap` and `papLabel`) are stored separately, so a caller setting
 * tlp 2 must also set the label AMBER itself.
 */
case class OutputObservable(
    @description("Internal unique identifier of the observable.")
    @encodedExample("~276824")
    _id: String,
    @description("Entity type, always `Observable`.")
    @encodedExample("Observable")
    _type: String,
    @description("Login of the user who created the observable.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the observable.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the observable was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    _createdAt: Date,
    @description("Date and time when the observable was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    _updatedAt: Option[Date] = None,
    @description("Type of the observable.")
    @encodedExample("ip")
    dataType: String,
    @description("Value of the observable; absent for a file.")
    @encodedExample("185.220.101.42")
    data: Option[String] = None,
    @description("Date and time when the observable was seen first. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    startDate: Date,
    @description("File of the observable, for the types that hold a file.")
    attachment: Option[OutputAttachment] = None,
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
    @description("Tags of the observable.")
    @encodedExample("[\"c2\", \"tor-exit-node\"]")
    tags: Set[String] = Set.empty,
    @description("Whether the observable is an indicator of compromise.")
    @encodedExample(true)
    ioc: Boolean,
    @description("Whether the observable has been seen in the organization.")
    @encodedExample(true)
    sighted: Boolean,
    @description("Date and time when the observable was seen. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    sightedAt: Option[Date] = None,
    @description("Summaries of the analyzer reports, by analyzer name.")
    reports: JsObject = JsObject.empty,
    @description("Description of the observable.")
    @encodedExample("Command and control server contacted by the malware.")
    message: Option[String] = None,
    @description("Whether the observable is left out of the similarity checks.")
    @encodedExample(false)
    ignoreSimilarity: Option[Boolean] = None,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputObservable {
  /**
   * formatCaseClassUseDefaults fills a missing key from the field's default on read, so a body
   * lacking `tags`, `reports` or `extraData` reads as an empty set or object; required fields such
   * as `tlp` or `ioc` still fail when absent.
   */
  implicit val format: OFormat[OutputObservable] = Jsonx.formatCaseClassUseDefaults[OutputObservable]
  /**
   * Tags are documented and written as a JSON array, and duplicate tags collapse on read because
   * the field is a Set.
   */
  implicit val schema: Schema[OutputObservable]  = Schema.derived
}
