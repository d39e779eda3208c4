/*
 * Evolution steps for the 5.6.0 model, written as functions that append vertex updates to an
 * Operations chain. Each of the two composed steps first gives typeless Profile vertices a type
 * inferred from their permissions, then writes extra permission names onto profiles chosen by
 * name.
 */
package org.cyvetra.thehive.models.evolution

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Operations, UMapping}
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.scalligraph.services.ElementOps
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models.{Profile, ProfileType}
import play.api.Logger

import scala.util.{Success, Try}

trait V5_6_0 extends TraversalOps with ElementOps {
  def logger: Logger

  /**
   * andThen places the orchestrator updates before the portal updates in the returned Operations.
   */
  def evolutionV5_6_0: Operations => Operations =
    addOrchestratorPermissions.andThen(addPortalPermissions)

  /**
   * The permission step wraps the raw traversal in Try, turning a thrown error into a Failure;
   * only profiles named analyst or org-admin match.
   */
  private def addOrchestratorPermissions: Operations => Operations =
    _.updateGraphVertices(
      "Add Profile type",
      "Profile",
      _.unsafeHasNot("type"),
      { traversal =>
        // Runs before the permission additions below, so inferType sees each profile's permissions
        // as they stood before the workflow and variable rights were added.
        traversal.foreach { profile =>
          // The profile type is inferred from its permissions
          val permissions = profile.getProperty("permissions", UMapping.set(UMapping.permission))
          val profileType = Profile.inferType(permissions)
          profile.setProperty("type", profileType, ProfileType.mapping)
        }
        Success(())
      }
    )
      .updateGraphVertices(
        "Add orchestrator permissions to org-admin and analyst profiles",
        "Profile",
        _.unsafeHas("name", P.within("analyst", "org-admin")),
        profiles =>
          Try(
            profiles
              .raw
              .property("permissions", Permissions.readWorkflows.name)
              .property("permissions", Permissions.writeWorkflows.name)
              .property("permissions", Permissions.deleteWorkflows.name)
              .property("permissions", Permissions.readVariables.name)
              .property("permissions", Permissions.writeVariables.name)
              .property("permissions", Permissions.deleteVariables.name)
              .iterate()
          ).map(_ => ())
      )

  private def addPortalPermissions: Operations => Operations =
    // The filter matches only profiles still lacking a type, so ones typed by the orchestrator
    // step are not changed again.
    _.updateGraphVertices(
      "Add Profile type",
      "Profile",
      _.unsafeHasNot("type"),
      { traversal =>
        traversal.foreach { profile =>
          // The profile type is inferred from its permissions
          val permissions = profile.getProperty("permissions", UMapping.set(UMapping.permission))
          val profileType = Profile.inferType(permissions)
          profile.setProperty("type", profileType, ProfileType.mapping)
        }
        Success(())
      }
    )
      .updateGraphVertices(
        "Add manageCaseAccess/external permission to org-admin profiles",
        "Profile",
        _.unsafeHas("name", P.eq("org-admin")),
        { traversal =>
          // iterate runs the lazy traversal; without it no permission would be written to the
          // org-admin profile.
          traversal.raw.property("permissions", Permissions.externalCase.name).iterate()
          Success(())
        }
      )
}
