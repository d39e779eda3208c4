/*
 * Represents the system user as an authenticated request context. By default it acts in the
 * administration organisation with all permissions and the TheHive scope, and its login and name
 * come from User.system.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.{AuthContext, CallbackAuthContext, Permission, PreAuthContext, Scope}
import org.cyvetra.scalligraph.{EntityIdOrName, EntityName}
import org.cyvetra.thehive.dto.{Permissions, Scopes}
import org.cyvetra.thehive.models.{Organisation, User}

private class SystemAuthContext(
    override val requestId: String,
    override val organisation: EntityIdOrName = EntityName(Organisation.administration.name),
    override val permissions: Set[Permission] = Permissions.all,
    override val scopes: Set[Scope] = Set(Scope(Scopes.TheHive)),
    override val isMFAConfigurationRequired: Boolean = false
) extends AuthContext
    with CallbackAuthContext {
  // The system user never requires MFA configuration
  override def setMFAConfigurationRequired(required: Boolean): PreAuthContext =
    // The required argument is ignored, and the request id, organisation, permissions and scopes
    // carry over to the new instance.
    new SystemAuthContext(requestId, organisation, permissions, scopes, isMFAConfigurationRequired = false)
  override val userId: String   = User.system.login
  override val userName: String = User.system.name
}
