/*
 * Stores an enableable named rule for one entity type and metric as a vertex entity, holding its
 * targets.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models._

/**
 * Targets are stored without an index; organisationIds is empty unless given.
 */
@BuildVertexEntity
case class SlaRule(
    name: String,
    enabled: Boolean,
    entityType: SlaEntityType,
    metricType: String,
    @NoIndex targets: Seq[SlaTarget],
    organisationIds: Set[EntityId] = Set.empty
) extends HasOrganisationIds
