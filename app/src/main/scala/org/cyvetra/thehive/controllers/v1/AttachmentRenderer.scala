/*
 * Renders attachments as JSON traversals and can add a "task" field that walks from the
 * attachment's log to its task and that task's case. baseRenderer receives a partial function
 * matching "task". taskParent builds the projection, and attachmentStatsRenderer passes its
 * implicit AuthContext through to it.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.models.Attachment
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import play.api.libs.json.{JsNull, JsObject, JsValue}

import java.util.{Map => JMap}

trait AttachmentRenderer extends BaseRenderer[Attachment] with TheHiveOpsNoDeps {

  // Task of the log holding the attachment, with its case; null when there is no task
  private def taskParent(implicit
      authContext: AuthContext
  ): Traversal.V[Attachment] => Traversal[JsValue, JMap[String, Any], Converter[JsValue, JMap[String, Any]]] =
    // Each side of the projection is folded into a list. A missing task or case then gives an
    // empty list instead of dropping the attachment.
    _.log
      .task
      .project(
        _.by(_.richTask.fold)
          .by(_.`case`.richCase.fold)
      )
      .domainMap {
        case (task, caze) =>
          // The case JSON goes under a "case" key added to the task object. A task without a case
          // gets "case": null.
          task.headOption.fold[JsValue](JsNull)(t => t.toJson.as[JsObject] + ("case" -> caze.headOption.fold[JsValue](JsNull)(_.toJson)))
      }

  def attachmentStatsRenderer(
      extraData: Set[String]
  )(implicit authContext: AuthContext): Traversal.V[Attachment] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        case (f, "task") => addData("task", f)(taskParent)
      }
    )
  }
}
