/*
 * Renders jobs and actions for the v1 API. Both job renderers reuse the v0 jobOutput JSON, and one
 * of them appends an extraData key. Both action renderers go through actionOutput; the plain one
 * passes an empty extraData.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v1

import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.thehive.connector.cortex.controllers.v0.Conversion.jobOutput
import org.cyvetra.thehive.connector.cortex.dto.v1.{JobStatus => OutputJobStatus, OutputAction}
import org.cyvetra.thehive.connector.cortex.models.{RichAction, RichJob}
import play.api.libs.json.{JsObject, JsValue, Json}

/**
 * The renderers of the Cortex connector's models in the v1 API (the `toOutput`/`toJson` operations are
 * those of `org.cyvetra.thehive.controllers.v1.Conversion`). A job is the v0 output, with its extra data.
 */
object Conversion {

  /**
   * Gives exactly the v0 job JSON, with no extraData key.
   */
  implicit val richJobOutput: Renderer.Aux[RichJob, JsValue] = Renderer.toJson[RichJob, JsValue](job => jobOutput.toJson(job))

  implicit val richJobWithExtraDataOutput: Renderer.Aux[(RichJob, JsObject), JsValue] =
    // Casts the v0 output to JsObject and adds extraData. JsObject's + replaces any existing key
    // of that name.
    Renderer.toJson[(RichJob, JsObject), JsValue] { case (job, extraData) => jobOutput.toJson(job).as[JsObject] + ("extraData" -> extraData) }

  /**
   * Maps the model status to the v1 enum by entry name; Enumeratum's withName throws on a name the
   * v1 enum lacks. Operations become one JSON string, and a missing report becomes the string
   * "{}".
   */
  private def actionOutput(action: RichAction, extraData: JsObject): OutputAction =
    OutputAction(
      _id = action._id.toString,
      _type = "Action",
      _createdBy = action._createdBy,
      _updatedBy = action._updatedBy,
      _createdAt = action._createdAt,
      _updatedAt = action._updatedAt,
      responderId = action.responderId,
      responderName = action.responderName,
      responderDefinition = action.responderDefinition,
      cortexId = action.cortexId,
      cortexJobId = action.cortexJobId,
      objectType = action.objectType,
      objectId = action.objectId,
      status = OutputJobStatus.withName(action.status.entryName),
      startDate = action.startDate,
      endDate = action.endDate,
      operations = Json.stringify(Json.toJson(action.operations)),
      report = action.report.fold("{}")(Json.stringify),
      extraData = extraData
    )

  implicit val richActionOutput: Renderer.Aux[RichAction, OutputAction] =
    // Here extraData is always JsObject.empty.
    Renderer.toJson[RichAction, OutputAction](actionOutput(_, JsObject.empty))

  implicit val richActionWithExtraDataOutput: Renderer.Aux[(RichAction, JsObject), OutputAction] =
    Renderer.toJson[(RichAction, JsObject), OutputAction] { case (action, extraData) => actionOutput(action, extraData) }
}
