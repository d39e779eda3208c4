/*
 * Adds filters that narrow list-view vertex traversals to what the caller may see and use, both
 * driven by the implicit AuthContext.
 */
package org.cyvetra.thehive.services

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.thehive.models.ListView

trait ListViewOps {

  /**
   * Supplied by the implementing class and used only to resolve the caller's current organisation
   * id.
   */
  val organisationSrv: OrganisationSrv

  implicit class ListViewOpsDefs(traversal: Traversal.V[ListView]) {

    // private views owned by the current user in the current organisation, or views shared with the current organisation
    def visible(implicit authContext: AuthContext): Traversal.V[ListView] =
      // The current organisation id is looked up separately in each branch; a view lacking
      // organisationIds can match only through ownership.
      traversal.or(
        _.and(_.hasNot(_.organisationIds), _.and(_.hasEq(_.ownerId, authContext.userId), _.hasEq(_.ownerOrganizationId,
              organisationSrv.currentId(traversal.graph, authContext)))),
        _.hasEq(_.organisationIds, organisationSrv.currentId(traversal.graph, authContext))
      )

    def isAllowed(implicit authContext: AuthContext): Traversal.V[ListView] =
      // Keeps views whose entity is among those mapped from the caller's permissions; an empty
      // mapping makes within match nothing.
      traversal.filter(_.has(_.entity, P.within(ListViewSrv.fromPermissions(authContext.permissions).toSeq: _*)))
  }
}
