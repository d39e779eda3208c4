/*
 * Describes a custom field definition as a client sends it and as the API returns it, each paired
 * with a play-json format and a tapir schema. The input reads with default values, so only name,
 * description and type are required, while the output reads and writes every field as it is. Both
 * hold options as raw JSON, typed through one any-JSON schema.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto._
import play.api.libs.json.{JsValue, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * Reading checks only the declared field types; options stay raw JSON, and nothing here compares
 * them with `type`.
 */
case class InputCustomField(
    @description("Unique name of the custom field, used to reference it in cases and alerts.")
    @encodedExample("threat-type")
    name: String64,
    @description("User-facing name of the custom field. Defaults to `name`.")
    @encodedExample("Threat Type")
    displayName: Option[String64] = None,
    @description("Group of the custom field, used to organize fields in the interface.")
    @encodedExample("Classification")
    group: Option[String64] = None,
    @description("Description of the custom field.")
    @encodedExample("Type of threat detected in the case.")
    description: Description,
    @description("Type of the custom field.")
    @encodedExample("string")
    `type`: CustomFieldType,
    @description("Predefined selectable values. Available for `string`, `integer`, and `float` types.")
    @encodedExample("[\"Malware\", \"Intrusion\", \"Data Leak\"]")
    options: Seq[JsValue] = Nil,
    @description("Marks the field as mandatory: users must fill it in before a case or alert can be closed.")
    @encodedExample(false)
    mandatory: Option[Boolean] = None
)

object InputCustomField {
  import OutputCustomField.jsValueSchema

  /**
   * With defaults, an absent displayName, group or mandatory reads as None and absent options as
   * an empty list; a missing name, description or type fails the read.
   */
  implicit val format: OFormat[InputCustomField] = Json.using[Json.WithDefaultValues].format[InputCustomField]
  /**
   * Deriving needs a JsValue schema for options, which the import above brings in from
   * OutputCustomField.
   */
  implicit val schema: Schema[InputCustomField]  = Schema.derived
}

/**
 * Returned form of a custom field: displayName, group and mandatory are plain values here, not
 * optional ones.
 */
case class OutputCustomField(
    @description("Internal unique identifier of the custom field.")
    @encodedExample("~8216")
    _id: String,
    @description("Entity type, always `CustomField`.")
    @encodedExample("CustomField")
    _type: String,
    @description("Login of the user who created the custom field.")
    @encodedExample("admin@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the custom field.")
    @encodedExample("admin@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the custom field was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737020400000L)
    _createdAt: Date,
    @description("Date and time when the custom field was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1737025800000L)
    _updatedAt: Option[Date] = None,
    @description("Unique name of the custom field.")
    @encodedExample("threat-type")
    name: String,
    @description("User-facing name of the custom field.")
    @encodedExample("Threat Type")
    displayName: String,
    @description("Group of the custom field.")
    @encodedExample("Classification")
    group: String,
    @description("Description of the custom field.")
    @encodedExample("Type of threat detected in the case.")
    description: String,
    @description("Type of the custom field.")
    @encodedExample("string")
    `type`: String,
    @description("Predefined selectable values.")
    @encodedExample("[\"Malware\", \"Intrusion\", \"Data Leak\"]")
    options: Seq[JsValue],
    @description("Whether the field must be filled in before a case or alert can be closed.")
    @encodedExample(false)
    mandatory: Boolean
)

object OutputCustomField {

  /**
   * The values of custom fields are any JSON value.
   */
  implicit val jsValueSchema: Schema[JsValue] = Schema.any[JsValue]

  /**
   * Without defaults, reading fails when any non-Option field is absent, while an absent
   * _updatedBy or _updatedAt reads as None.
   */
  implicit val format: OFormat[OutputCustomField] = Json.format[OutputCustomField]
  /**
   * Object vals initialize top to bottom, so jsValueSchema sits above this derivation and is
   * already set when options needs it.
   */
  implicit val schema: Schema[OutputCustomField]  = Schema.derived
}
