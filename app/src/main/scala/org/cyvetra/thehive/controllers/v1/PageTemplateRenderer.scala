/*
 * Extends the base page-template rendering with one extra field, caseTemplateCount, which is added
 * to the JSON output only when extraData requests it.
 */
package org.cyvetra.thehive.controllers.v1

import java.lang.{Long => JLong}

import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.models.PageTemplate
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import play.api.libs.json.{JsNumber, JsValue}

trait PageTemplateRenderer extends BaseRenderer[PageTemplate] with TheHiveOpsNoDeps {

  private def caseTemplateCount: Traversal.V[PageTemplate] => Traversal[JsValue, JLong, Converter[JsValue, JLong]] =
    _.caseTemplates.count.domainMap(count => JsNumber(count))

  def pageTemplateStatsRenderer(extraData: Set[String]): Traversal.V[PageTemplate] => JsTraversal =
    traversal =>
      baseRenderer(extraData, traversal, {
        // This partial function handles only the caseTemplateCount key; it counts the linked case
        // templates and wraps the count as a JsNumber.
        case (f, "caseTemplateCount") => addData("caseTemplateCount", f)(caseTemplateCount)(traversal)
      })
}
