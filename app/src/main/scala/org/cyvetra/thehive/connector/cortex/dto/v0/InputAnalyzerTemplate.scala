/*
 * Request body for creating an analyzer template and the response body that describes a stored
 * one. Each has a Play JSON format and a derived tapir schema. AnalyzerTemplateCtrl builds the
 * output from the model through toOutput, copying the model's workerId into analyzerId.
 */
package org.cyvetra.thehive.connector.cortex.dto.v0

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

case class InputAnalyzerTemplate(
    @description("Name of the analyzer whose reports the template renders.")
    @encodedExample("VirusTotal_GetReport_3_0")
    analyzerId: String,
    @description("HTML content that defines how the analyzer's reports are displayed.")
    @encodedExample("<div class=\"panel-content\">{{summary.taxonomies}}</div>")
    content: String
)

object InputAnalyzerTemplate {
  /**
   * Plain macro format: both analyzerId and content must be present when reading.
   */
  implicit val format: OFormat[InputAnalyzerTemplate] = Json.format[InputAnalyzerTemplate]
  implicit val schema: Schema[InputAnalyzerTemplate]  = Schema.derived
}

/**
 * The dates use Play's default Date format, a number of milliseconds since the epoch, which
 * matches the descriptions.
 */
case class OutputAnalyzerTemplate(
    @description("Internal unique identifier of the analyzer template.")
    @encodedExample("~331776")
    _id: String,
    @description("Entity type, always `AnalyzerTemplate`.")
    @encodedExample("AnalyzerTemplate")
    _type: String,
    @description("Login of the user who created the template.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the template.")
    _updatedBy: Option[String] = None,
    @description("Date and time when the template was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L)
    _createdAt: Date,
    @description("Date and time when the template was last updated. Returned as a Unix timestamp in milliseconds.")
    _updatedAt: Option[Date] = None,
    @description("Name of the analyzer whose reports the template renders.")
    @encodedExample("VirusTotal_GetReport_3_0")
    analyzerId: String,
    @description("HTML content of the template.")
    @encodedExample("<div class=\"panel-content\">{{summary.taxonomies}}</div>")
    content: String
)

object OutputAnalyzerTemplate {
  /**
   * Without WithDefaultValues, a missing _updatedBy or _updatedAt is still read as None, because
   * the macro reads Option fields as nullable.
   */
  implicit val format: OFormat[OutputAnalyzerTemplate] = Json.format[OutputAnalyzerTemplate]
  implicit val schema: Schema[OutputAnalyzerTemplate]  = Schema.derived
}
