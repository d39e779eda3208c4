package org.cyvetra.thehive.enterprise.models.evolutions

import org.cyvetra.scalligraph.models.Operations

/** The schema of the enterprise models as it was created in version 4.2, the first of them. */
trait V4_2_0 {
  def evolutionV4_2_0: Operations => Operations = identity
}
