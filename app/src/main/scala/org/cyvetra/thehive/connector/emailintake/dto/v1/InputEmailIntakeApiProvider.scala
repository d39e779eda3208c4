/*
 * Request body naming an email provider, with a Tapir schema for the API docs and a Play JSON
 * format for reading and writing it.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputEmailIntakeApiProvider(
    @description("Email provider name. Use `GET /api/v1/connector/email-intake/providers` to list available providers.")
    @encodedExample("MSGraph365")
    name: EmailIntakeProviderName
)

object InputEmailIntakeApiProvider {
  implicit val schema: Schema[InputEmailIntakeApiProvider] = Schema.derived[InputEmailIntakeApiProvider]
  /**
   * Builds the object format through Jsonx, which needs an implicit JSON format for
   * EmailIntakeProviderName to be in scope.
   */
  implicit val format: OFormat[InputEmailIntakeApiProvider] = Jsonx.formatCaseClass[InputEmailIntakeApiProvider]
}
