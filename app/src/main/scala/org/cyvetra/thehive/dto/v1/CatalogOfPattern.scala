/*
 * Defines the request and response types for creating, updating and returning pattern catalogs
 * over the API. Each companion object supplies a Play JSON OFormat for reading and writing, and a
 * tapir Schema derived from the case class. The `@description` and `@encodedExample` annotations
 * feed that schema's documentation. The update type wraps two of its fields in UpdateOrDelete, so
 * a request can tell leaving a field unchanged apart from clearing it.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto.{Description, String128}
import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * Creation payload: name is required, while description and variant may be absent or null, since
 * Json.format reads a missing Option field as None.
 */
case class InputCatalogOfPattern(
    @description("Unique name for the catalog.")
    @encodedExample("Enterprise Attack")
    name: String128,
    @description("Optional description of the catalog.")
    @encodedExample("Covers all standard enterprise-level attack techniques from the MITRE ATT&CK framework.")
    description: Option[Description],
    @description("Optional variant identifier to distinguish different versions of the catalog, such as a date or matrix name.")
    @encodedExample("2025-04-15")
    variant: Option[String128]
)

object InputCatalogOfPattern {
  implicit val format: OFormat[InputCatalogOfPattern] = Json.format[InputCatalogOfPattern]
  implicit val schema: Schema[InputCatalogOfPattern]  = Schema.derived
}

/**
 * Every field defaults to None, so `{}` decodes to an update that changes nothing. Name has no
 * UpdateOrDelete wrapper, so it can be replaced but never cleared.
 */
case class InputUpdateCatalogOfPattern(
    @description("New name for the catalog.")
    @encodedExample("Enterprise Attack v2")
    name: Option[String128] = None,
    @description("New description for the catalog. Send `null` to delete.")
    @encodedExample("Covers all standard enterprise-level attack techniques from the MITRE ATT&CK framework.")
    description: Option[UpdateOrDelete[Description]] = None,
    @description("New variant identifier for the catalog. Send `null` to delete.")
    @encodedExample("2025-04-15")
    variant: Option[UpdateOrDelete[String128]] = None
)

object InputUpdateCatalogOfPattern {
  // missing fields fall back to the default values
  implicit val format: OFormat[InputUpdateCatalogOfPattern] = Jsonx.formatCaseClassUseDefaults[InputUpdateCatalogOfPattern]
  implicit val schema: Schema[InputUpdateCatalogOfPattern]  = Schema.derived
}

/**
 * createdAt and updatedAt are java.util.Date values, which Play JSON's default Date writes emit as
 * epoch milliseconds, matching the documented timestamp examples.
 */
case class OutputCatalogOfPattern(
    @description("Unique identifier of the catalog.")
    @encodedExample("~81920")
    _id: String,
    @description("Entity type, always \"CatalogOfPattern\".")
    @encodedExample("CatalogOfPattern")
    _type: String,
    @description("Login of the user who created the catalog.")
    @encodedExample("admin@example.com")
    createdBy: String,
    @description("Date and time when the catalog was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1722513600000L)
    createdAt: Date,
    @description("Date and time when the catalog was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748995200000L)
    updatedAt: Option[Date] = None,
    @description("Name of the catalog.")
    @encodedExample("Enterprise Attack")
    name: String,
    @description("Description of the catalog.")
    @encodedExample("Covers all standard enterprise-level attack techniques from the MITRE ATT&CK framework.")
    description: Option[String],
    @description("Variant identifier of the catalog, such as a date or matrix name.")
    @encodedExample("2025-04-15")
    variant: Option[String],
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject
)

object OutputCatalogOfPattern {
  implicit val format: OFormat[OutputCatalogOfPattern] = Json.format[OutputCatalogOfPattern]
  /**
   * Schema.derived needs a Schema for the extraData JsObject, and this gives it a generic object
   * schema. It is declared before schema so it is already initialized when derivation uses it.
   */
  private implicit val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  implicit val schema: Schema[OutputCatalogOfPattern] = Schema.derived
}
