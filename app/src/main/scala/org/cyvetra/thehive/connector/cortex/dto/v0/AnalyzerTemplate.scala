/*
 * Request bodies for editing an analyzer report template's HTML and for uploading a ZIP of
 * templates, each with a tapir schema so endpoints can parse and document them.
 */
package org.cyvetra.thehive.connector.cortex.dto.v0

import play.api.libs.json.{Json, OFormat}
import sttp.model.Part
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.{Schema, TapirFile}

/**
 * An omitted or null content reads as None through the derived JSON format.
 */
case class InputAnalyzerTemplateUpdate(
    @description("New HTML content that defines how the analyzer's reports are displayed.")
    @encodedExample("<div class=\"panel-content\">{{summary.taxonomies}}</div>")
    content: Option[String] = None
)

object InputAnalyzerTemplateUpdate {
  implicit val format: OFormat[InputAnalyzerTemplateUpdate] = Json.format[InputAnalyzerTemplateUpdate]
  implicit val schema: Schema[InputAnalyzerTemplateUpdate]  = Schema.derived
}

case class InputAnalyzerTemplateFiles(
    @description(
      "ZIP archive containing one or more analyzer template files to import, such as the official templates " +
        "archive available at `https://catalogs.example/latest/zip/report-templates.zip?version=<thehive_version>`."
    )
    templates: Part[TapirFile]
)

/**
 * Only a tapir schema is derived here, with no JSON format, because the archive arrives as a
 * multipart file part.
 */
object InputAnalyzerTemplateFiles {
  implicit val schema: Schema[InputAnalyzerTemplateFiles] = Schema.derived
}
