/*
 * Removes duplicate tactic links from patterns: each pattern's incoming TacticPattern edges are
 * grouped by source vertex, all but the first edge in each group are deleted, and the removal
 * counts are merged across patterns into one map.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models.{Pattern, TacticPattern}

import scala.util.Try

class PatternIntegrityCheck(
    override val service: PatternSrv,
    override val db: Database
) extends GlobalCheck[Pattern]
    with IntegrityCheckOps[Pattern]
    with TheHiveOpsNoDeps {
  /**
   * Every check body runs under the system auth context rather than a caller's.
   */
  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = LocalUserSrv.systemAuthContext(body)

  override def globalCheck(traversal: Traversal.V[Pattern])(implicit graph: Graph, authContext: AuthContext): Map[String, Long] =
    traversal
      .project(
        _.by(_.inE[TacticPattern].group(_.by(_.outV())))
      )
      .toIterator
      .map { tacticLinks =>
        // For each tactic, keep the first link to this pattern and remove the others
        val duplicateLinksCount = tacticLinks._1.map {
          case (_, links) =>
            // Groups come from existing edges, so each holds at least one; the head is the link
            // kept.
            val duplicates = links.tail
            if (duplicates.nonEmpty)
              graph.EE(duplicates.map(_._id): _*).remove()
            else 0L
        }.sum
        Map(
          "pattern-tactics-links-duplicates" -> duplicateLinksCount
        )
      }
      .reduceOption(_ <+> _)
      .getOrElse(Map.empty)
}
