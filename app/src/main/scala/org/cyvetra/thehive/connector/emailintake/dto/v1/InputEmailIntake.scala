/*
 * Describes the settings payload of the email intake module, and supplies both a Tapir schema,
 * whose annotations feed endpoint documentation, and a Play JSON format for reading and writing
 * it.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.utils.ConfigJson
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.generic.auto.schemaForCaseClass
import sttp.tapir.Schema.annotations.{default, description, encodedExample}

import scala.concurrent.duration.FiniteDuration

/**
 * Only enabled has a default, so a JSON object without interval cannot be read.
 */
case class InputEmailIntake(
    @description(
      "Enables or deactivates the email intake module globally. When turned off, no emails are fetched from any connected mailbox."
    )
    @encodedExample(true)
    @default("true")
    enabled: Boolean = true,
    @description("Time interval between automatic email fetch cycles for all connected mailboxes. Use the format `<amount> <unit>`.")
    @encodedExample("5 minutes")
    interval: FiniteDuration
)

object InputEmailIntake {
  import ConfigJson.finiteDurationFormat
  implicit val schema: Schema[InputEmailIntake] = Schema.derived
  // missing fields fall back to the case class defaults
  implicit val format: OFormat[InputEmailIntake] = Jsonx.formatCaseClassUseDefaults[InputEmailIntake]
}
