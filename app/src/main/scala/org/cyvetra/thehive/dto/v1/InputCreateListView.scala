/*
 * Defines the request body for creating a list view: its name, target entity, query filter, list
 * options, sort order, extra columns and sharing flag. The companion object gives it a Play JSON
 * format and a tapir schema, and the schema runs a size check on decoded input.
 */
package org.cyvetra.thehive.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto._
import play.api.libs.json.{JsObject, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.refined._

case class InputCreateListView(
    name: ListViewName,
    @description("""Type of list the view applies to. Determines
        |which list the view's filters, sort order,
        |displayed columns, and display options apply
        |to.""".stripMargin)
    entity: InputListViewEntity,
    @description("""Filter applied to the list. Uses the same
        |operators as the [`filter` step of the Query API](https://docs.vendor.example/thehive/api-docs/#tag/Query-and-Export).""".stripMargin)
    filter: JsObject,
    listOptions: ListOptions,
    @description("""Sort order saved for the view. Each entry is a
        |field name prefixed with `+` for ascending order
        |or `-` for descending order.""".stripMargin)
    sortList: ListViewSortList,
    @description("""Optional columns displayed in the list, on top of
        |the fixed set of columns shown for
        |that entity type. The available optional columns
        |vary by entity: check the corresponding list in TheHive web interface.""".stripMargin)
    showColumns: ListViewShowColumns,
    @description("""Whether the view is shared with your entire
        |organization. When false, the view is private and
        |visible only to you.
        |
        |Every member of the organization can use, modify,
        |and delete a shared view.
        |""".stripMargin)
    @encodedExample(false)
    isShared: Boolean
)

object InputCreateListView {
  /**
   * The free-form filter is a Play JsObject, so the derived schema needs this implicit in scope;
   * it documents it as an object with any fields and stays private to this companion.
   */
  private implicit val schemaForJsObject: Schema[JsObject] = Schema.anyObject
  /**
   * Reads and writes each case-class field as a JSON property under the field's own name.
   */
  implicit val format: OFormat[InputCreateListView]        = Jsonx.formatCaseClass[InputCreateListView]
  /**
   * Derivation turns the description and example annotations into API docs, and validate adds the
   * size check to decoding.
   */
  implicit val schema: Schema[InputCreateListView] =
    Schema.derived[InputCreateListView].validate(DTOSizeValidator.sizeValidator[InputCreateListView]())
}
