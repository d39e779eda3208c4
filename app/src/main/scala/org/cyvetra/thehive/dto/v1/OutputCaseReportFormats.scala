/*
 * Response body listing the output format names for case reports. Its Play JSON format and tapir
 * schema are derived from the single field.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class OutputCaseReportFormats(
    @description("Supported output formats for case reports. One of `html`, `markdown`, or `word`.")
    @encodedExample("[\"html\", \"markdown\", \"word\"]")
    formats: Seq[String]
)

object OutputCaseReportFormats {
  implicit val format: OFormat[OutputCaseReportFormats] = Json.format
  implicit val schema: Schema[OutputCaseReportFormats]  = Schema.derived
}
