/*
 * Defines the JSON and API-schema models for observables sent to and returned by the portal. An
 * incoming observable is either a value-based creation, with a data type and one or more text
 * values, or a file creation, whose attachment holds existing-attachment references and uploaded
 * multipart parts. getDataType picks each variant's effective data type from an optional fallback.
 * Custom Reads accept a lone value or an array for both data and attachments. The matching Writes
 * collapse values by count and emit only attachment references.
 */
package org.cyvetra.thehive.portal.dto.v1

import eu.timepit.refined.api.RefType
import org.cyvetra.thehive.dto.v1.InputObservableType
import org.cyvetra.thehive.dto.{MultiLineString4096, String512, String64}
import play.api.libs.json._
import sttp.model.Part
import sttp.tapir.{Schema, SchemaType, TapirFile}
import sttp.tapir.Schema.annotations.{default, description}

import java.util.Date

/**
 * The base version returns the caller's fallback unchanged, and each subclass overrides it.
 */
sealed trait PortalInputObservable {
  def getDataType(option: Option[String]): Option[String] = option
}

case class PortalInputCreateObservable(
  dataType: InputObservableType.Name = String64("dataType", "empty"),
  data: PortalInputObservableData
) extends PortalInputObservable {
  // "empty" is the placeholder data type: fall back to the given one
  override def getDataType(option: Option[String]): Option[String] =
    // Example: dataType "ip" with Some("domain") gives Some("ip"), while the default with
    // Some("domain") gives Some("domain"), and with None gives None.
    if (dataType.value != "empty") Some(dataType.value) else option
}

object PortalInputCreateObservable {
  implicit val schema: Schema[PortalInputCreateObservable]   = Schema.derived
  /**
   * WithDefaultValues lets a body without dataType decode to the "empty" default, which
   * getDataType then treats as absent.
   */
  implicit val format: OFormat[PortalInputCreateObservable] = Json.using[Json.WithDefaultValues].format[PortalInputCreateObservable]
}

case class PortalInputCreateFile(
  @default(PortalInputObservableAttachment.empty)
  attachment: PortalInputObservableAttachment = PortalInputObservableAttachment.empty,
  @description("If set to true, the file is unzipped using the `zipPassword` and each file in the zip is treated as an observable")
  isZip: Option[Boolean] = None,
  zipPassword: Option[String512] = None
) extends PortalInputObservable {
  /**
   * Always reports "file" and ignores the fallback.
   */
  override def getDataType(option: Option[String]): Option[String] = Some("file")
}
object PortalInputCreateFile {
  implicit val schema: Schema[PortalInputCreateFile]   = Schema.derived
  /**
   * WithDefaultValues makes a missing attachment decode as empty and a missing isZip or
   * zipPassword decode as None.
   */
  implicit val reads: Reads[PortalInputCreateFile]  = Json.using[Json.WithDefaultValues].reads[PortalInputCreateFile]
  implicit val writes: Writes[PortalInputCreateFile] = Json.writes[PortalInputCreateFile]
}

case class PortalOutputObservable(
  _id: String,
  _type: String,
  _createdBy: String,
  _updatedBy: Option[String] = None,
  _createdAt: Date,
  _updatedAt: Option[Date] = None,
  dataType: String,
  data: Option[String],
  startDate: Date,
  attachment: Option[PortalOutputAttachment]
)

object PortalOutputObservable {
  implicit val format: OFormat[PortalOutputObservable] = Json.format[PortalOutputObservable]
  implicit val schema: Schema[PortalOutputObservable]   = Schema.derived
}

case class PortalInputObservableData(values: Seq[MultiLineString4096])

object PortalInputObservableData {
  val empty: PortalInputObservableData = PortalInputObservableData(Seq.empty)
  /**
   * applyRef returns Left with an error message when the string violates the MultiLineString4096
   * refinement.
   */
  private def validateValue(value: String): Either[String, MultiLineString4096] = RefType.applyRef[MultiLineString4096](value)

  /**
   * Converts a refinement failure into a JsError so it is reported through normal JSON validation.
   */
  private def validateValueJson(value: String): JsResult[MultiLineString4096] = validateValue(value).fold(err => JsError(err), JsSuccess(_))

