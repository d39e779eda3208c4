/*
 * Request body carrying a single taxonomy ZIP archive as a TapirFile.
 */
package org.cyvetra.thehive.dto.v1

import sttp.tapir.{Schema, TapirFile}
import sttp.tapir.Schema.annotations.description

case class InputTaxonomyFile(
    @description("ZIP archive containing at least one `machinetag.json` file following the MISP taxonomy JSON schema.") file: TapirFile
)

object InputTaxonomyFile {
  implicit val schema: Schema[InputTaxonomyFile] = Schema.derived
}
