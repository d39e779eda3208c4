/*
 * Declares the Action fields that action queries can filter and sort on, each with its storage
 * mapping.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v1

import org.cyvetra.scalligraph.models.UMapping
import org.cyvetra.scalligraph.query.{PublicProperties, PublicPropertyListBuilder}
import org.cyvetra.thehive.connector.cortex.models.Action

/** The public properties of the actions (filters and sorts of the action searches) */
class PublicActionCtrl {
  /**
   * Every property is readonly, so none can be updated through these properties. The optional
   * mappings match the model's Option fields, and relatedId uses the entity-id mapping.
   */
  val publicProperties: PublicProperties = PublicPropertyListBuilder[Action]
    .property("responderId", UMapping.string)(_.field.readonly)
    .property("responderName", UMapping.string.optional)(_.field.readonly)
    .property("responderDefinition", UMapping.string.optional)(_.field.readonly)
    .property("cortexId", UMapping.string.optional)(_.field.readonly)
    .property("cortexJobId", UMapping.string.optional)(_.field.readonly)
    .property("objectType", UMapping.string)(_.field.readonly)
    .property("objectId", UMapping.string)(_.field.readonly)
    .property("relatedId", UMapping.entityId)(_.field.readonly)
    .property("status", UMapping.string)(_.field.readonly)
    .property("startDate", UMapping.date)(_.field.readonly)
    .property("endDate", UMapping.date.optional)(_.field.readonly)
    .build
}
