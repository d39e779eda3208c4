/*
 * Defines the JSON request bodies for creating and updating observables, with Play JSON formats
 * and tapir schemas for each. The data field takes null, one string or an array of strings, and
 * each value is refined to MultiLineString4096. The attachment field takes an attachment object, a
 * multipart part name, or an array of either; the reader folds these into one
 * InputObservableAttachment with ++. InputCreateObservable fills omitted fields from its
 * constructor defaults, and getDataType picks the observable type from the body first, then the
 * query parameter, then whether an attachment is present. InputUpdateObservable makes every field
 * optional and wraps message and sightedAt in UpdateOrDelete.
 */
package org.cyvetra.thehive.dto.v1

import java.util.Date

import com.gu.ai.x.play.json.Jsonx
import eu.timepit.refined.api.RefType
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto._
import play.api.libs.json.{JsArray, JsError, JsNull, JsResult, JsString, JsSuccess, Json, OFormat, Reads, Writes}
import sttp.model.Part
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.generic.auto._
import sttp.tapir.{Schema, SchemaType, TapirFile}

object InputObservableData {
  /**
   * Default for the create body's data field; writes renders it back as JsNull.
   */
  val empty: InputObservableData = InputObservableData(Seq.empty)

  /**
   * RefType.applyRef checks the MultiLineString4096 predicate and returns Left with the refinement
   * error message when the string does not satisfy it.
   */
  private def validateValue(value: String): Either[String, MultiLineString4096] =
    RefType.applyRef[MultiLineString4096](value)

  /**
   * Turns the Either into a JsResult so a failed refinement becomes a JsError; both the
   * single-string and the array branches of reads go through here.
   */
  private def validateValueJson(value: String): JsResult[MultiLineString4096] =
    validateValue(value).fold(err => JsError(err), ok => JsSuccess(ok))

  /**
   * Reads one array element; any non-string element, such as a number, fails with this message.
   */
  private val readsValue: Reads[MultiLineString4096] = Reads[MultiLineString4096] {
    case JsString(value) => validateValueJson(value)
    case _               => JsError("Invalid value for data, expected a string")
  }

  implicit val reads: Reads[InputObservableData] = Reads[InputObservableData] {
    case JsNull          => JsSuccess(InputObservableData(Seq.empty))
    case JsString(value) => validateValueJson(value).map(v => InputObservableData(Seq(v)))
    case value: JsArray  => value.validate(Reads.seq(readsValue)).map(InputObservableData.apply)
    case _               => JsError("Invalid value for data, expected a string or an array of strings")
  }
  /**
   * Mirrors reads: no values write as null, one value as a bare string, and more as an array. A
   * one-element array read in is therefore written back as a plain string.
   */
  implicit val writes: Writes[InputObservableData] = Writes[InputObservableData] { data: InputObservableData =>
    if (data.values.isEmpty) JsNull
    else if (data.values.sizeIs == 1) JsString(data.values.head.value)
    else JsArray(data.values.map(d => JsString(d.value)))
  }

  /**
   * The schema is a coproduct of a single string and an array of strings. Discriminator is None
   * and the selector always returns None, so no subtype is picked from a runtime value.
   */
  implicit val schema: Schema[InputObservableData] =
    Schema[InputObservableData](
      SchemaType.SCoproduct(
        implicitly[Schema[MultiLineString4096]].as[InputObservableData] ::
          implicitly[Schema[Seq[MultiLineString4096]]].as[InputObservableData] :: Nil,
        None
      )(_ => None),
      name = None,
      description = Some(
        "Observable value or values. For non-attachment types, provide a string or an array of strings. Omit or set to `null` for attachment types."
      )
    )
}
/**
 * Holds the values in input order; each one has already passed the MultiLineString4096 refinement.
 */
case class InputObservableData(values: Seq[MultiLineString4096])

