/*
 * Describes the request body for importing a case report template from an uploaded file, with
 * optional title, description and group fields. It also supplies the tapir schema and the Play
 * JSON format. A dummy format for the file part lets the JSON format be derived even though the
 * upload cannot be expressed as JSON.
 */
package org.cyvetra.thehive.dto.v1
import org.cyvetra.thehive.dto._
import play.api.libs.json.{Format, JsString, Json, OFormat, Reads, Writes}
import sttp.model.Part
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.generic.auto._
import sttp.tapir.{Schema, TapirFile}

case class ImportCaseReportTemplate(
    @description("Title of the created template. If absent, the title stored in the file is used.")
    @encodedExample("Ransomware Investigation Report")
    title: Option[String512] = None,
    @description("Description of the created template. If absent, the description stored in the file is used.")
    @encodedExample("Standard report layout for ransomware investigations.")
    description: Option[Description] = None,
    @description("Group label used to categorize the template.")
    @default(None, Some("default"))
    @encodedExample("DFIR")
    group: Option[String64] = None,
    file: Option[Part[TapirFile]] = None
)

object ImportCaseReportTemplate {
  /**
   * Has an empty name and a null body, so code given a JSON-decoded instance must not read this
   * part's body.
   */
  val nullPart: Part[TapirFile] = Part[TapirFile]("", null)
  implicit val schema: Schema[ImportCaseReportTemplate] = Schema.derived
  // The uploaded file is never read from or written to JSON: reads yield nullPart, writes a placeholder
  implicit val formatDummyFile: Format[Part[TapirFile]] =
    Format[Part[TapirFile]](Reads.pure(nullPart), Writes[Part[TapirFile]](_ => JsString("< file>")))
  /**
   * Declared after formatDummyFile, so that format is already initialized when this derived format
   * picks it up for the file field.
   */
  implicit val format: OFormat[ImportCaseReportTemplate] = Json.format[ImportCaseReportTemplate]
}
