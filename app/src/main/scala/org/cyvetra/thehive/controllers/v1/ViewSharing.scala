package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.EntityId

/** Who sees a list view: its owner only, or every user of an organisation */
sealed trait ViewSharing

object ViewSharing {
  case class Private(userId: String)            extends ViewSharing
  case class Shared(organizationId: EntityId)   extends ViewSharing
}
