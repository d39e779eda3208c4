/*
 * Closed set of importer kinds that Jackson tells apart by a "type" name property.
 */
package org.cyvetra.thehive.services.importer

import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo}

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = Array(new JsonSubTypes.Type(value = classOf[Importer.Pattern.type], name = "pattern")))
sealed trait Importer

object Importer {
  case object Pattern extends Importer
}
