/*
 * Adds a requiresImpact flag to CaseStatus vertices that lack one, set from each vertex's value,
 * and wraps that update as an Operations => Operations step.
 */
package org.cyvetra.thehive.models.evolution

import org.cyvetra.scalligraph.models.{Operations, UpdateGraphVertices}
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.scalligraph.traversal.TraversalOps
import play.api.Logger

import scala.util.Success

object V6_0_0 extends TraversalOps with ElementOps {
  private[evolution] val migrateRequiresImpactToCaseStatus: UpdateGraphVertices = UpdateGraphVertices(
    model = "CaseStatus",
    comment = "Add requiresImpact property to CaseStatus",
    filter = _.unsafeHasNot("requiresImpact"),
    update = { traversal =>
      // Only the exact string "TruePositive" yields true; every other value gets false.
      traversal.foreach(vertex => vertex.setProperty("requiresImpact", vertex.getProperty[String]("value") == "TruePositive"))
      Success(())
    }
  )
}

trait V6_0_0 extends TraversalOps with ElementOps {
  def logger: Logger

  /**
   * Public entry point, so callers compose this version's steps without seeing the private helper.
   */
  final def evolutionV6_0_0: Operations => Operations = impactOperation

  /**
   * Copies each field from the object's definition, so the registered step matches it exactly.
   */
  final private def impactOperation: Operations => Operations =
    _.updateGraphVertices(
      V6_0_0.migrateRequiresImpactToCaseStatus.comment,
      V6_0_0.migrateRequiresImpactToCaseStatus.model,
      V6_0_0.migrateRequiresImpactToCaseStatus.filter,
      V6_0_0.migrateRequiresImpactToCaseStatus.update
    )
}
