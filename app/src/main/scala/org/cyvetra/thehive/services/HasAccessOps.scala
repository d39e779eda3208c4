/*
 * Extension methods that narrow a traversal of HasAccess vertices by their access settings; import
 * HasAccessOps._ to call them on such a traversal.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.models.Access

object HasAccessOps {

  implicit class HasAccessOpsDefs[HA <: HasAccess](traversal: Traversal[HA, Vertex, Converter[HA, Vertex]]) {

    def visibleByAccess(authContext: AuthContext): Traversal[HA, Vertex, Converter[HA, Vertex]] =
      // A Portal scope marks an external user, who sees only vertices shared with external users
      // that list their id, or shared with all external users.
      if (authContext.hasScope(Scopes.Portal)) // external
        traversal
          .or(
            _.has(_.access, P.eq(Access.ExternalAccess)).hasEq(_.accessUsers, authContext.userId),
            _.has(_.access, P.eq(Access.AllExternalAccess))
          )
      else // internal
        // Internal users see vertices with no access property, with any access other than user
        // access, or with user access that lists their id.
        traversal
          .or(
            _.hasNot(_.access),
            _.has(_.access, P.neq(Access.UserAccess)),
            _.has(_.access, P.eq(Access.UserAccess)).hasEq(_.accessUsers, authContext.userId)
          )

    def filterByExistingExternalAccess(caseIsExternal: Boolean): Traversal[HA, Vertex, Converter[HA, Vertex]] =
      if (caseIsExternal)
        traversal
          .has(_.access, P.within(Access.ExternalAccess, Access.AllExternalAccess))
      else traversal
  }
}
