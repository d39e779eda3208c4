/*
 * Models an HTTP header as a key and value with constrained string types, with a Play JSON format
 * and a Tapir schema for it.
 */
package org.cyvetra.thehive.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import org.cyvetra.thehive.dto.{formatStringAscii, schemaAscii, schemaString8192, String8192, StringAscii}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class Header(
    @description("HTTP header name.")
    @encodedExample("X-Custom-Header")
    key: StringAscii,
    @description("HTTP header value.")
    @encodedExample("custom-value")
    value: String8192
)

object Header {
  /**
   * Macro-derived, so the JSON object uses the field names "key" and "value".
   */
  implicit val format: OFormat[Header] = Json.format[Header]
  /**
   * Derivation takes the field descriptions and examples from the annotations.
   */
  implicit val schema: Schema[Header]  = Schema.derived
}
