/*
 * Defines the Tapir schemas and the text codec shared by the v1 DTOs. Entity references travel as
 * plain strings and dates as epoch-millisecond longs. Collections and streams get non-optional
 * array schemas only when CustomSchemaImplicits is imported.
 */
package org.cyvetra.thehive.portal.dto

import java.util.Date

import org.apache.pekko.stream.scaladsl.Source
import org.cyvetra.scalligraph.EntityIdOrName
import sttp.tapir.{Codec, Schema}

package object v1 {
  implicit val entityIdOrNameSchema: Schema[EntityIdOrName] = Schema
    .string[EntityIdOrName]
    .encodedExample(EntityIdOrName("~354"))
    .description("The _id of the entity or its 'name' (depends on the entity)")
  implicit val entityIdOrNameCodec: Codec[String, EntityIdOrName, sttp.tapir.CodecFormat.TextPlain] =
    // Decoding wraps any string and has no failure case; encoding relies on EntityIdOrName's
    // toString.
    Codec.string.map(EntityIdOrName(_))(_.toString).schema(entityIdOrNameSchema)
  implicit val dateSchema: Schema[Date] =
    // Decoding always succeeds: 1640000000000 becomes the Date with that millisecond value, and
    // getTime turns it back.
    Schema.schemaForLong.map[Date](t => Some(new Date(t)))(_.getTime).copy(encodedExample = Some(1640000000000L))

  // Schemas for collections and streams whose elements are never optional
  object CustomSchemaImplicits {
    implicit def schemaForIterable[T: Schema, C[X] <: Iterable[X]]: Schema[C[T]] =
      implicitly[Schema[T]].asIterable[C].copy(isOptional = false)
    /**
     * A stream reuses the Iterable schema from schemaForIterable above, so it is documented as a
     * non-optional array of T.
     */
    implicit def schemaForSource[T: Schema]: Schema[Source[T, Any]] = implicitly[Schema[Iterable[T]]].as[Source[T, Any]]
  }
}
