/*
 * Serves an authenticated export that runs a query from the request and streams its JSON results
 * back as a downloadable CSV, JSON, plain-text or MISP-style file. The export action parses the
 * query and options from JSON strings and hands the executor a curried formatter,
 * exportSourceToResult, which picks the output format from the options' subtype. buildResult then
 * wraps the formatted stream in a chunked response with a Content-Disposition filename. For CSV,
 * the column list is built once inside a read-only transaction, expanding custom-field paths from
 * the stored definitions, and is sent as the header row before any data row.
 */
package org.cyvetra.thehive.controllers.v1

import java.time.LocalDate

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.connectors.csv.scaladsl.{CsvFormatting, CsvQuotingStyle}
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.scalactic.Good
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.Query
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.{FunctionalCondition, JsonDeepLookup}
import org.cyvetra.thehive.controllers.HttpHeaderParameterEncoding
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.models.{CustomFieldBoolean, CustomFieldDate, CustomFieldFloat, CustomFieldInteger, CustomFieldString, CustomFieldType, CustomFieldUrl, Data}
import org.cyvetra.thehive.services.{CustomFieldSrv, TheHiveOpsNoDeps}
import play.api.http.Writeable
import play.api.libs.json.{JsArray, JsNull, JsObject, JsString, JsValue, Json}
import play.api.mvc.{Action, AnyContent, Result, Results}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.endpoints.v1.ExportEndpoints

import scala.util.{Success, Try}

