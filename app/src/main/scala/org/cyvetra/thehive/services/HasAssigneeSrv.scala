/*
 * Sets the assignee on every vertex whose assignee equals previousAssignee to newAssignee, and
 * returns how many were changed. Matches are walked in pages of 100 and each entity is updated on
 * its own, so one failing update is logged and skipped instead of stopping the page. The self-type
 * ties the trait to a VertexSrv, which supplies pagedTraversal and get.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.RichTry
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.VertexSrv
import org.cyvetra.scalligraph.utils.FunctionalCondition._

import scala.util.Success

trait HasAssigneeSrv[HA <: HasAssignee] extends TheHiveOpsNoDeps {
  _: VertexSrv[HA] =>

  def db: Database

  final def propagateUpdatedAssignee(previousAssignee: String, newAssignee: String): Int =
    this
      .pagedTraversal(db, 100, _.has(_.assignee, P.eq(previousAssignee))) { (entities, _, _) =>
        val countUpdated = entities
          .toIterator
          .foldLeft(0) { (count, entity) =>
            get(entity)(entities.graph)
              .update(_.assignee, Some(newAssignee))
              .getOrFail(entity._label)
              .map { _ =>
                logger.debug(s"updated assignee of ${entity._label} ${entity._id} from $previousAssignee to $newAssignee")
                count + 1
              }
              .recoverTotal { e =>
                logger.error(s"couldn't update assignee of ${entity._label} ${entity._id} to $newAssignee: ${e.getMessage}")
                count
              }
          }
        Some(Success(countUpdated))
      }
      // pages that failed are not counted
      .foldLeft(0) { (sum, pageResult) =>
        sum.merge(pageResult.toOption)(_ + _)
      }
}
