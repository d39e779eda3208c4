package org.cyvetra.thehive.dto.v1

import org.scalactic.{Bad, Good, One}
import org.cyvetra.scalligraph.DeprecatedInvalidFormatAttributeError
import org.cyvetra.scalligraph.controllers._

import scala.collection.immutable.{Set => ImmutableSet}

sealed trait InputExportOptions {
  def fileName: Option[String]
  def fileExtension: String
  def contentType: String
  def model: String
  def protectData: Boolean
}
object InputExportOptions {
  val forbiddenChars: Set[Char] = Set('/', '\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '\\', '<', '>', '|', '"', ':', ';')
  val defaultProtectData        = true
  implicit val fieldsParser: FieldsParser[InputExportOptions] =
    FieldsParser("export") {
      case (_, field) =>
        FieldsParser.string.on("format")(field).flatMap {
          case "csv"  => CsvExportOptions.fieldsParser(field)
          case "txt"  => TxtExportOptions.fieldsParser(field)
          case "json" => JsonExportOptions.fieldsParser(field)
          case "misp" => MispExportOptions.fieldsParser(field)
          case _ =>
            Bad(One(DeprecatedInvalidFormatAttributeError("format", "format", ImmutableSet("csv", "json", "txt", "misp"), field)))
        }
    }
  // Replace characters that are not allowed in file names
  val fileNameParser: FieldsParser[Option[String]] =
    FieldsParser.string.optional
      .on("fileName")
      .map("fileName")(_.map(_.map {
        case c if forbiddenChars.contains(c) => '_'
        case c                               => c
      }))
  val modelFieldsParser: FieldsParser[String] =
    FieldsParser[String]("model", ExportFieldsMapping.fieldsByModel.keySet) {
      case (_, FString(s)) if ExportFieldsMapping.fieldsByModel.contains(s) => Good(s)
      case (_, FAny(Seq(s))) if ExportFieldsMapping.fieldsByModel.contains(s) =>
        Good(s)
    }
      .on("model")
}

case class CsvExportOptions(
    fileName: Option[String],
    model: String,
    protectData: Boolean,
    fields: Option[Seq[String]],
    delimiter: Option[Char],
    quoteChar: Option[Char],
    escapeChar: Option[Char]
) extends InputExportOptions {
  override val fileExtension: String = "csv"
  override val contentType: String   = "text/csv"
}

object CsvExportOptions {
  val fieldsParser: FieldsParser[CsvExportOptions] =
    FieldsParser("csv") {
      case (_, field) =>
        for {
          fileName   <- InputExportOptions.fileNameParser(field)
          model      <- InputExportOptions.modelFieldsParser(field)
          protectData <- FieldsParser.boolean
            .default(InputExportOptions.defaultProtectData)
            .on("protectData")(field)
          fields     <- FieldsParser.string.sequence.optional.on("fields")(field)
          delimiter  <- FieldsParser.char.optional.on("delimiter")(field)
          quoteChar  <- FieldsParser.char.optional.on("quoteChar")(field)
          escapeChar <- FieldsParser.char.optional.on("escapeChar")(field)
        } yield CsvExportOptions(fileName, model, protectData, fields, delimiter, quoteChar, escapeChar)
    }
}

case class JsonExportOptions(fileName: Option[String], model: String, protectData: Boolean) extends InputExportOptions {
  override val fileExtension: String = "json"
  override val contentType: String   = "application/json"
}

object JsonExportOptions {
  val fieldsParser: FieldsParser[JsonExportOptions] =
    FieldsParser("json") {
      case (_, field) =>
        for {
          fileName <- InputExportOptions.fileNameParser(field)
          model    <- InputExportOptions.modelFieldsParser(field)
          protectData <- FieldsParser.boolean.default(InputExportOptions.defaultProtectData).on("protectData")(field)
        } yield JsonExportOptions(fileName, model, protectData)
    }
}

case class TxtExportOptions(fileName: Option[String], model: String, protectData: Boolean) extends InputExportOptions {
  override val fileExtension: String = "txt"
  override val contentType: String   = "text/plain"
}

object TxtExportOptions {
  val fieldsParser: FieldsParser[TxtExportOptions] =
    FieldsParser("txt") {
      case (_, field) =>
        for {
          fileName    <- InputExportOptions.fileNameParser(field)
          protectData <- FieldsParser.boolean.default(InputExportOptions.defaultProtectData).on("protectData")(field)
          model       <- InputExportOptions.modelFieldsParser(field)
          _ <- if (model == "Observable") Good(())
          else Bad(One(DeprecatedInvalidFormatAttributeError("model", "model", ImmutableSet("Observable"), FString(model))))
        } yield TxtExportOptions(fileName, model, protectData)
    }
}

case class MispExportOptions(fileName: Option[String], model: String, protectData: Boolean) extends InputExportOptions {
  override val fileExtension: String = "misp"
  override val contentType: String   = "text/plain"
}

object MispExportOptions {
  val fieldsParser: FieldsParser[MispExportOptions] =
    FieldsParser("misp") {
      case (_, field) =>
        for {
          fileName    <- InputExportOptions.fileNameParser(field)
          protectData <- FieldsParser.boolean.default(InputExportOptions.defaultProtectData).on("protectData")(field)
          model       <- InputExportOptions.modelFieldsParser(field)
          _ <- if (model == "Observable") Good(())
          else Bad(One(DeprecatedInvalidFormatAttributeError("model", "model", ImmutableSet("Observable"), FString(model))))
        } yield MispExportOptions(fileName, model, protectData)
    }
}

case class OutputExportDownload(content: EntrypointWithEndpoint.BinaryStream, contentType: String, totalSize: Option[String], filenameEncoded: String)
