package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.models.Comment
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import play.api.libs.json.JsString

/** The extra data of the comments: `caseId` or `alertId`, the id of the case or of the alert of the comment */
trait CommentRenderer extends BaseRenderer[Comment] with TheHiveOpsNoDeps {

  def commentStatsRenderer(extraData: Set[String]): Traversal.V[Comment] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        case (f, "caseId")  => addData("caseId", f)(_.`case`._id.domainMap(id => JsString(id.toString)))
        case (f, "alertId") => addData("alertId", f)(_.alert._id.domainMap(id => JsString(id.toString)))
      }
    )
  }
}
