/*
 * Response body describing a stored case report file. It holds underscore-prefixed entity
 * metadata, then the file's MIME type, byte size and name. The companion derives a Play JSON
 * format and a tapir schema from these fields.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema

import java.util.Date
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * _updatedBy and _updatedAt default to None for a report that was never updated. Play's default
 * Date writer emits the two dates as epoch milliseconds, which matches the examples.
 */
case class OutputCaseReport(
    @description("Internal unique identifier of the case report.")
    @encodedExample("~84512")
    _id: String,
    @description("Entity type, always `CaseReport`.")
    @encodedExample("CaseReport")
    _type: String,
    @description("Login of the user who created the case report.")
    @encodedExample("analyst@corp.example")
    _createdBy: String,
    @description("Login of the user who last updated the case report.")
    @encodedExample("reviewer@corp.example")
    _updatedBy: Option[String] = None,
    @description("Date and time when the case report was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1716414900000L) // "2024-05-22T21:55:00Z"
    _createdAt: Date,
    @description("Date and time when the case report was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1716415200000L) // "2024-05-22T22:00:00Z"
    _updatedAt: Option[Date] = None,
    @description("MIME type of the report file.")
    @encodedExample("text/html")
    contentType: String,
    @description("Size of the report file in bytes.")
    @encodedExample(245760L)
    size: Long,
    @description("Name of the report file.")
    @encodedExample("Case#42 Incident Report 2025-05-22.html")
    filename: String
)

object OutputCaseReport {
  implicit val format: OFormat[OutputCaseReport] = Json.format[OutputCaseReport]
  implicit val schema: Schema[OutputCaseReport]  = Schema.derived
}
