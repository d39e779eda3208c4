/*
 * Declares the one portal user endpoint, GET user/{userId}, where the id may be an entity id or a
 * name; it needs a login but no permission.
 */
package org.cyvetra.thehive.portal.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.portal.dto.v1.{entityIdOrNameCodec, PortalOutputUser}

object PortalUserEndpoints extends PortalEndpoints {
  val tag: String = "User (Portal)"

  val get: AuthenticatedEndpoint[EntityIdOrName, PortalOutputUser] = secureEndpoint
    .tag(tag)
    .name("Get portal User")
    .description("Get the name and avatar of a user of the portal Cases")
    .in("user" / path[EntityIdOrName]("userId"))
    .get
    .out(jsonBody[PortalOutputUser])
}
