/*
 * Describes the saved display settings of a list view as a JSON record, with per-field
 * descriptions and examples that tapir turns into API schema documentation.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import play.api.libs.json.OFormat
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

/**
 * None of the four fields is optional or has a default, and the annotations shape only the
 * generated schema, not JSON reading or writing.
 */
case class ListOptions(
    @description("Number of rows shown per page in the list.")
    @encodedExample(50)
    itemsPerPage: ListViewItemsPerPage,
    @description("""Whether the list groups its items by their group
        |value instead of showing them as a flat list. Only
        |applies to lists that support grouping, such as
        |tasks.""".stripMargin)
    @encodedExample(false)
    listAsGroup: Boolean,
    @description("""Whether the list refreshes automatically when new
        |activity occurs. See [About Autorefresh](https://docs.vendor.example/user-guides/analyst-corner/about-autorefresh/) for more information.
        |""".stripMargin)
    @encodedExample(true)
    autoRefresh: Boolean,
    @description("""Whether the statistics panel above the list is
        |expanded. See [About Statistics](https://docs.vendor.example/user-guides/analyst-corner/about-statistics/) for more information.
        |""".stripMargin)
    @encodedExample(true)
    statsIsOpen: Boolean
)

object ListOptions {
  /**
   * Jsonx builds reading and writing from the field list with the imported encoder in scope, and
   * it needs an implicit Format for ListViewItemsPerPage.
   */
  implicit val format: OFormat[ListOptions] = Jsonx.formatCaseClass[ListOptions]
  /**
   * Derivation picks up the description and encodedExample annotations and needs an implicit
   * Schema for ListViewItemsPerPage.
   */
  implicit val schema: Schema[ListOptions]  = Schema.derived
}
