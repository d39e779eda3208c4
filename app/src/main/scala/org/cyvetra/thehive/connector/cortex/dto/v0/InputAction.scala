/*
 * Request body for running a responder on a target, with its Play JSON format and its tapir schema
 * for the endpoint definitions.
 */
package org.cyvetra.thehive.connector.cortex.dto.v0

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

case class InputAction(
    @description("ID of the responder to run. Use `GET /api/v1/connector/cortex/responders/{entityType}` to list the available responders.")
    @encodedExample("b7fa3af4dd7a6de1d8c1f1f4a9c6e7ab")
    responderId: String,
    @description("Name of the Cortex server to run the responder on; by default, a server that has it.")
    @encodedExample("Cortex1")
    cortexId: Option[String] = None,
    @description("Type of the target: `case`, `case_task`, `case_task_log`, `case_artifact` or `alert`.")
    @encodedExample("case_artifact")
    objectType: String,
    @description("ID of the target.")
    @encodedExample("~276824")
    objectId: String,
    @description("Parameters given to the responder.")
    parameters: Option[JsObject] = None
)

object InputAction {
  /**
   * WithDefaultValues gives the declared defaults to the keys cortexId and parameters when the
   * JSON omits them; responderId, objectType and objectId stay required.
   */
  implicit val format: OFormat[InputAction] = Json.using[Json.WithDefaultValues].format[InputAction]
  implicit val schema: Schema[InputAction]  = Schema.derived
}
