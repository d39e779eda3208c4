/*
 * Graph migration for 5.5.0: it sets hidden to false on CaseStatus and AlertStatus vertices that
 * lack the property, keeping any value already there. It then writes the restrictCase permission
 * onto the profile named org-admin.
 */
package org.cyvetra.thehive.enterprise.models.evolutions

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.Operations
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.dto.Permissions
import play.api.Logger

import scala.util.Success

trait V5_5_0 extends TraversalOps with ElementOps {
  def logger: Logger

  def evolutionV5_5_0: Operations => Operations =
    // Because of the unsafeHasNot filters, the hidden updates can run again safely: a second run
    // finds no vertex without hidden and changes nothing.
    _.updateGraphVertices(
      "Adds hidden field to existing CaseStatus vertices, set to false",
      "CaseStatus",
      _.unsafeHasNot("hidden"),
      traversal => Success(traversal.raw.property("hidden", false).iterate())
    ).updateGraphVertices(
      "Adds hidden field to existing AlertStatus vertices, set to false",
      "AlertStatus",
      _.unsafeHasNot("hidden"),
      traversal => Success(traversal.raw.property("hidden", false).iterate())
    ).updateGraphVertices(
      "Add manageCaseAccess/restrict permission to org-admin profiles",
      "Profile",
      _.unsafeHas("name", P.eq("org-admin")),
      traversal => Success(traversal.raw.property("permissions", Permissions.restrictCase.name).iterate())
    )
}
