/*
 * Lists the entity kinds an SLA can target and wires them into Play JSON and tapir codecs through
 * the mixed-in traits.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum._
import sttp.tapir.Schema
import sttp.tapir.SchemaAnnotations
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait SlaEntityType extends EnumEntry

object SlaEntityType extends Enum[SlaEntityType] with PlayInsensitiveJsonEnum[SlaEntityType] with TapirCodecEnumeratum {

  case object Case  extends SlaEntityType
  case object Alert extends SlaEntityType
  case object Task  extends SlaEntityType

  /**
   * The findValues macro collects the case objects in declaration order, giving Case, Alert, Task.
   */
  override val values: IndexedSeq[SlaEntityType] = findValues

  /**
   * Every annotation slot is empty, so the schema adds no description, default or validation.
   */
  implicit val schema: Schema[SlaEntityType] = schemaForEnumEntry[SlaEntityType](
    SchemaAnnotations[SlaEntityType](None, None, None, None, None, None, None, Nil, Nil),
    this
  )
}
