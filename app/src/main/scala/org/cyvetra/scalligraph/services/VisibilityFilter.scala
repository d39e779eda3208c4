package org.cyvetra.scalligraph.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.query.{InputFilter, YesNoFilter}
import org.cyvetra.scalligraph.traversal.Graph

/** A service whose entities are not all visible to everyone: the filter keeps those that are. */
trait VisibilityFilter {
  def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter
}

/** A service whose entities are visible to everyone. */
trait NoVisibilityRestriction extends VisibilityFilter {
  override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter = YesNoFilter()
}
