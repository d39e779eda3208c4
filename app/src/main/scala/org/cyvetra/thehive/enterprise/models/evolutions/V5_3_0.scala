/*
 * Graph migration for 5.3.0 that chains two updates on Taxonomy vertices: it deletes free-tag
 * taxonomies, matched by kind FreeTags or by a namespace starting with _freetags_, then drops the
 * kind property from every remaining taxonomy. The deletion has to come first, because its filter
 * reads kind.
 */
package org.cyvetra.thehive.enterprise.models.evolutions

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Operations, TextPredicate}
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.scalligraph.traversal.TraversalOps
import play.api.Logger

import scala.util.Success

trait V5_3_0 extends TraversalOps with ElementOps {
  def logger: Logger

  def evolutionV5_3_0: Operations => Operations =
    _.updateGraphVertices(
      "Remove freetags Taxonomies if it exists",
      "Taxonomy",
      _.or(
        _.unsafeHas("kind", P.eq("FreeTags")),
        _.unsafeHas("namespace", TextPredicate.startsWith("_freetags_"))
      ),
      traversal =>
        Success(traversal.remove())
    ).updateGraphVertices(
      "Remove kind property from Taxonomies",
      "Taxonomy",
      update = traversal => Success(traversal.removeProperty("kind").iterate())
    )
}