object InputObservableAttachment {
  /**
   * All three sequences are empty; used as the default attachment and as the seed of the fold in
   * reads.
   */
  val empty: InputObservableAttachment = InputObservableAttachment()

  /**
   * Tries the InputAttachment object format first and falls back to a plain string only if that
   * fails. An object fills attachments, a string fills names, and files is never set here.
   */
  private val readsSingleValue: Reads[InputObservableAttachment] =
    InputAttachment.format
      .map(a => InputObservableAttachment(attachments = List(a)))
      .orElse(implicitly[Reads[String]].map(n => InputObservableAttachment(names = List(n))))

  /**
   * Tries the array form first: each element goes through readsSingleValue and the results are
   * joined with ++ starting from empty. For example, ["p1",{attachment}] gives names List(p1) and
   * one attachment. A non-array input, or an array with a bad element, falls back to reading a
   * single value.
   */
  implicit val reads: Reads[InputObservableAttachment] = Reads
    .seq(readsSingleValue)
    .map(_.foldLeft(InputObservableAttachment.empty)(_ ++ _))
    .orElse(readsSingleValue)

  /**
   * Writes only the first attachment reference, or null when there is none; names and files are
   * not written.
   */
  implicit val writes: Writes[InputObservableAttachment] = Writes[InputObservableAttachment](i => Json.toJson(i.attachments.headOption))
  /**
   * Lists four alternatives: an attachment object, a part name, an array of part names, and an
   * array of attachment objects. The array items use a copy of the attachment schema with its name
   * removed. isOptional marks the field as not required.
   */
  implicit val schema: Schema[InputObservableAttachment] = {
    val inputAttachment          = InputAttachment.schema.as[InputObservableAttachment].description("Existing attachment in TheHive.")
    val inputAttachmentAnonymous = inputAttachment.copy(name = None)
    val partNameSchema =
      Schema.schemaForString.as[InputObservableAttachment].description("Name of a multipart part containing the file to attach.")
    Schema[InputObservableAttachment](
      SchemaType.SCoproduct(
        inputAttachment ::
          partNameSchema ::
          Schema
            .schemaForArray(partNameSchema)
            .description("Names of multipart parts, each containing a file to attach.")
          :: Schema
            .schemaForArray(inputAttachmentAnonymous)
            .description("Existing attachments in TheHive.") :: Nil,
        None
      )(_ => None),
      isOptional = true,
      description = Some("Attachment must be set if the observable `dataType` has `isAttachment=true`")
    )
  }
}
/**
 * names are multipart part names, attachments are references to stored attachments, and files
 * holds multipart parts. Defaults are all Nil, and reads never fills files.
 */
case class InputObservableAttachment(names: Seq[String] = Nil, attachments: Seq[InputAttachment] = Nil, files: Seq[Part[TapirFile]] = Nil) {
  /**
   * Concatenates each sequence field by field, left operand first; order is kept and duplicates
   * are not removed.
   */
  def ++(other: InputObservableAttachment): InputObservableAttachment =
    InputObservableAttachment(
      names ++ other.names,
      attachments ++ other.attachments,
      files ++ other.files
    )
}

