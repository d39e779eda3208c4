/*
 * Represents the system user before full authentication, defaulting to the administration
 * organisation, all permissions and the TheHive scope, with login and name from User.system. Each
 * change returns a new instance.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.{Permission, PreAuthContext, Scope}
import org.cyvetra.scalligraph.{EntityIdOrName, EntityName}
import org.cyvetra.thehive.dto.{Permissions, Scopes}
import org.cyvetra.thehive.models.{Organisation, User}

private class SystemPreAuthContext(
    override val organisation: EntityIdOrName = EntityName(Organisation.administration.name),
    override val permissions: Set[Permission] = Permissions.all,
    override val scopes: Set[Scope] = Set(Scope(Scopes.TheHive)),
    override val isMFAConfigurationRequired: Boolean = false
) extends PreAuthContext {
  /**
   * The new context takes only the given organisation, permissions and scopes, and its MFA flag
   * falls back to its default of false.
   */
  override def changeOrganisation(
      newOrganisation: EntityIdOrName,
      newPermissions: Set[Permission],
      newScopes: Set[Scope]
  ): PreAuthContext = new SystemPreAuthContext(newOrganisation, newPermissions, newScopes)

  // The system user never requires MFA configuration
  override def setMFAConfigurationRequired(required: Boolean): PreAuthContext =
    new SystemPreAuthContext(organisation, permissions, scopes, isMFAConfigurationRequired = false)
  override val userId: String   = User.system.login
  override val userName: String = User.system.name
}
