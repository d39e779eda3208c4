/*
 * Carries a list of alerts to merge into one case, with a play-json format and a tapir schema.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.EntityIdOrName
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputAlertsMergeWithCase(
    @description("IDs of the alerts to merge, each preceded by `~`.")
    @encodedExample("[\"~40964184\", \"~40968280\"]")
    alertIds: Seq[EntityIdOrName],
    @description("The case ID preceded by `~`, or the case number.")
    @encodedExample("~4123456789")
    caseId: EntityIdOrName
)

object InputAlertsMergeWithCase {
  /**
   * Both keys are required; an empty alertIds array reads as an empty Seq rather than failing.
   */
  implicit val format: OFormat[InputAlertsMergeWithCase] = Json.format[InputAlertsMergeWithCase]
  implicit val schema: Schema[InputAlertsMergeWithCase]  = Schema.derived
}
