/*
 * Defines a case-creation request body with a title, a markdown description and observable files,
 * plus a Tapir schema and a Play JSON format.
 */
package org.cyvetra.thehive.portal.dto.v1

import org.cyvetra.thehive.dto.{Description, String512}
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.description

case class PortalInputCreateCaseWithFiles(
    title: String512,
    @description("Description of the case, supports markdown")
    description: Description,
    observableFiles: PortalInputObservableAttachment = PortalInputObservableAttachment.empty
)

object PortalInputCreateCaseWithFiles {
  implicit val schema: Schema[PortalInputCreateCaseWithFiles] = Schema.derived
  implicit val format: OFormat[PortalInputCreateCaseWithFiles] =
    // WithDefaultValues lets the JSON omit observableFiles, which then falls back to
    // PortalInputObservableAttachment.empty instead of failing to parse.
    Json.using[Json.WithDefaultValues].format[PortalInputCreateCaseWithFiles]
}
