package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.models.CatalogOfPattern
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import play.api.libs.json.JsNumber

/** The extra data of the catalogs of patterns: `patternCount`, the number of patterns of the catalog */
trait CatalogOfPatternRenderer extends BaseRenderer[CatalogOfPattern] with TheHiveOpsNoDeps {

  def catalogRenderer(extraData: Set[String]): Traversal.V[CatalogOfPattern] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        case (f, "patternCount") => addData("patternCount", f)(_.patterns.count.domainMap(JsNumber(_)))
      }
    )
  }
}