object InputCreateObservable {
  implicit val schema: Schema[InputCreateObservable] = Schema.derived
  /**
   * Json.WithDefaultValues makes missing fields take the constructor defaults. For example,
   * {"data":"x"} decodes with dataType set to the "empty" sentinel and tlp set to None.
   */
  implicit val format: OFormat[InputCreateObservable] =
    Json.using[Json.WithDefaultValues].format[InputCreateObservable]
}
case class InputCreateObservable(
    @description("""The observable type. Must match an existing observable type defined in TheHive.
        |When set, this field takes priority over the `dataType` query parameter.
        |Use `POST /api/v1/query` with `listObservableType` to list available types.""".stripMargin)
    @encodedExample("ip")
    dataType: InputObservableType.Name = String64("dataType", "empty"),
    @description(
      "Observable value or values. For non-attachment types, provide a string or an array of strings. Omit or set to `null` for attachment types. Each value is limited to 4096 characters."
    )
    @default(InputObservableData.empty)
    @encodedExample("00.01.002.003")
    data: InputObservableData = InputObservableData.empty,
    @description(
      "Note or additional context about the observable. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("Source IP of the ransomware C2 server detected on CORP-LAPTOP-056")
    message: Option[Description] = None,
    @description("Deprecated. Maps to the `_createdAt` field. Don't use this field.")
    startDate: Option[Date] = None,
    @description("""Attachment for file-type observables. Required when the observable type has `isAttachment` set to `true`.
        |
        |Four formats are accepted:
        |- String — name of a multipart part containing the file to upload: `"malware_sample"`
        |- String array — names of multiple multipart parts: `["malware_sample", "config_file"]`
        |- Object — reference to an existing attachment stored in TheHive: `{"name": "malware_sample.exe", "contentType": "application/octet-stream", "id": "~128458762"}`
        |- Object array — references to multiple existing attachments: `[{"name": "malware_sample.exe", "contentType": "application/octet-stream", "id": "~128458762"}]`""".stripMargin)
    @default(InputObservableAttachment.empty)
    attachment: InputObservableAttachment = InputObservableAttachment.empty,
    @description(
      "[Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level controlling how the observable's information can be shared: 0 (Clear — no restrictions), 1 (Green — community), 2 (Amber — organization and clients), 3 (Amber+Strict — organization only), 4 (Red — named recipients only)."
    )
    @default(None, Some(Tlp2.Amber.value))
    @encodedExample(2)
    tlp: Option[Tlp2] = None,
    @description(
      "[Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level controlling what actions can be taken with the observable data: 0 (Clear — no restrictions), 1 (Green — active actions allowed), 2 (Amber — passive checks only), 3 (Red — non-detectable actions only)."
    )
    @default(None, Some(Pap.Amber.value))
    @encodedExample(2)
    pap: Option[Pap] = None,
    @description("""Labels to categorize the observable. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("[\"encrypted\"]")
    tags: Set[String128] = Set.empty,
    @description(
      "Marks the observable as an indicator of compromise (IOC), indicating it's linked to suspicious or malicious activity."
    )
    @default(None, Some(false))
    @encodedExample(true)
    ioc: Option[Boolean] = None,
    @description("Marks the observable as sighted, meaning it has been detected or observed in the environment.")
    @default(None, Some(false))
    @encodedExample(false)
    sighted: Option[Boolean] = None,
    @description("Date and time when the observable was sighted. Expected format: Unix timestamp in milliseconds.")
    @encodedExample(1748736000000L)
    sightedAt: Option[Date] = None,
    @description(
      "When `true`, excludes the observable from similarity checks used to identify related alerts and cases. Useful for contextual observables such as the company domain name that aren't indicators of a threat."
    )
    @default(None, Some(false))
    @encodedExample(false)
    ignoreSimilarity: Option[Boolean] = None,
    @description(
      "When `true`, TheHive unpacks the zip archive using `zipPassword` (if provided) and creates one observable per file it contains."
    )
    @default(None, Some(false))
    @encodedExample(false)
    isZip: Option[Boolean] = None,
    @description("Password to decrypt the zip archive when `isZip` is `true`.")
    @encodedExample("infected")
    zipPassword: Option[String512] = None
) {

  /**
   * The body's dataType wins unless it still holds the "empty" sentinel default. Example: body
   * "ip" with query Some("domain") gives Some("ip"). An omitted body type with query
   * Some("domain") gives Some("domain"). With neither, an attachment reference or file gives
   * Some("file"), otherwise None. A type literally named "empty" counts as unset.
   */
  def getDataType(option: Option[String]): Option[String] =
    if (dataType.value != "empty") Some(dataType.value) // inputObservable.dataType has priority
    else
      option.orElse { // try in query parameter
        // Only files and attachments are checked; an attachment made only of part names leaves the
        // result None.
        if (attachment.files.nonEmpty || attachment.attachments.nonEmpty) Some("file") // if attachment is present, its type is file
        else None
      }
}

object InputUpdateObservable {
  implicit val schema: Schema[InputUpdateObservable] = Schema.derived
  /**
   * formatCaseClassUseDefaults fills missing fields from the defaults, which are None throughout,
   * so an empty JSON object decodes to an update with no fields set.
   */
  implicit val format: OFormat[InputUpdateObservable] = Jsonx.formatCaseClassUseDefaults[InputUpdateObservable]
}
/**
 * Every field is an Option, so an absent field decodes to None. tags, addTags and removeTags are
 * separate fields that can all be sent in one body, and message and sightedAt are UpdateOrDelete
 * values rather than plain ones.
 */
case class InputUpdateObservable(
    @description("""New observable type. Must match an existing observable type defined in TheHive.
        |Use `POST /api/v1/query` with `listObservableType` to list available types.""".stripMargin)
    @encodedExample("domain")
    dataType: Option[InputObservableType.Name] = None,
    @description(
      "New description of the observable. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/). Send `null` to unset."
    )
    @encodedExample("Source IP of the ransomware C2 server detected on CORP-LAPTOP-056")
    message: Option[UpdateOrDelete[Description]] = None,
    @description(
      "New [Traffic Light Protocol (TLP)](https://www.misp-project.org/taxonomies.html#_tlp) level: 0 (Clear), 1 (Green), 2 (Amber), 3 (Amber+Strict), 4 (Red)."
    )
    @encodedExample(2)
    tlp: Option[Tlp2] = None,
    @description(
      "New [Permissible Actions Protocol (PAP)](https://www.misp-project.org/taxonomies.html#_pap) level: 0 (Clear), 1 (Green), 2 (Amber), 3 (Red)."
    )
    @encodedExample(2)
    pap: Option[Pap] = None,
    @description("""Replaces all current tags with this set. Unknown tags are automatically created.
        |Use `addTags` and `removeTags` to add or remove individual tags without replacing the full set.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("[\"threat-type:file-encryption\", \"TheOrganization\"]")
    tags: Option[Set[String128]] = None,
    @description(
      "Marks the observable as an indicator of compromise (IOC), indicating it's linked to suspicious or malicious activity."
    )
    @encodedExample(true)
    ioc: Option[Boolean] = None,
    @description("Marks the observable as sighted, meaning it has been detected or observed in the environment.")
    @encodedExample(false)
    sighted: Option[Boolean] = None,
    @description(
      "Date and time when the observable was last sighted. Expected format: Unix timestamp in milliseconds. Send `null` to unset."
    )
    @encodedExample(1748822400000L)
    sightedAt: Option[UpdateOrDelete[Date]] = None,
    @description("When `true`, excludes the observable from similarity checks used to identify related alerts and cases.")
    @encodedExample(false)
    ignoreSimilarity: Option[Boolean] = None,
    @description("""Tags to add to the current set of observable tags. Unknown tags are automatically created.
        |Use `POST /api/v1/query` with `listTag` to retrieve existing custom tags, or with `listTaxonomy` and `tags` to retrieve taxonomy tags.""".stripMargin)
    @encodedExample("[\"threat-type:file-encryption\"]")
    addTags: Option[Set[String128]] = None,
    @description("""Tags to remove from the current set of observable tags. Tags not present on the observable are silently ignored.
        |Use `GET /api/v1/observable/{observableId}` and read the `tags` field to see the current tags on the observable.""".stripMargin)
    @encodedExample("[\"TheOrganization\"]")
    removeTags: Option[Set[String128]] = None,
    @description(
      "When `true`, makes the observable accessible to external users with [TheHive Portal](https://docs.vendor.example/thehive/administration/thehive-portal/about-thehive-portal/). Platinum or One license required."
    )
    @encodedExample(false)
    external: Option[Boolean] = None
)
