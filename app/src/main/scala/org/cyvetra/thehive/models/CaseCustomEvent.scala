/*
 * Declares an edge entity with no properties, linking a Case vertex to a CustomEvent vertex.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.BuildEdgeEntity
import org.cyvetra.scalligraph.models._

@BuildEdgeEntity[Case, CustomEvent]
case class CaseCustomEvent()