  private val readsValue: Reads[MultiLineString4096] = Reads(
    {
      case JsString(value) => validateValueJson(value)
      case _                => JsError("Invalid value for data, expected a string")
    }
  )

  // accepts null, a single string or an array of strings
  implicit val reads: Reads[PortalInputObservableData] = Reads[PortalInputObservableData](
    {
      // Null decodes to no values, the same result as an empty array.
      case JsNull          => JsSuccess(PortalInputObservableData(Seq.empty[MultiLineString4096]))
      case JsString(value) => validateValueJson(value).map(v => PortalInputObservableData(Seq(v)))
      // Each element goes through readsValue, so one non-string or invalid element fails the whole
      // array.
      case JsArray(values) => JsArray(values).validate[Seq[MultiLineString4096]](Reads.seq(readsValue)).map(PortalInputObservableData(_))
      case _                => JsError("Invalid value for data, expected a string or an array of strings")
    }
  )
  /**
   * Example: no values writes null, Seq("a") writes "a", and Seq("a","b") writes ["a","b"]; each
   * of these reads back to the same values.
   */
  implicit val writes: Writes[PortalInputObservableData] = Writes[PortalInputObservableData] { d =>
    if (d.values.isEmpty) JsNull
    else if (d.values.sizeIs == 1) JsString(d.values.head.value)
    else JsArray(d.values.map(d => JsString(d.value)))
  }
  /**
   * Documents the field as a coproduct of a single string or an array; the subtype selector
   * returns None because the schema only describes the alternatives.
   */
  implicit val schema: Schema[PortalInputObservableData] = {
    val string: Schema[PortalInputObservableData] = implicitly[Schema[MultiLineString4096]].as[PortalInputObservableData]
    val arr: Schema[PortalInputObservableData]    = implicitly[Schema[Iterable[MultiLineString4096]]].as[PortalInputObservableData]
    Schema(
      SchemaType.SCoproduct[PortalInputObservableData](List(string, arr), None)(_ => None),
      name = Some(Schema.SName("InputObservableData")),
      description = Some("Either `data` or `attachment` must be set depending on the dataType")
    )
  }
}

case class PortalInputObservableAttachment(attachments: Seq[PortalInputAttachment] = Nil, files: Seq[Part[TapirFile]] = Nil) {
  /**
   * Concatenates both lists, keeping this instance's entries before other's.
   */
  def ++(other: PortalInputObservableAttachment): PortalInputObservableAttachment =
    PortalInputObservableAttachment(attachments ++ other.attachments, files ++ other.files)

  /**
   * True only when there are neither attachment references nor uploaded parts.
   */
  def isEmpty: Boolean = attachments.isEmpty && files.isEmpty
}

object PortalInputObservableAttachment {
  val empty: PortalInputObservableAttachment = PortalInputObservableAttachment()
  /**
   * Reads one PortalInputAttachment object and wraps it as a single-element attachment list.
   */
  private val readsSingleValue: Reads[PortalInputObservableAttachment] = PortalInputAttachment.format
    .map(pia => PortalInputObservableAttachment(List(pia)))

  // accepts an array of attachments or a single one
  implicit val reads: Reads[PortalInputObservableAttachment] = Reads
    .seq(readsSingleValue)
    .map(_.foldLeft(PortalInputObservableAttachment.empty)(_ ++ _))
    .orElse(readsSingleValue)
  /**
   * Writes only the attachment references as an array, so uploaded file parts are omitted.
   */
  implicit val writes: Writes[PortalInputObservableAttachment] = Writes[PortalInputObservableAttachment](i => Json.toJson(i.attachments))
  implicit val schema: Schema[PortalInputObservableAttachment] = {
    // A local implicit schema gives each array element the "existing attachment" description.
    implicit val inputAttachment: Schema[PortalInputAttachment] = PortalInputAttachment.schema.as[PortalInputAttachment].description("existing attachment in TheHive")
    Schema(
      SchemaType.SCoproduct[PortalInputObservableAttachment](List(Schema.schemaForArray[PortalInputAttachment]), None)(_ => None),
      isOptional = true,
      description = Some("Attachment must be set if the observable `dataType` is `file`")
    )
  }
}
