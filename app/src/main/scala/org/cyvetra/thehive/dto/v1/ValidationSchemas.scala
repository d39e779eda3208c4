package org.cyvetra.thehive.dto.v1

import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum._

/**
 * Schemas of the enumerations that the describe outputs derive theirs from.
 */
object ValidationSchemas {
  implicit val propertyTypeSchema: Schema[PropertyType] = schemaForEnumEntry[PropertyType]
  implicit val cardinalitySchema: Schema[Cardinality]   = schemaForEnumEntry[Cardinality]
}
