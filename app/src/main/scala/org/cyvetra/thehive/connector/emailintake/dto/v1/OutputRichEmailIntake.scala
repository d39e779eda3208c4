package org.cyvetra.thehive.connector.emailintake.dto.v1

import play.api.libs.json.{Format, Json, Reads, Writes}
import sttp.tapir.Schema.annotations.description
import sttp.tapir.json.play.TapirJsonPlay

import sttp.tapir.Schema

case class OutputRichEmailIntake(
  @description("Email intake module configuration, including the enabled status, sync interval, and all mailbox configurations.")
  outputEmailIntake: OutputEmailIntake
)

object OutputRichEmailIntake extends TapirJsonPlay {
  implicit val schema: Schema[OutputRichEmailIntake] = Schema.derived[OutputRichEmailIntake]

  // Read path expects the inner config nested under "outputEmailIntake".
  private val reads: Reads[OutputRichEmailIntake] = Json.reads[OutputRichEmailIntake]

  // Write path inlines OutputEmailIntake's fields directly at the top level,
  // rather than nesting them under "outputEmailIntake" as the derived Writes would.
  private val writes: Writes[OutputRichEmailIntake] = Writes(rich => Json.toJsObject(rich.outputEmailIntake))

  /**
   * Not symmetric: JSON written here has the inner fields at the top level, but reads needs them
   * under "outputEmailIntake", so this format cannot read back its own output.
   */
  implicit val format: Format[OutputRichEmailIntake] = Format(reads, writes)
}
