/*
 * Request and response shapes for organisation branding. The input side is a multipart form with
 * an optional title and optional image file parts, each image checked by `imageFileValidator` when
 * present. The output side returns the title plus relative asset URLs instead of file contents.
 * Tapir schemas describe both shapes, and Play JSON serialises only the output.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.dto.{schemaString128, String128}
import play.api.libs.json.{Json, OFormat}
import sttp.model.Part
import sttp.tapir.Schema.annotations.{description, encodedExample, validateEach}
import sttp.tapir.{Schema, TapirFile}

/**
 * Every part is optional, so a request may carry any subset of title and images. No Play JSON
 * format is declared here.
 */
case class InputBranding(
    @description("Title shown in the browser tab instead of TheHive.")
    @encodedExample("TheOrganization")
    title: Option[String128],
    @description("Logo displayed on the login page. Accepts PNG or JPEG files, recommended size 200 x 200 pixels.")
    @validateEach(imageFileValidator) loginLogo: Option[Part[TapirFile]],
    @description("Logo displayed in the navigation bar. Accepts PNG or JPEG files, recommended size 84 x 84 pixels.")
    @validateEach(imageFileValidator) menuLogo: Option[Part[TapirFile]],
    @description("Icon displayed in the browser tab. Accepts PNG or JPEG files, recommended size 42 x 42 pixels.")
    @validateEach(imageFileValidator) favicon: Option[Part[TapirFile]]
)

object InputBranding {
  /**
   * `Schema.derived` reads the field annotations, so descriptions, examples and per-element
   * validators reach the endpoint schema. The imported `schemaString128` implicit supplies the
   * schema for the `String128` title.
   */
  implicit val schema: Schema[InputBranding] = Schema.derived
}

/**
 * The title is a plain `String` here, so the 128 limit is not part of this schema. Each image
 * field holds a URL path, not bytes.
 */
case class OutputBranding(
    @description("Title shown in the browser tab instead of TheHive.")
    @encodedExample("TheOrganization")
    title: Option[String],
    @description("Relative URL to the login page logo. Use `GET /api/v1/branding/assets/loginLogo` to retrieve the image.")
    @encodedExample("api/v1/branding/assets/loginLogo")
    loginLogo: Option[String],
    @description("Relative URL to the navigation bar logo. Use `GET /api/v1/branding/assets/menuLogo` to retrieve the image.")
    @encodedExample("api/v1/branding/assets/menuLogo")
    menuLogo: Option[String],
    @description("Relative URL to the browser tab favicon. Use `GET /api/v1/branding/assets/favicon` to retrieve the image.")
    @encodedExample("api/v1/branding/assets/favicon")
    favicon: Option[String]
)

object OutputBranding {
  /**
   * With `Json.format`, a `None` field is left out when writing, and a missing key reads back as
   * `None`.
   */
  implicit val format: OFormat[OutputBranding] = Json.format[OutputBranding]
  implicit val schema: Schema[OutputBranding]  = Schema.derived
}
