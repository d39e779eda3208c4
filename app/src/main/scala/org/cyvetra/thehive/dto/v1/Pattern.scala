/*
 * Describes the request body for importing MITRE ATT&CK techniques into a catalog, taken either
 * from an uploaded file or from a URL, with an optional variant label. The companion object
 * supplies a Play JSON format that fills omitted fields from their defaults, and a Tapir schema
 * whose field documentation comes from the annotations.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto.{String128, String512}
import play.api.libs.json.OFormat
import sttp.model.Part
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto._
import sttp.tapir.{Schema, TapirFile}

/**
 * Only catalog has no default, so it is the only field a JSON reader requires.
 */
case class InputPatternImportMitre(
    @description("Uploaded MITRE ATT&CK JSON file. Use this or `url`, not both.")
    file: Option[Part[TapirFile]] = None,
    @description("URL of the MITRE ATT&CK JSON file to import. Use this or `file`, not both.")
    @encodedExample("https://raw.githubusercontent.com/mitre/cti/master/enterprise-attack/enterprise-attack.json")
    url: Option[String512] = None,
    @description(
      "Name or ID of the catalog to import techniques into. If no catalog with that name exists, TheHive creates it automatically. Use `POST /api/v1/query` with `listCatalog` to retrieve available catalogs, their IDs, and names."
    )
    @encodedExample("Enterprise Attack")
    catalog: String128,
    @description("Variant identifier set on the catalog after import. Defaults to today's date in YYYY-MM-DD format if not provided.")
    @encodedExample("2025-06-26")
    variant: Option[String128] = None
)

object InputPatternImportMitre {
  // Missing optional fields fall back to their default values when reading
  implicit val format: OFormat[InputPatternImportMitre] = Jsonx.formatCaseClassUseDefaults[InputPatternImportMitre]
  /**
   * Derivation copies the description and example annotations into the generated schema, and the
   * generic auto import supplies schemas for field types with none declared.
   */
  implicit val schema: Schema[InputPatternImportMitre]  = Schema.derived
}
