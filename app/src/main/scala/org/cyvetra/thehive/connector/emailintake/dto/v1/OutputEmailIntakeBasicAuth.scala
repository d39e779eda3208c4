/*
 * Models the basic-auth password in email intake output, with a Tapir schema derived from the
 * annotations and a Play JSON object format.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class OutputEmailIntakeBasicAuth(
    @description("Password for the mailbox account.")
    @encodedExample("P@ssw0rd!")
    password: String
)

object OutputEmailIntakeBasicAuth {
  implicit val schema: Schema[OutputEmailIntakeBasicAuth] = Schema.derived
  /**
   * Jsonx builds the format from the case class fields, so the JSON key is "password".
   */
  implicit val format: OFormat[OutputEmailIntakeBasicAuth] = Jsonx.formatCaseClass[OutputEmailIntakeBasicAuth]
}
