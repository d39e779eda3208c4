/*
 * Describes the email intake settings returned to clients: a global on/off flag, one fetch
 * interval shared by every mailbox, and the mailbox configurations, with a Tapir schema and Play
 * JSON format derived from its fields.
 */
package org.cyvetra.thehive.connector.emailintake.dto.v1

import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import scala.concurrent.duration.FiniteDuration

case class OutputEmailIntake(
  @description("Indicates whether the email intake module is globally enabled.")
  @encodedExample(true) enabled: Boolean,
  @description("Time interval between automatic email fetch cycles for all connected mailboxes.")
  @encodedExample("5 minutes") interval: FiniteDuration,
  @description("Mailbox configurations managed by the email intake module.")
  configs: Seq[OutputEmailIntakeConfig]
)

object OutputEmailIntake {
  implicit val schema: Schema[OutputEmailIntake]  = Schema.derived
  /**
   * The macro-built format needs the imported finiteDurationFormat to read and write interval;
   * without that import this line does not compile.
   */
  implicit val format: OFormat[OutputEmailIntake] = Json.format[OutputEmailIntake]
}
