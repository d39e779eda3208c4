/*
 * Deletes every Job vertex in the given traversal that has no linked observable and reports how
 * many it removed, keyed by the check name.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services._
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.traversal.Traversal.V
import org.cyvetra.thehive.connector.cortex.models.Job
import org.cyvetra.thehive.services.LocalUserSrv

import scala.util.Try

class JobIntegrityCheck(override val db: Database, override val service: VertexSrv[Job]) extends GlobalCheck[Job] with CortexOpsNoDeps {
  /**
   * Runs the check under the system auth context from LocalUserSrv, not a caller's own user.
   */
  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = LocalUserSrv.systemAuthContext(body)

  override def globalCheck(traversal: V[Job])(implicit graph: Graph, authContext: AuthContext): Map[String, Long] = {
    // jobs without an observable are orphans: they are counted and removed
    val orphanCount = traversal
      .filterNot(_.observable)
      .sideEffect(_.drop())
      .getCount

    // A count of zero gives an empty map; three orphans give Map("orphan" -> 3).
    if (orphanCount > 0) Map("orphan" -> orphanCount) else Map.empty
  }
}
