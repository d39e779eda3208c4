/*
 * Response item naming one email provider as a plain string, with a Tapir schema and a Play JSON
 * format.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class OutputEmailIntakeApiProvider(
    @description("Email provider name.")
    @encodedExample("MSGraph365")
    name: String
)
object OutputEmailIntakeApiProvider {
  implicit val schema: Schema[OutputEmailIntakeApiProvider] = Schema.derived[OutputEmailIntakeApiProvider]
  /**
   * The macro writes each item as an object such as {"name": "MSGraph365"}.
   */
  implicit val format: OFormat[OutputEmailIntakeApiProvider] = Json.format[OutputEmailIntakeApiProvider]
}
