/*
 * Request body for partly updating a list view, where each field is an Option and None means keep
 * the current value. The companion builds a Play JSON OFormat through Jsonx and a tapir Schema
 * from the annotated fields. Every input also passes DTOSizeValidator.
 */
package org.cyvetra.thehive.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto.{ListViewName, ListViewShowColumns, ListViewSortList}
import play.api.libs.json._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.codec.refined._

case class InputUpdateListView(
    @description("New name for the view. Leave unset to keep the current name.")
    @encodedExample("High severity cases")
    name: Option[ListViewName],
    @description("""Filter applied to the list. Uses the same
        |operators as the [`filter` step of the Query API](https://api-docs.example/#tag/Query-and-Export). Leave
        |unset to keep the current filter.""".stripMargin)
    @encodedExample("{\"_and\":[{\"_eq\":{\"_field\":\"status\",\"_value\":\"InProgress\"}}]}")
    filter: Option[JsObject],
    @description("New display options for the view. Leave unset to keep the current options.")
    listOptions: Option[ListOptions],
    @description("""New sort order for the view. Each entry is a
        |field name prefixed with `+` for ascending order
        |or `-` for descending order. Leave unset to keep
        |the current sort order.""".stripMargin)
    @encodedExample("[\"-_createdAt\"]")
    sortList: Option[ListViewSortList],
    @description("""New set of optional columns displayed in the
        |list, on top of the fixed set of columns shown for that entity type. The available
        |optional columns vary by entity: check the corresponding list in
        |TheHive web interface. Leave unset to keep the
        |current columns.""".stripMargin)
    @encodedExample("[\"tlp\", \"tags\"]")
    showColumns: Option[ListViewShowColumns],
    @description("""Whether to share the view with your entire
        |organization, or make it private. Leave unset to
        |keep the current visibility.
        |
        |Every member of the organization can use, modify,
        |and delete a shared view.
        |""".stripMargin)
    @encodedExample(true)
    isShared: Option[Boolean]
)

object InputUpdateListView {
  /**
   * Schema.derived needs a Schema for each field type. This gives filter's JsObject an
   * unconstrained object schema and keeps it private to the companion. It must be declared before
   * schema, because object vals initialise in order and derivation would otherwise capture it
   * uninitialised.
   */
  private implicit val schemaForJsObject: Schema[JsObject] = Schema.anyObject
  /**
   * The refined field types get their JSON reads and writes from the RefinedJsonFormats import.
   */
  implicit val format: OFormat[InputUpdateListView]        = Jsonx.formatCaseClass[InputUpdateListView]
  /**
   * The derived schema is wrapped with DTOSizeValidator, so documentation and tapir validation
   * both apply the size check to the whole decoded input.
   */
  implicit val schema: Schema[InputUpdateListView] =
    Schema.derived[InputUpdateListView].validate(DTOSizeValidator.sizeValidator[InputUpdateListView]())
}
