/*
 * Renders case statuses as JSON traversals and can add a boolean "canDelete" field when extraData
 * requests it. The renderer hands baseRenderer a partial function keyed on the requested field
 * name.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.models.CaseStatus
import org.cyvetra.thehive.services.TheHiveOpsNoDeps
import play.api.libs.json.{JsBoolean, JsValue}

import java.util.{Map => JMap}

trait CaseStatusRenderer extends BaseRenderer[CaseStatus] with TheHiveOpsNoDeps {
  def canDelete: Traversal.V[CaseStatus] => Traversal[JsValue, JMap[String, Any], Converter[JsValue, JMap[String, Any]]] =
    // Wraps the boolean from the traversal's canDelete step in JsBoolean so addData can attach it
    // as JSON.
    _.canDelete.domainMap(JsBoolean)

  def caseStatusRenderer(extraData: Set[String]): Traversal.V[CaseStatus] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        // The only name this partial function matches is "canDelete".
        case (f, "canDelete") => addData("canDelete", f)(canDelete)
      }
    )
  }
}
