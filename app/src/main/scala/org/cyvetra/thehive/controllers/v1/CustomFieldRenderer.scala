/*
 * Renders custom-field traversals as JSON for the v1 API through baseRenderer, adding one optional
 * key that says whether a custom field can be deleted.
 */
package org.cyvetra.thehive.controllers.v1

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.traversal.Converter
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.models.CustomField
import org.cyvetra.thehive.services.CustomFieldSrv
import play.api.libs.json.JsBoolean

trait CustomFieldRenderer extends BaseRenderer[CustomField] {

  val customFieldSrv: CustomFieldSrv

  def deletable: Traversal.V[CustomField] => Traversal[JsBoolean, Vertex, Converter[JsBoolean, Vertex]] =
    // A field counts as deletable only when isUsed is false, checked against the same graph the
    // traversal runs on.
    t => t.identity.domainMap(cf => JsBoolean(!customFieldSrv.isUsed(cf)(t.graph)))

  def customFieldRenderer(extraData: Set[String]): Traversal.V[CustomField] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        case (f, "deletable") => addData("deletable", f)(deletable)
      }
    )
  }
}
