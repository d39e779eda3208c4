/*
 * Integrity check over Action vertices: it finds actions with no context, drops them from the
 * graph and reports how many were dropped.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.{GlobalCheck, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.connector.cortex.models.Action
import org.cyvetra.thehive.services.LocalUserSrv

import scala.util.Try

class ActionIntegrityCheck(
    override val db: Database,
    override val service: VertexSrv[Action]
) extends GlobalCheck[Action]
    with CortexOpsNoDeps {
  /**
   * The check body runs under the system auth context rather than the caller's.
   */
  override def withAuthContext[A](body: AuthContext => Try[A]): Try[A] = LocalUserSrv.systemAuthContext(body)

  // Actions without a context are orphans: they are removed and counted
  override def globalCheck(traversal: Traversal.V[Action])(implicit graph: Graph, authContext: AuthContext): Map[String, Long] = {
    // The drop runs as a side effect, so each element is still passed on and counted.
    val orphanCount = traversal
      .filterNot(_.context)
      .sideEffect(_.drop())
      .getCount
    // The key is reported only when something was dropped: 3 orphans give Map("orphan" -> 3), and
    // none gives an empty map.
    if (orphanCount > 0L) Map("orphan" -> orphanCount)
    else Map.empty[String, Long]
  }
}
