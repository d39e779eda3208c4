/*
 * Builds tapir multipart codecs for requests made of a JSON document under the part `_json` plus
 * file parts under configured keys. `codec` decodes `_json` with the caller's JSON codec and reads
 * each file key as a list of file parts. `decode` then hands the value and its files to the
 * strategy's `withFiles` function. Encoding emits only the `_json` part.
 */
package org.cyvetra.thehive.portal.endpoints.v1

import sttp.model.Part
import sttp.tapir.Codec.JsonCodec
import sttp.tapir.{Codec, CodecFormat, DecodeResult, FieldName, MultipartCodec, PartCodec, RawBodyType, Schema, SchemaType, TapirFile}

import java.nio.charset.Charset
import java.nio.file.Files
import scala.collection.immutable.ListMap

object MultipartCodecWithJson {

  /**
   * `filesKeys` are the multipart keys read as files; `withFiles` copies the received files into
   * the decoded value.
   */
  case class WithOnlyFiles[T](filesKeys: Seq[String], withFiles: (T, Map[String, List[Part[TapirFile]]]) => T)

  def codecWithOneFile[T](filePart: String, setFile: (T, Option[Part[TapirFile]]) => T)(implicit jsonCodec: JsonCodec[T]): MultipartCodec[T] =
    // Only the first part under the key is kept. The key is also hidden from the JSON schema so it
    // is documented once, as a binary field.
    codec(WithOnlyFiles[T](Seq(filePart), (input, allFiles) => setFile(input, allFiles.get(filePart).flatMap(_.headOption))), Seq(filePart))

  def codecWithMultiFilesWithOneKey[T](filePart: String, setFiles: (T, Seq[Part[TapirFile]]) => T)(implicit jsonCodec: JsonCodec[T]): MultipartCodec[T] =
    // If no part arrives under the key, the value gets an empty sequence.
    codec(WithOnlyFiles[T](Seq(filePart), (input, allFiles) => setFiles(input, allFiles.getOrElse(filePart, Nil))))

  def codec[T](strategy: WithOnlyFiles[T], hideFieldsInJson: Seq[String] = Nil)(implicit jsonCodec: JsonCodec[T]): MultipartCodec[T] = {

    val partCodecJson: Codec[List[Part[String]], T, CodecFormat.Json] = new Codec[List[Part[String]], T, CodecFormat.Json] {
      override def rawDecode(l: List[Part[String]]): DecodeResult[T] =
        l match {
          case head :: _ => jsonCodec.rawDecode(head.body)
          case _         =>
            // If no value are provided, we try to build an empty object, it will success if all field of the objects are optional
            jsonCodec.rawDecode("{}") match {
              // A failure here becomes Missing, so the absent `_json` part is reported instead of
              // a parse error on `{}`.
              case _: DecodeResult.Failure => DecodeResult.Missing
              case v: DecodeResult.Value[T] @unchecked => v
            }
        }
      override def encode(h: T): List[Part[String]] = List(Part("_json", jsonCodec.encode(h)))
      override def schema: Schema[T]                = jsonCodec.schema
      override def format: CodecFormat.Json         = jsonCodec.format
    }
    val rawBodyType   = RawBodyType.StringBody(Charset.forName("UTF-8"))
    val partJson      = PartCodec(rawBodyType, partCodecJson)
    val partFile      = PartCodec(RawBodyType.FileBody, Codec.list(Codec.part(Codec.file)))
    val WithOnlyFiles(filesKeys, withFiles) = strategy
    // Drops each hidden name from the top-level fields of a product schema. Any other schema type
    // passes through unchanged.
    val jsonSchemaWithoutHiddenFields = hideFieldsInJson.foldLeft(jsonCodec.schema) {
      case (schema, field) =>
        val schemaType: SchemaType[T] = schema.schemaType match {
          case SchemaType.SProduct(fields) => SchemaType.SProduct(fields.filterNot(_.name.name == field))
          case o                           => o
        }
        schema.copy(schemaType = schemaType)
    }
    val schema: Schema[T] = Schema(
      SchemaType.SProduct(
        List(SchemaType.SProductField[T, T](FieldName("_json"), jsonSchemaWithoutHiddenFields, _ => None)) ++
          filesKeys.map(key => SchemaType.SProductField[T, TapirFile](FieldName(key), Schema.binary, _ => None))
      )
    )
    // Only `_json` and the listed file keys get part codecs, since no default codec is given.
    Codec
      .multipart(Map("_json" -> partJson) ++ filesKeys.map(_ -> partFile), None)
      .map(parts => decode(parts, filesKeys, withFiles))(encode)
      .schema(schema)
  }

  private def decode[T](
      parts: ListMap[String, Any],
      filesKeys: Seq[String],
      withFiles: (T, Map[String, List[Part[TapirFile]]]) => T
  ): T = {
    // `partJson` has already decoded this entry into T, so the cast only recovers the type.
    val input = parts("_json").asInstanceOf[T]
    val (included, excluded) = parts
      .filter(_._1 != "_json")
      .partition(f => filesKeys.contains(f._1))

    // Files sent under unexpected keys are removed from disk
    excluded
      .foreach {
        case (_, files) =>
          files
            .asInstanceOf[List[Part[TapirFile]]]
            .foreach(part => Files.deleteIfExists(part.body.toPath))
      }
    // Keys that received no parts are absent from this map, so `withFiles` must handle a missing
    // key.
    withFiles(input, included.asInstanceOf[Map[String, List[Part[TapirFile]]]])
  }

  private def encode(e: Any): ListMap[String, Any] = ListMap("_json" -> e)
}
