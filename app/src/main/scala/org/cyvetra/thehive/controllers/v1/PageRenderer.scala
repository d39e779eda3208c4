package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.models.Page
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import play.api.libs.json.JsNumber

/** The extra data of the pages: `caseNumber`, the number of the case of a case page */
object PageRenderer extends BaseRenderer[Page] with TheHiveOpsNoDeps {

  def pageStatsRenderer(extraData: Set[String]): Traversal.V[Page] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        case (f, "caseNumber") => addData("caseNumber", f)(_.`case`.value(_.number).domainMap(JsNumber(_)))
      }
    )
  }
}
