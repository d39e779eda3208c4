/*
 * Builds Elasticsearch script definitions from a PublicProperty's index script, choosing a field
 * type from the property's graph class. fromProperty creates the value, and toJson renders it as a
 * type-plus-source object.
 */
package org.cyvetra.elasticsearch.client

import java.util.Date

import org.cyvetra.scalligraph.query.PublicProperty
import play.api.libs.json.{JsObject, Json}

case class ESScript(name: String, `type`: String, source: String) {
  /**
   * Renders only type and source; name is left out, so any caller that keys scripts by name must
   * use the field itself.
   */
  def toJson: JsObject =
    Json.obj(
      "type" -> `type`,
      "script" -> Json.obj(
        "source" -> source
      )
    )
}

object ESScript {

  /**
   * Returns None when the property has no index script; otherwise the type check below runs and
   * may throw.
   */
  def fromProperty(property: PublicProperty): Option[ESScript] =
    property.indexScript.map { source =>
      val clazz = property.mapping.graphTypeClass
      // Elasticsearch field type matching the property's graph type
      val scriptType =
        // Checks run in order with isAssignableFrom: a java.lang.Integer class maps to "long", and
        // Float widens to "double".
        if (classOf[java.lang.Boolean].isAssignableFrom(clazz)) "boolean"
        else if (classOf[String].isAssignableFrom(clazz)) "keyword"
        else if (classOf[java.lang.Double].isAssignableFrom(clazz)) "double"
        else if (classOf[java.lang.Float].isAssignableFrom(clazz)) "double"
        else if (classOf[java.lang.Integer].isAssignableFrom(clazz)) "long"
        else if (classOf[java.lang.Long].isAssignableFrom(clazz)) "long"
        else if (classOf[Date].isAssignableFrom(clazz)) "date"
        else sys.error(s"Property of type $clazz is not supported - from ${property.propertyOwner.name}/${property.propertyName}")
      ESScript(property.propertyName, scriptType, source)
    }
}
