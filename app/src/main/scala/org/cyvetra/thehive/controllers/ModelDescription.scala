package org.cyvetra.thehive.controllers

import io.scalaland.chimney.dsl.TransformerOps
import org.cyvetra.scalligraph.query.PublicProperty
import org.cyvetra.thehive.dto.v1.IndexType.AnyIndexType
import org.cyvetra.thehive.dto.v1.PropertyDescription._
import org.cyvetra.thehive.dto.v1.{Cardinality, EntityDescription, PropertyDescription, PropertyType}

import java.util.Date

/** The description of the entities of an API version (GET /api/v1/describe): their properties, usable in the queries */
trait ModelDescription {
  def entityDescriptions: Seq[EntityDescription]

  /** The descriptions of a public property of the model: an enumeration of its available values, a date, or its plain type */
  def propertyDescription(model: String, prop: PublicProperty): Seq[PropertyDescription] = {
    lazy val cardinality = prop.mapping.cardinality.transformInto[Cardinality]
    prop.availableValues match {
      case Some(values) =>
        Seq(EnumerationPropertyDescription(prop.propertyName, cardinality, values, unique = true, indexType = AnyIndexType.from(prop)))
      case None if prop.mapping.graphTypeClass == classOf[Date] =>
        Seq(DatePropertyDescription(prop.propertyName, cardinality, unique = true, AnyIndexType.from(prop)))
      case None => Seq(LegacyPropertyDescription(prop.propertyName, ModelDescription.propertyType(prop.mapping.graphTypeClass)))
    }
  }
}

object ModelDescription {
  private def propertyType(graphClass: Class[_]): PropertyType =
    graphClass match {
      case c if c == classOf[java.lang.Integer] || c == classOf[java.lang.Long]  => PropertyType.integer
      case c if c == classOf[java.lang.Double] || c == classOf[java.lang.Float]  => PropertyType.float
      case c if c == classOf[java.lang.Boolean]                                  => PropertyType.boolean
      case c if c == classOf[Date]                                               => PropertyType.date
      case _                                                                     => PropertyType.string
    }
}
