/*
 * Builds the schema description of the enterprise query API. Each controller listed by the query
 * executor becomes one entity description, whose properties come from propertyDescription followed
 * by four fixed audit fields. On the function model, the mode and types properties are reported as
 * enumerations of FunctionMode and FunctionType entry names. Every other property uses the
 * inherited ModelDescription behaviour.
 */
package org.cyvetra.thehive.enterprise.controllers

import io.scalaland.chimney.dsl.TransformerOps
import org.cyvetra.scalligraph.query.PublicProperty
import org.cyvetra.thehive.controllers.ModelDescription
import org.cyvetra.thehive.dto.v1.IndexType.BasicIndexType
import org.cyvetra.thehive.dto.v1.{EntityDescription, PropertyDescription, _}
import org.cyvetra.thehive.models.{FunctionMode, FunctionType}
import play.api.libs.json.JsString

class EnterpriseModelDescription(queryExecutor: EnterpriseQueryExecutor) extends ModelDescription {

  /**
   * These audit fields are appended after each entity's own properties. Creation fields are
   * single-valued, while update fields use option cardinality.
   */
  private val metadata = Seq(
    PropertyDescription.UserPropertyDescription("_createdBy", Cardinality.single, unique = true, BasicIndexType.standard),
    PropertyDescription.DatePropertyDescription("_createdAt", Cardinality.single, unique = true, BasicIndexType.standard),
    PropertyDescription.UserPropertyDescription("_updatedBy", Cardinality.option, unique = true, BasicIndexType.standard),
    PropertyDescription.DatePropertyDescription("_updatedAt", Cardinality.option, unique = true, BasicIndexType.standard)
  )

  override def propertyDescription(model: String, prop: PublicProperty): Seq[PropertyDescription] =
    (model, prop.propertyName) match {
      // Unlike types below, mode is marked unique only when the property declares availableValues.
      case ("function", "mode") =>
        Seq(
          PropertyDescription.EnumerationPropertyDescription(
            "mode",
            prop.mapping.cardinality.transformInto[Cardinality],
            FunctionMode.values.map(m => JsString(m.entryName)),
            unique = prop.availableValues.isDefined,
            indexType = BasicIndexType.from(model, prop)
          )
        )
      // The types property is always flagged unique, whatever its availableValues.
      case ("function", "types") =>
        Seq(
          PropertyDescription.EnumerationPropertyDescription(
            "types",
            prop.mapping.cardinality.transformInto[Cardinality],
            FunctionType.values.map(v => JsString(v.entryName)),
            unique = true,
            indexType = BasicIndexType.from(model, prop)
          )
        )
      case _ => super.propertyDescription(model, prop)
    }

  override def entityDescriptions: Seq[EntityDescription] =
    // The list query name is built from the entity name, so "function" yields "listFunction".
    queryExecutor.controllers.map { ctrl =>
      EntityDescription(
        ctrl.entityName,
        "",
        "list" + ctrl.entityName.capitalize,
        ctrl.publicProperties.list.flatMap(p => propertyDescription(ctrl.entityName, p)) ++ metadata
      )
    }
}
