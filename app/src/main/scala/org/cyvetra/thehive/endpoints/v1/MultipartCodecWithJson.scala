/*
 * Builds tapir multipart codecs in which a value of T travels as JSON in a part named "_json",
 * next to uploaded file parts. A FileStrategy decides which other part names are accepted and how
 * their files are merged back into the decoded value. Decoding reads the JSON part, collects every
 * other decoded part as a file list and hands both to the strategy's function. Encoding emits only
 * the JSON part. The documented schema shows "_json" plus one binary field per file key.
 */
package org.cyvetra.thehive.endpoints.v1

import sttp.model.Part
import sttp.tapir._
import sttp.tapir.CodecFormat.Json

import java.nio.charset.Charset
import java.nio.file.Files
import scala.collection.immutable.ListMap

object MultipartCodecWithJson {
  sealed trait FileStrategy[T]

  /**
   * Passes every non-JSON part through; fileKeyName only names the single binary field in the
   * schema.
   */
  case class KeepAllFiles[T](
      withFiles: (T, Map[String, List[Part[TapirFile]]]) => T,
      fileKeyName: String = "< file>"
  ) extends FileStrategy[T]

  /**
   * Declares a part for each name in filesKeys, and only parts under those names reach withFiles.
   */
  case class WithOnlyFiles[T](filesKeys: Seq[String], withFiles: (T, Map[String, List[Part[TapirFile]]]) => T) extends FileStrategy[T]

  def codecWithOneFile[T](filePart: String, setFile: (T, Option[Part[TapirFile]]) => T)(implicit jsonCodec: Codec.JsonCodec[T]): MultipartCodec[T] =
    // The file key is also hidden from the JSON schema. The first part under the key is used, and
    // a missing key gives None.
    codec(WithOnlyFiles[T](List(filePart), (input, allFiles) => setFile(input, allFiles.get(filePart).flatMap(_.headOption))), List(filePart))

  def codecWithMultiFilesWithOneKey[T](filePart: String, setFiles: (T, Seq[Part[TapirFile]]) => T)(implicit jsonCodec: Codec.JsonCodec[T]): MultipartCodec[T] =
    // A missing key yields Nil rather than failing.
    codec(WithOnlyFiles[T](List(filePart), (input, allFiles) => setFiles(input, allFiles.getOrElse(filePart, Nil))))

  def codec[T](strategy: FileStrategy[T], hideFieldsInJson: Seq[String] = Nil)(implicit jsonCodec: Codec.JsonCodec[T]): MultipartCodec[T] = {
    val partCodecJson: Codec[List[Part[String]], T, CodecFormat.Json] =
      new Codec[List[Part[String]], T, Json] {
        override def rawDecode(parts: List[Part[String]]): DecodeResult[T] =
          parts match {
            // Only the first "_json" part is decoded and any repeats are ignored.
            case head :: _ => jsonCodec.rawDecode(head.body)
            // With no JSON part, "{}" is tried so that types whose fields are all optional still
            // decode. If that fails, the result is Missing rather than a decode error.
            case Nil =>
              jsonCodec.rawDecode("{}") match {
                case _: DecodeResult.Failure => DecodeResult.Missing
                case v: DecodeResult.Value[T] @unchecked => v
              }
          }
        override def encode(value: T): List[Part[String]] = List(Part("_json", jsonCodec.encode(value)))
        override def schema: Schema[T]                    = jsonCodec.schema
        override def format: Json                         = jsonCodec.format
      }
    val partJson = PartCodec(RawBodyType.StringBody(Charset.forName("UTF-8")), partCodecJson)
    val partFile = PartCodec(RawBodyType.FileBody, Codec.list(Codec.part(Codec.file)))

    // Drops the named fields from a top-level product schema; other schema types pass through
    // unchanged.
    val withHiddenFields = hideFieldsInJson.foldLeft(jsonCodec.schema) {
      case (schema, field) =>
        val strippedSchemaType = schema.schemaType match {
          case SchemaType.SProduct(fields) => SchemaType.SProduct(fields.filterNot(_.name.name == field))
          case st                          => st
        }
        schema.copy(schemaType = strippedSchemaType)
    }
    val schema = Schema[T](
      SchemaType.SProduct(
        List(SchemaType.SProductField[T, T](FieldName("_json"), withHiddenFields, _ => None)) ++
          (strategy match {
            case KeepAllFiles(_, fileKeyName) =>
              List(SchemaType.SProductField[T, Seq[Part[TapirFile]]](FieldName(fileKeyName), Schema.binary, _ => None))
            case WithOnlyFiles(filesKeys, _) =>
              filesKeys.map(key => SchemaType.SProductField[T, Seq[Part[TapirFile]]](FieldName(key), Schema.binary, _ => None))
          })
      )
    )
    val (parts, optionalParts) = strategy match {
      // Any part name other than "_json" falls to the optional file codec.
      case KeepAllFiles(_, _) => Map("_json" -> partJson) -> Some(partFile)
      case WithOnlyFiles(filesKeys, _) =>
        (Map("_json"                          -> partJson) ++ filesKeys.map(_ -> partFile)) -> None
    }
    def decode(parts: ListMap[String, Any]): T = {
      val input = parts("_json").asInstanceOf[T]
      // The cast holds because every non-JSON part was decoded by partFile.
      val files = parts.filter(_._1 != "_json").asInstanceOf[Map[String, List[Part[TapirFile]]]]
      strategy match {
        case KeepAllFiles(withFiles, _) => withFiles(input, files)
        case WithOnlyFiles(filesKeys, withFiles) =>
          val (included, excluded) = files.partition(f => filesKeys.contains(f._1))
          // uploaded files under unexpected keys are removed from disk
          excluded
            .foreach(_._2.foreach(part => Files.deleteIfExists(part.body.toPath)))

          withFiles(input, included)
      }
    }
    // Files are not encoded; only the JSON value is emitted.
    def encode(e: T): ListMap[String, Any] = ListMap("_json" -> e)
    Codec
      .multipart(parts, optionalParts)
      .map(decode _)(encode _)
      .schema(schema)
  }

}
