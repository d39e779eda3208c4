/*
 * Describes each entity of the v1 query API: its name, its initial query name, its properties and
 * four fixed metadata properties. The entities are the query executor's controllers that are
 * QueryableCtrl. Each public property is described by the parent ModelDescription, except
 * customFields, which is expanded into one description per custom field, read in a read-only
 * transaction.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.PublicProperty
import org.cyvetra.thehive.controllers.ModelDescription
import org.cyvetra.thehive.dto.v1.IndexType.BasicIndexType
import org.cyvetra.thehive.dto.v1.PropertyDescription._
import org.cyvetra.thehive.dto.v1.{Cardinality, EntityDescription, PropertyDescription, PropertyType}
import org.cyvetra.thehive.services.CustomFieldSrv

/**
 * The entities of the v1 query API with their public properties and metadata; the `customFields`
 * property is described by one property per custom field (`customFields.<name>`).
 */
class TheHiveModelDescription(queryExecutor: TheHiveQueryExecutor, customFieldSrv: CustomFieldSrv, db: Database) extends ModelDescription {

  private val metadata = Seq(
    UserPropertyDescription("_createdBy", Cardinality.single, unique = true, BasicIndexType.standard),
    DatePropertyDescription("_createdAt", Cardinality.single, unique = true, BasicIndexType.standard),
    UserPropertyDescription("_updatedBy", Cardinality.option, unique = true, BasicIndexType.standard),
    DatePropertyDescription("_updatedAt", Cardinality.option, unique = true, BasicIndexType.standard)
  )

  override def propertyDescription(model: String, prop: PublicProperty): Seq[PropertyDescription] =
    prop.propertyName match {
      case "customFields" =>
        db.roTransaction { implicit graph =>
          customFieldSrv.startTraversal.toSeq.map { cf =>
            // A custom field type with no matching PropertyType falls back to string. A field that
            // has options is described as an enumeration of those options, whatever its type.
            val tpe = PropertyType.withNameOption(cf.`type`.name).getOrElse(PropertyType.string)
            if (cf.options.isEmpty) LegacyPropertyDescription(s"customFields.${cf.name}", tpe)
            else LegacyPropertyDescription(s"customFields.${cf.name}", PropertyType.enumeration, cf.options)
          }
        }
      case _ => super.propertyDescription(model, prop)
    }

  override def entityDescriptions: Seq[EntityDescription] =
    queryExecutor.entityControllers.collect {
      case ctrl: QueryableCtrl =>
        // The description string is always empty, and the metadata entries come after the entity's
        // own properties.
        EntityDescription(ctrl.entityName, "", ctrl.initialQuery.name, ctrl.publicProperties.list.flatMap(propertyDescription(ctrl.entityName, _)) ++ metadata)
    }
}
