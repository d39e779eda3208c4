/*
 * Describes one Cortex analyzer as returned by the v1 API, with a Play JSON codec and a Tapir
 * schema both derived from the same case class fields, so the wire format and the documented
 * schema stay in step.
 */
package org.cyvetra.thehive.connector.cortex.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class AnalyzerOutput(
    @description("ID of the analyzer once enabled within the organization.")
    @encodedExample("220483fde9608c580fb6a2508ff3d2d3")
    id: String,
    @description("Display name of the analyzer.")
    @encodedExample("VirusTotal_GetReport")
    name: String,
    @description("Version of the analyzer.")
    @encodedExample("3.0")
    version: String,
    @description("Description of what the analyzer does.")
    @encodedExample("Search for a specific hash, IP, domain, or URL in the VirusTotal database.")
    description: String,
    @description("Observable data types the analyzer supports.")
    @encodedExample("""["hash", "domain", "ip", "url"]""")
    dataTypeList: Seq[String],
    @description("Names of the Cortex servers on which the analyzer is available.")
    @encodedExample("""["Cortex1"]""")
    cortexIds: Seq[String]
)

object AnalyzerOutput {
  /**
   * Json.format uses the field names as JSON keys, so renaming a field changes the wire format.
   */
  implicit val format: OFormat[AnalyzerOutput] = Json.format[AnalyzerOutput]
  /**
   * Schema.derived picks up the description and encodedExample annotations for the API docs.
   */
  implicit val schema: Schema[AnalyzerOutput]  = Schema.derived[AnalyzerOutput]
}
