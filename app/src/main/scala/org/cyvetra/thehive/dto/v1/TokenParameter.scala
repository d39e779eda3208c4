/*
 * Holds one extra key–value pair for an OAuth 2.0 token request, with its JSON format and API
 * schema derived from the fields.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class TokenParameter(
    @description("Additional parameter key to include in the OAuth 2.0 token request.")
    @encodedExample("audience")
    key: String,
    @description("Additional parameter value.")
    @encodedExample("thehive-api")
    value: String
)

object TokenParameter {
  /**
   * Reads and writes a JSON object with string fields "key" and "value".
   */
  implicit val format: OFormat[TokenParameter] = Json.format[TokenParameter]
  implicit val schema: Schema[TokenParameter]  = Schema.derived
}
