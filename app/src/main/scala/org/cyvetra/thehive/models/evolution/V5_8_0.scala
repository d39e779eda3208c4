/*
 * Defines the 5.8.0 evolution as two vertex updates whose model, filter, update and description
 * are kept as UpdateGraphVertices values in the companion object. The trait unpacks each into an
 * updateGraphVertices call and chains them so the SLA permission step runs before the tag step.
 */
package org.cyvetra.thehive.models.evolution

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Operations, UpdateGraphVertices}
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.dto.Permissions
import play.api.Logger

import scala.util.Success

trait V5_8_0 extends TraversalOps with ElementOps {
  def logger: Logger

  def evolutionV5_8_0: Operations => Operations =
    slaPermissionOperation.andThen(tagOperation)

  private def slaPermissionOperation: Operations => Operations = {
    import org.cyvetra.thehive.models.evolution.V5_8_0.{addManageSlaPermission => definition}
    _.updateGraphVertices(definition.comment, definition.model, definition.filter, definition.update)
  }

  private def tagOperation: Operations => Operations = {
    import org.cyvetra.thehive.models.evolution.V5_8_0.{addTagHidden => definition}
    _.updateGraphVertices(definition.comment, definition.model, definition.filter, definition.update)
  }
}

object V5_8_0 extends TraversalOps with ElementOps {

  /**
   * P.within with a single name matches only the org-admin profiles, and each gets the manageSla
   * permission name written to permissions.
   */
  private[evolution] val addManageSlaPermission = UpdateGraphVertices(
    model = "Profile",
    filter = _.unsafeHas("name", P.within("org-admin")),
    update = { traversal =>
      traversal
        .raw
        .property("permissions", Permissions.manageSla.name)
        .iterate()
      Success(())
    },
    comment = "add manageSla permission to existing org-admin profiles"
  )

  /**
   * Filtering on a missing hidden property leaves tags that already hold a value, true or false,
   * untouched, so a rerun adds nothing.
   */
  private[evolution] val addTagHidden = UpdateGraphVertices(
    model = "Tag",
    filter = _.unsafeHasNot("hidden"),
    update = { traversal =>
      traversal
        .raw
        .property("hidden", false)
        .iterate()
      Success(())
    },
    comment = "add hidden field to existing tags"
  )

}
