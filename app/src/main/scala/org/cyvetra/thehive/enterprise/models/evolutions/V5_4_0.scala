/*
 * Graph migration for 5.4.0 in two chained vertex updates: Function vertices with no types
 * property are typed as API. Profiles that hold permissions, none of them admin-only, gain the
 * manageDashboard permission, except the external-actor profile.
 */
package org.cyvetra.thehive.enterprise.models.evolutions

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.auth.Permission
import org.cyvetra.scalligraph.models.Operations
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models.{FunctionType, Profile}
import play.api.Logger

import scala.util.Success

trait V5_4_0 extends TraversalOps with ElementOps {
  def logger: Logger

  /**
   * Permissions granted only at admin level: the admin set minus the organisation set. A profile
   * that holds even one of these is treated as an admin profile and is skipped by the filter
   * below; a profile with only organisation permissions passes.
   */
  private val onlyAdminPermissions: Set[Permission] = Permissions.forAdminPermissions.diff(Permissions.forOrgPermissions)

  def evolutionV5_4_0: Operations => Operations =
    _.updateGraphVertices(
      "Type existing functions as API",
      "Function",
      _.unsafeHasNot("types"),
      traversal => Success(traversal.raw.property("types", FunctionType.API.entryName).iterate())
    )
      .updateGraphVertices(
        "Add manageDashboard permission to all non read-only organisation profiles",
        "Profile",
        _.unsafeHas("permissions").not(_.unsafeHas("permissions", P.within(onlyAdminPermissions.toSeq: _*))).unsafeHas("name", P.neq(Profile.externalActor.name)),
        traversal => Success(traversal.raw.property("permissions", Permissions.manageDashboard.name).iterate())
      )
}
