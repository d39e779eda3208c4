/*
 * Supplies the tapir schemas and codecs shared by the v1 API definitions: text codecs for entity
 * ids, an epoch-millisecond mapping for dates, and placeholder JSON formats for uploaded files.
 * Multipart endpoints use a codec that reads the typed value from a part named "_json" and lists
 * file parts only in the schema. Importing the v1 package object brings most implicits into scope,
 * while the collection and stream schemas must be imported from CustomSchemaImplicits.
 */
package org.cyvetra.thehive.dto

import org.apache.pekko.stream.scaladsl.Source
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName}
import play.api.libs.json._
import sttp.model.Part
import sttp.tapir.Codec.JsonCodec
import sttp.tapir.CodecFormat.TextPlain
import sttp.tapir.SchemaType.{SProduct, SProductField}
import sttp.tapir._

import java.nio.charset.StandardCharsets
import java.util.Date

package object v1 {
  implicit val entityIdOrNameSchema: Schema[EntityIdOrName]               = Schema.string.encodedExample(EntityIdOrName("~354")).description("The _id of the entity or its 'name' (depends of the entity)")
  implicit val entityIdSchema: Schema[EntityId]                           = Schema.string.encodedExample(EntityId("354"))
  implicit val entityIdOrNameCodec: Codec[String, EntityIdOrName, TextPlain] = Codec.string.map(str => EntityIdOrName(str))(id => id.toString).schema(entityIdOrNameSchema)
  implicit val entityIdCodec: Codec[String, EntityId, TextPlain]             = Codec.string.map(EntityId.read(_))(id => id.toString).schema(entityIdSchema)
  /**
   * Decodes a comma-separated list, so "~1,~2" gives two ids, and encodes by joining the ids back
   * with commas.
   */
  implicit val entitiesIdOrNamesCodec: Codec[String, Seq[EntityIdOrName], TextPlain] =
    Codec
      .string
      .map(
        str => str.split(',').toSeq.map(EntityIdOrName(_))
      )(ids => ids.map(_.toString).mkString(","))

  /**
   * Dates are documented as epoch milliseconds, as in the example 1640000000000.
   */
  implicit val dateSchema: Schema[Date] = Schema.schemaForLong.map[Date](t => Some(new Date(t)))(_.getTime).encodedExample(1640000000000L)

  /**
   * Not implicit, so an endpoint must pass it explicitly wherever a text parameter carries a date
   * in milliseconds.
   */
  val millisecondsDateCodec: Codec[String, Date, TextPlain] = Codec.long.map[Date]((t: Long) => new Date(t))(_.getTime).schema(dateSchema)

  // Files are not carried in JSON: reading yields nothing, writing yields null
  implicit val formatDummyFile: Format[Option[Part[TapirFile]]] = Format(Reads.pure(None), Writes(_ => JsNull))
  /**
   * Also not implicit; when supplied, reading always yields an empty sequence.
   */
  val formatDummyFiles: Format[Seq[Part[TapirFile]]]            = Format(Reads.pure(Nil), Writes(_ => JsNull))

  def multipartCodecWithJson[T](fileKeys: Seq[(String, Boolean)])(implicit jsonCodec: JsonCodec[T]): MultipartCodec[T] = {
    // The schema lists "_json" first, then one binary field per file key, optional when its flag
    // is false; the getters return None because the schema only documents the form.
    val schema = Schema(
      SProduct[T](
        List(SProductField[T, Any](FieldName("_json"), jsonCodec.schema.as[Any], _ => None)) ++
          fileKeys.map {
            case (key, required) =>
              val schema = if (required) Schema.binary[Any] else Schema.binary[Any].asOption.as[Any]
              SProductField[T, Any](FieldName(key), schema, _ => None)
          }
      )
    )
    // T is decoded from the body of the "_json" part; the file parts are not read into T.
    MultipartCodec
      .Default
      .mapDecode(parts =>
        parts.find(_.name == "_json").fold[DecodeResult[T]](DecodeResult.Missing)(part => jsonCodec.decode(new String(part.body, StandardCharsets.UTF_8)))
      )(value => Seq(Part("_json", jsonCodec.encode(value).getBytes(StandardCharsets.UTF_8))))
      .schema(schema)
  }

  object CustomSchemaImplicits {

    /**
     * Overrides the optionality so collection fields are marked as required.
     */
    implicit def schemaForIterable[T: Schema, C[X] <: Iterable[X]]: Schema[C[T]] = implicitly[Schema[T]].asIterable[C].copy(isOptional = false)

    /**
     * A stream is documented as a sequence of its elements.
     */
    implicit def schemaForSource[T: Schema]: Schema[Source[T, Any]] = schemaForIterable[T, Seq].as[Source[T, Any]]
  }

  val imageFileValidator: Validator[Part[TapirFile]] = {
    def isImageFile(part: Part[TapirFile]): Boolean =
      // The type is lowercased first, so "IMAGE/PNG" passes, while a part with no content type
      // fails.
      part.contentType.map(_.toLowerCase()).exists { contentType =>
        contentType == "image/png" || contentType == "image/jpeg" || contentType == "image/jpg"
      }

    Validator.custom(
      file =>
        if (isImageFile(file)) ValidationResult.Valid
        else ValidationResult.Invalid(file.fileName.getOrElse("<unnamed_file>") + " should be a png or jpeg image")
    )
  }
}
