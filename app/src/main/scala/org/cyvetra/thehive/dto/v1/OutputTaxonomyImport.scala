/*
 * Describes the result of a taxonomy import as one of three sealed outcomes: Ok holding imported
 * taxonomies, OkWithErrors holding those plus per-file errors, or Ko holding a filename-to-message
 * map. Imported and Error are payload records rather than outcomes. Each case class gets a tapir
 * Schema for API documentation and a Play JSON OFormat for serialization, declared in dependency
 * order.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsValue, Json, OFormat}
import sttp.tapir.generic.auto._
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.Schema

sealed trait OutputTaxonomyImport

object OutputTaxonomyImport {
  /**
   * Lets tapir derive a schema for Error's details field, whose JsValue type needs one; it is
   * declared before errorSchema so it is already initialized when that derivation runs.
   */
  implicit val schemaForJsValue: Schema[JsValue] = Schema.anyObject

  /**
   * Written with its default status, an Imported serializes as
   * {"namespace":"tlp","numberOfTags":28,"status":"Success"}.
   */
  case class Imported(
      @description("Namespace of the successfully imported taxonomy.")
      @encodedExample("tlp")
      namespace: String,
      @description("Number of tags imported from this taxonomy.")
      @encodedExample(28)
      numberOfTags: Int,
      @description("Import status. Always `Success` for this variant.")
      @encodedExample("Success")
      status: String = "Success"
  ) {}

  case class Error(
      @description("Name of the file that caused the error.")
      @encodedExample("machinetag.json")
      file: String,
      @description("Description of the error.")
      @encodedExample("Invalid JSON format")
      error: String,
      @description("Additional error details.")
      details: Option[JsValue] = None,
      @description("Import status. Always `Failure` for this variant.")
      @encodedExample("Failure")
      status: String = "Failure"
  )

  case class Ok(imported: Seq[Imported])                               extends OutputTaxonomyImport
  case class OkWithErrors(imported: Seq[Imported], errors: Seq[Error]) extends OutputTaxonomyImport
  /**
   * Keyed by filename, so a second message for the same file replaces the first.
   */
  case class Ko(
      @description("Map of filename to error message for each file that failed to import.")
      @encodedExample("{\"machinetag.json\": \"Invalid JSON format\"}")
      errors: Map[String, String]
  ) extends OutputTaxonomyImport
  /**
   * Imported and Error schemas come before the outcome schemas because deriving Ok and
   * OkWithErrors picks them up as implicits.
   */
  implicit val importedSchema: Schema[Imported]               = Schema.derived
  implicit val errorSchema: Schema[Error]                     = Schema.derived
  implicit val okSchema: Schema[Ok]                           = Schema.derived
  implicit val okWithErrorsSchema: Schema[OkWithErrors]       = Schema.derived
  implicit val koSchema: Schema[Ko]                           = Schema.derived
  /**
   * Same ordering for formats: okFormat and okWithErrorsFormat use importedFormat and errorFormat,
   * which would still be null if declared after them.
   */
  implicit val importedFormat: OFormat[Imported]              = Json.format[Imported]
  implicit val errorFormat: OFormat[Error]                    = Json.format[Error]
  implicit val okFormat: OFormat[Ok]                          = Json.format[Ok]
  implicit val okWithErrorsFormat: OFormat[OkWithErrors]      = Json.format[OkWithErrors]
  implicit val koFormat: OFormat[Ko]                          = Json.format[Ko]
}
