/*
 * Defines the JSON request and response shapes for pages: a create input, a partial update input,
 * a full output and a lighter header output. Each companion pairs a Play JSON OFormat for reading
 * and writing with a tapir Schema built by Schema.derived. That schema picks up the @description
 * and @encodedExample annotations on the fields for API documentation. A create input can be
 * turned into an update through toUpdate. The output types add underscore-prefixed metadata fields
 * and a free-form extraData object.
 */
package org.cyvetra.thehive.dto.v1

import java.util.Date
import org.cyvetra.thehive.dto.{Description, String128, String512}
import play.api.libs.json.{Json, OFormat}
import play.api.libs.json.JsObject
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.Schema

/**
 * The title, content and category fields are required, so reading JSON without one of them fails.
 * A missing order is read as None.
 */
case class InputCreatePage(
    @description("Title of the page.")
    @encodedExample("Investigation Notes")
    title: String512,
    @description(
      "Content of the page. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("## Summary\n\nFile encryption via PowerShell script detected on multiple workstations.")
    content: Description,
    @description("Display order of the page within its category.")
    @encodedExample(0) order: Option[Int],
    @description("""Category the page belongs to. Unknown categories are automatically created.
        |Use `POST /api/v1/query` with `listPage` to retrieve existing categories.""".stripMargin)
    @encodedExample("Investigation")
    category: String128
) {
  /**
   * Copies title, content and category into Some. The order field is left at its default of None
   * in the resulting update.
   */
  def toUpdate: InputUpdatePage = InputUpdatePage(title = Some(title), content = Some(content), category = Some(category))
}

object InputCreatePage {
  /**
   * WithDefaultValues makes reading fall back to a field's declared default when the key is
   * absent. Here only order could be missing, and it reads as None either way because it is an
   * Option.
   */
  implicit val format: OFormat[InputCreatePage] = Json.using[Json.WithDefaultValues].format[InputCreatePage]
  implicit val schema: Schema[InputCreatePage]  = Schema.derived
}

/**
 * Every field defaults to None, so each one can be omitted from the request.
 */
case class InputUpdatePage(
    @description("New title of the page.")
    @encodedExample("Investigation Notes")
    title: Option[String512] = None,
    @description(
      "New content of the page. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("## Summary\n\nFile encryption via PowerShell script detected on multiple workstations.")
    content: Option[Description] = None,
    @description("New display order of the page within its category.")
    @encodedExample(1) order: Option[Int] = None,
    @description("""New category for the page. Unknown categories are automatically created.
        |Use `POST /api/v1/query` with `listPage` to retrieve existing categories.""".stripMargin)
    @encodedExample("Investigation")
    category: Option[String128] = None
)
object InputUpdatePage {
  /**
   * With WithDefaultValues, the empty object {} reads as an InputUpdatePage with all four fields
   * set to None.
   */
  implicit val format: OFormat[InputUpdatePage] = Json.using[Json.WithDefaultValues].format[InputUpdatePage]
  implicit val schema: Schema[InputUpdatePage]  = Schema.derived
}

/**
 * The required fields are _id, _type, _createdBy, _createdAt, title, content, order, category and
 * extraData. Play's default Date writes emit _createdAt and _updatedAt as epoch milliseconds.
 */
case class OutputPage(
    @description("Internal unique identifier of the page.")
    @encodedExample("~84123456")
    _id: String,
    @description("Entity type, always `Page`.")
    @encodedExample("Page")
    _type: String,
    @description("Login of the user who created the page.")
    @encodedExample("creator@mail.example")
    _createdBy: String,
    @description("Login of the user who last updated the page.")
    @encodedExample("editor@mail.example")
    _updatedBy: Option[String] = None,
    @description("Date and time when the page was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1718532000000L) _createdAt: Date,
    @description("Date and time when the page was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1718618400000L) _updatedAt: Option[Date] = None,
    @description("Title of the page.")
    @encodedExample("Investigation Notes")
    title: String,
    @description(
      "Content of the page in [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("## Summary\n\nFile encryption via PowerShell script detected on multiple workstations.")
    content: String,
    @description("Display order of the page within its category.")
    @encodedExample(0) order: Int,
    @description("Category the page belongs to.")
    @encodedExample("Investigation")
    category: String,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject
)
object OutputPage {
  /**
   * tapir cannot derive a schema for JsObject, so this declares it as an arbitrary object for the
   * extraData field. It must come before schema: vals in an object initialise in order, and a
   * later declaration would still be null when Schema.derived runs.
   */
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  /**
   * The plain Json.format is used here, so a None in an Option field is left out when writing
   * rather than written as null.
   */
  implicit val format: OFormat[OutputPage]                 = Json.format[OutputPage]
  implicit val schema: Schema[OutputPage]                  = Schema.derived
}

/**
 * Has the same fields as OutputPage except content.
 */
case class OutputPageHeader(
    @description("Internal unique identifier of the page.")
    @encodedExample("~84123456")
    _id: String,
    @description("Entity type, always `Page`.")
    @encodedExample("Page")
    _type: String,
    @description("Login of the user who created the page.")
    @encodedExample("creator@mail.example")
    _createdBy: String,
    @description("Login of the user who last updated the page.")
    @encodedExample("editor@mail.example")
    _updatedBy: Option[String] = None,
    @description("Date and time when the page was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1718532000000L) _createdAt: Date,
    @description("Date and time when the page was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1718618400000L) _updatedAt: Option[Date] = None,
    @description("Title of the page.")
    @encodedExample("Investigation Notes")
    title: String,
    @description("Display order of the page within its category.")
    @encodedExample(0) order: Int,
    @description("Category the page belongs to.")
    @encodedExample("Investigation")
    category: String,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject
)
object OutputPageHeader {
  /**
   * The same arbitrary-object schema for extraData, declared ahead of schema for the same
   * initialisation-order reason.
   */
  implicit private val schemaForJsObject: Schema[JsObject]  = Schema.anyObject[JsObject]
  implicit val format: OFormat[OutputPageHeader]            = Json.format[OutputPageHeader]
  implicit val schema: Schema[OutputPageHeader] = Schema.derived
}