class ExportCtrl(entrypoint: Entrypoint, withEndpoint: CapabilityEndpoint, customFieldSrv: CustomFieldSrv, queryExecutor: TheHiveQueryExecutor, db: Database)
    extends BaseCtrl
    with TheHiveOpsNoDeps {

  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq[ActionWrapper[_, _]](getExportFields)

  // Accepts a field given as a JSON string and parses it
  private val jsonStringParser: FieldsParser[Field] = FieldsParser[Field]("jsonString")(FieldsParser.unlift {
    // A string that is not valid JSON makes Try fail, so the parser returns None instead of
    // throwing.
    case (_, f: FString) => Try(Good(Field(Json.parse(f.value)))).toOption
    // A sequence value is accepted only when it holds exactly one String; empty or multi-value
    // sequences are rejected.
    case (_, f: FAny) if f.value.lengthCompare(1) == 0 =>
      f.value match {
        case Seq(v: String) => Try(Good(Field(Json.parse(v)))).toOption
        case _              => None
      }
    case _ => None
  })

  /**
   * Both body parts pass through jsonStringParser first, then through the query parser or the
   * export-options parser. The executor receives exportSourceToResult(options) and supplies the
   * stream of results.
   */
  def export: Action[AnyContent] =
    entrypoint("export")
      .extract("query", jsonStringParser.on("query").flatMap("query", queryExecutor.parser))
      .extract("options", jsonStringParser.on("options").flatMap("options", FieldsParser[InputExportOptions]))
      .auth { implicit request =>
        val query: Query               = request.body("query")
        val options: InputExportOptions = request.body("options")

        queryExecutor.execute(query, Set.empty[String], Set.empty[String], exportSourceToResult(options))
      }

  /**
   * Returns the static mapping and does no database access.
   */
  val getExportFields: AuthCallableAction[Unit, OutputExportFieldsMapping] = withEndpoint(ExportEndpoints.getExportFields).auth(_ => Success(ExportFieldsMapping.mapping))
  /**
   * Pattern matching with a Scala Regex must match the whole string, so only the bare names
   * "customFields" and "customFieldValues" fit.
   */
  private val allCustomFieldsPattern                                         = "customFields|customFieldValues".r
  /**
   * Captures everything after the first dot, so "customFields.a.b" yields the name "a.b".
   */
  private val customFieldPattern                                             = "(?:customFields|customFieldValues)\\.(.*)".r

  private case class ExportField(fieldPath: String, fieldTypeOpt: Option[String]) {
    /**
     * The transformation is looked up by type name; a missing or unknown type falls back to
     * identity. Being lazy, it is resolved on the first call to transform.
     */
    private lazy val transformation: ExportTransformation = fieldTypeOpt
      .flatMap(ExportTransformation.defaultTransformations.get)
      .getOrElse(IdentityTransformation)
    def transform(js: JsValue): JsValue = transformation.transform(js)
  }

  private object ExportField {
    def buildCsvFields(options: CsvExportOptions)(implicit graph: Graph): Seq[ExportField] = {
      // Lazy, so custom fields are queried only when a custom-field path appears. Sorting by name
      // gives wildcard columns in alphabetical order.
      lazy val customFields = customFieldSrv.startTraversal.domainMap(cf => cf.name -> cf.`type`).toSeq.sortBy(_._1)
      val fieldsForCurrentModel =
        ExportFieldsMapping
          .fieldsByModel
          .getOrElse(options.model, Nil)

      val fieldsWithType = options.fields match {
        case Some(fields) =>
          // Caller-given fields keep their order. A path with no description for the model gets no
          // type and so uses the identity transformation.
          fields.map(fieldPath =>
            fieldPath -> fieldsForCurrentModel.collectFirst {
              case desc: ExportFieldDescription if desc.fieldPath == fieldPath => desc.fieldType
            }
          )
        // With no field list, every described field of the model is exported; an unknown model
        // gives no columns at all.
        case None => fieldsForCurrentModel.map(desc => desc.fieldPath -> Some(desc.fieldType))
      }

      fieldsWithType.flatMap {
        // Expands to one column per defined custom field and keeps the matched prefix. For
        // example, "customFields" with b: integer and a: string yields "customFields.a" (string)
        // and then "customFields.b" (number).
        case (prefix @ allCustomFieldsPattern(), _) =>
          customFields.map {
            case (name, tpe) =>
              ExportField(
                prefix + "." + name,
                Some(getTypeFromCustomFieldType(tpe))
              )
          }

        case (fieldPath @ customFieldPattern(name), _) =>
          // A name with no matching definition gets no type and is left untransformed.
          Seq(ExportField(fieldPath, customFields.collectFirst { case (cfName, tpe) if cfName == name => getTypeFromCustomFieldType(tpe) }))

        case (fieldPath, fieldType) => Seq(ExportField(fieldPath, fieldType))
      }
    }
  }

  /**
   * Maps to the type names used to pick a transformation: string and url become "string", integer
   * and float become "number".
   */
  private def getTypeFromCustomFieldType(cft: CustomFieldType): String =
    cft match {
      case CustomFieldString | CustomFieldUrl    => "string"
      case CustomFieldDate                       => "date"
      case CustomFieldBoolean                    => "boolean"
      case CustomFieldInteger | CustomFieldFloat => "number"
    }
  private def exportSourceToResult(exportOptions: InputExportOptions)(source: Source[JsValue, NotUsed]): Result =
    exportOptions match {
      case o: CsvExportOptions  => buildResult(sourceToCSV(source, o), o)
      case o: JsonExportOptions => buildResult(sourceToJson(source, o), o)
      case o: TxtExportOptions  => buildResult(sourceToTxt(source, o), o)
      case o: MispExportOptions => buildResult(sourceToMisp(source, o), o)
    }

  /**
   * A string "data" field of Observables is replaced with its protected form when requested; other
   * values pass unchanged. intersperse wraps the items in a JSON array, so an empty stream still
   * gives "[]".
   */
  private def sourceToJson[Mat](source: Source[JsValue, Mat], options: JsonExportOptions): Source[String, Mat] =
    source
      .map { js =>
        FunctionalCondition
          .When(js)
          .when(
            options.model == "Observable" && options.protectData,
            jsValue =>
              (jsValue \ "data")
                .asOpt[String]
                .fold(jsValue)(d => jsValue.as[JsObject].-("data").+("data" -> JsString(Data.protectObservableData(d))))
          )
          .toString
      }
      .intersperse("[", ",", "]")

  /**
   * Each result becomes one CRLF-terminated line: the data string, or else "name|hash" built from
   * the attachment's first hash, or else an empty line. For example, name "a.txt" with hashes
   * ["h1","h2"] gives "a.txt|h1".
   */
  private def sourceToTxt[Mat](source: Source[JsValue, Mat], options: TxtExportOptions): Source[String, Mat] =
    source.map { js =>
      ((js \ "data")
        .asOpt[String]
        .map(
          FunctionalCondition
            .When(_)
            .when(options.protectData, Data.protectObservableData)
        ) orElse (
        for {
          attachmentName <- JsonDeepLookup.getField[String](js, "attachment.name")
          sha256         <- JsonDeepLookup.getField[JsArray](js, "attachment.hashes").flatMap(_.value.headOption.flatMap(_.asOpt[String]))
        } yield s"$attachmentName|$sha256"
      )).getOrElse("") + "\r\n"
    }

  private def sourceToMisp[Mat](source: Source[JsValue, Mat], options: MispExportOptions): Source[String, Mat] =
    source.map { js =>
      ((js \ "data")
        .asOpt[String]
        .map { unprotectedData =>
          val data     = FunctionalCondition.When(unprotectedData).when(options.protectData, Data.protectObservableData)
          // A missing dataType leaves an empty tag, giving "*\t:value".
          val dataType = (js \ "dataType").asOpt[String].getOrElse("")
          s"*$dataType\t:$data"
        } orElse (
        for {
          // Attachments without string data are written as "*filename|sha256\t:name|hash", using
          // the first listed hash.
          attachmentName <- JsonDeepLookup.getField[String](js, "attachment.name")
          sha256         <- JsonDeepLookup.getField[JsArray](js, "attachment.hashes").flatMap(_.value.headOption.flatMap(_.asOpt[String]))
        } yield s"*filename|sha256\t:$attachmentName|$sha256"
      )).getOrElse("") + "\r\n"
    }

  private def sourceToCSV[Mat](source: Source[JsValue, Mat], options: CsvExportOptions): Source[ByteString, NotUsed] = {
    // Columns are resolved inside the transaction and are fixed before streaming starts.
    val exportFields = db.roTransaction { implicit graph =>
      ExportField.buildCsvFields(options)
    }
    // The header row of field paths goes first. Every cell is then quoted, with comma, double
    // quote and backslash as the defaults.
    Source
      .single(exportFields.map(f => f.fieldPath))
      .concat(source.map { js =>
        // If "customFields" is absent or fails to decode as a sequence, asOpt gives None and the
        // column is empty.
        val customFields = (js \ "customFields").asOpt[Seq[OutputCustomFieldValue]]
        exportFields.map {
          // Both the customFields.x and customFieldValues.x forms are read from the "customFields"
          // array by name.
          case f @ ExportField(customFieldPattern(customFieldName), _) =>
            customFields match {
              case None => ""
              case Some(cfs) =>
                FunctionalCondition
                  .When(
                    cfs.collect {
                      // Several entries with the same name are joined with commas; no entry yields
                      // a single empty string.
                      case cf if cf.name == customFieldName => f.transform(cf.value)
                    }
                  )
                  .whenValue[Seq[JsValue]](
                    _.isEmpty,
                    _ => Seq(JsString(""))
                  )
                  .map {
                    // Strings appear unquoted and other values as JSON text, so the number 3
                    // becomes "3".
                    case JsString(s) => s
                    case other       => Json.stringify(other)
                  }
                  .mkString(",")
            }

          case f => // other field
            // A missing path becomes JsNull and so an empty cell.
            f.transform(JsonDeepLookup.getField[JsValue](js, f.fieldPath).getOrElse(JsNull)) match {
              case JsString(s) if options.model == "Observable" && f.fieldPath == "data" && options.protectData =>
                Data.protectObservableData(s)
              case JsString(s)    => s
              case JsNull         => ""
              // Arrays are flattened into one cell, so ["a", null, 1] becomes "a,,1".
              case JsArray(array) => array.map { case JsString(s) => s; case JsNull => ""; case j => Json.stringify(j) }.mkString(",")
              case j              => Json.stringify(j)
            }
        }
      })
      .via(
        CsvFormatting.format(
          options.delimiter.getOrElse(CsvFormatting.Comma),
          options.quoteChar.getOrElse(CsvFormatting.DoubleQuote),
          options.escapeChar.getOrElse(CsvFormatting.Backslash),
          quotingStyle = CsvQuotingStyle.Always
        )
      )
  }

  /**
   * With no fileName, the name is the server's local date followed by "_export" and the extension,
   * such as "_export.csv". The parameter is encoded for the header.
   */
  private def buildResult[Out: Writeable, Mat](querySource: Source[Out, Mat], options: InputExportOptions): Result = {
    val fileName = HttpHeaderParameterEncoding
      .encode("filename", options.fileName.getOrElse(LocalDate.now() + "_export") + "." + options.fileExtension)
    Results
      .Ok
      .chunked(querySource, Some(options.contentType))
      .withHeaders(
        "Content-Disposition" -> s"attachment; $fileName"
      )
  }
}
