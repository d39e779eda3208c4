/*
 * Carries the pair of an alert and a case to link, with a play-json format and a tapir schema over
 * the same two fields.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.EntityIdOrName
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

case class InputAlertFixCaseLink(
    @description("The alert ID preceded by `~`.")
    @encodedExample("~40964184")
    alertId: EntityIdOrName,
    @description("The case ID preceded by `~`, or the case number.")
    @encodedExample("~4123456789")
    caseId: EntityIdOrName
)

object InputAlertFixCaseLink {
  /**
   * Both fields are required; reading fails if either is absent.
   */
  implicit val format: OFormat[InputAlertFixCaseLink] = Json.format[InputAlertFixCaseLink]
  implicit val schema: Schema[InputAlertFixCaseLink]  = Schema.derived
}
