/*
 * Describes a saved list view as the API returns it: audit fields, the entity type it targets, a
 * JSON filter, sort order, extra columns and a sharing flag. The companion supplies a Play JSON
 * format to serialise it and a Tapir schema, built from the field annotations, to document it.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * Json.format uses these field names as JSON keys, so the leading underscores appear in the
 * output. Play's default Date writer emits epoch milliseconds, which matches the descriptions. The
 * Option fields are left out when None and read back as None when absent.
 */
case class OutputListView(
    @description("Internal unique identifier of the view.") @encodedExample("~344112") _id: String,
    @description("Entity type, always `ListView`.") @encodedExample("ListView") _type: String,
    @description(
      "Date and time when the view was created. Returned as a Unix timestamp in milliseconds."
    ) @encodedExample(1748476800000L) _createdAt: Date,
    @description("Login of the user who created the view.") @encodedExample("alice@example.com") _createdBy: String,
    @description(
      "Date and time when the view was last updated. Returned as a Unix timestamp in milliseconds."
    ) @encodedExample(1748563200000L) _updatedAt: Option[Date],
    @description("Login of the user who last updated the view.") @encodedExample("lucas@example.com") _updatedBy: Option[String],
    @description("Name of the view.") @encodedExample("High severity cases") name: String,
    @description(
      "Type of list the view applies to. Determines\n        |which list the view's filters, sort order,\n        |displayed columns, and display options apply\n        |to."
        .stripMargin
    ) @encodedExample("Case") entity: String,
    @description(
      "Filter applied to the list. Uses the same\n        |operators as the `filter` step of the Query API."
        .stripMargin
    ) @encodedExample("{\"_and\":[{\"_eq\":{\"_field\":\"status\",\"_value\":\"InProgress\"}}]}") filter: JsObject,
    @description("Display options saved for the view.") listOptions: ListOptions,
    @description(
      "Sort order saved for the view. Each entry is a\n        |field name prefixed with `+` for ascending order\n        |or `-` for descending order."
        .stripMargin
    ) @encodedExample(List("-_createdAt")) sortList: Seq[String],
    @description(
      "Optional columns displayed in the list, on top of\n        |the fixed set of columns shown for\n        |that entity type."
        .stripMargin
    ) @encodedExample(List("tlp", "tags")) showColumns: Seq[String],
    @description(
      "Whether the view is shared with your entire\n        |organization. When false, the view is private and\n        |visible only to you.\n        |"
        .stripMargin
    ) @encodedExample(false) isShared: Boolean
)

/**
 * The private JsObject schema is visible only inside this object, so the derivation below uses it
 * for filter and documents that field as any object.
 */
object OutputListView {
  // The filter is a free-form JSON object
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject

  /**
   * Compiles only if an implicit Format for ListOptions is in scope.
   */
  implicit val format: OFormat[OutputListView] = Json.format[OutputListView]
  /**
   * Takes descriptions and examples from the field annotations.
   */
  implicit val schema: Schema[OutputListView]  = Schema.derived
}
