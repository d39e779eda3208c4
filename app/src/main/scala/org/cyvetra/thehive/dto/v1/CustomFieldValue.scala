/*
 * Defines the custom field types, a partial-update input for a custom field definition, and a
 * wrapper that carries custom field values together with a flag chosen by the JSON shape they
 * arrive in. The update input's JSON format and Tapir schema are derived from the case class; the
 * patch wrapper borrows InputCustomFieldValue's reader and list schema.
 */
package org.cyvetra.thehive.dto.v1

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.models.ReplaceSeq
import org.cyvetra.thehive.dto._
import play.api.libs.json.{JsObject, JsValue, Json, OFormat, Reads, Writes}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.json.play._

sealed trait CustomFieldType extends EnumEntry with EnumEntry.Lowercase

/**
 * Lowercase entry names make Integer serialize as "integer", and the insensitive reader also
 * accepts "INTEGER"; findValues collects the case objects declared below.
 */
case object CustomFieldType extends Enum[CustomFieldType] with PlayInsensitiveJsonEnum[CustomFieldType] with TapirCodecEnumeratum {
  case object String  extends CustomFieldType
  case object Integer extends CustomFieldType
  case object Float   extends CustomFieldType
  case object Boolean extends CustomFieldType
  case object Date    extends CustomFieldType
  case object Url     extends CustomFieldType
  override val values: scala.collection.immutable.IndexedSeq[CustomFieldType] = findValues
}

/**
 * Every field defaults to None, so a request can carry any subset of changes.
 */
case class InputUpdateCustomField(
    @description("New user-facing name of the custom field.")
    @encodedExample("Threat Type")
    displayName: Option[String64] = None,
    @description("New group of the custom field.")
    @encodedExample("Classification")
    group: Option[String64] = None,
    @description("New description of the custom field.")
    @encodedExample("Type of threat detected in the case.")
    description: Option[Description] = None,
    @description("New type of the custom field.")
    @encodedExample("string")
    `type`: Option[CustomFieldType] = None,
    @description("Replaces the predefined selectable values. Available for `string`, `integer`, and `float` types.")
    @encodedExample("[\"Malware\", \"Intrusion\", \"Data Leak\"]")
    options: Option[ReplaceSeq[JsValue]] = None,
    @description("Marks the field as mandatory: users must fill it in before a case or alert can be closed.")
    @encodedExample(true)
    mandatory: Option[Boolean] = None
)

object InputUpdateCustomField {
  implicit val schema: Schema[InputUpdateCustomField] = Schema.derived
  /**
   * WithDefaultValues lets a JSON body that omits a key still parse, using that field's default.
   */
  implicit val format: OFormat[InputUpdateCustomField] = Json.using[Json.WithDefaultValues].format[InputUpdateCustomField]
}

case class PatchCustomFields(values: Seq[InputCustomFieldValue], deleteAbsentFields: Boolean)

object PatchCustomFields {

  /**
   * The documented shape is InputCustomFieldValue's list schema.
   */
  implicit val schema: Schema[PatchCustomFields] = InputCustomFieldValue.schemaList.as[PatchCustomFields]
  /**
   * Only the values are written; deleteAbsentFields does not appear in the output.
   */
  implicit val writes: Writes[PatchCustomFields] = Writes { patch =>
    Json.toJson(patch.values)
  }
  // A JSON object keeps the fields it doesn't mention; any other input deletes them
  implicit val reads: Reads[PatchCustomFields] = Reads {
    case j: JsObject => InputCustomFieldValue.reads.reads(j).map(PatchCustomFields(_, deleteAbsentFields = false))
    // For example, a JSON array reaches this branch and yields deleteAbsentFields = true.
    case j           => InputCustomFieldValue.reads.reads(j).map(PatchCustomFields(_, deleteAbsentFields = true))
  }
}
