/*
 * Defines the request and response shapes for license endpoints: a raw license key as input, a
 * license record, a status report with per-quota usage, and a sealed result with three variants
 * for the active license. Each companion pairs a Play JSON OFormat from Json.format with a tapir
 * Schema, so one case class drives both JSON encoding and API documentation. Plan and kind are
 * documented as plain strings, and both quota maps get hand-built open-product schemas because
 * their keys are arbitrary capability names. Within each companion, implicits that a later
 * derivation needs are declared first.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.thehive.licensing.{LicenseKind, LicensePlan}
import play.api.libs.json.{JsNumber, Json, OFormat}
import sttp.tapir.{Schema, SchemaType}
import sttp.tapir.Schema.annotations.{default, description, encodedExample}

import java.util.Date

case class InputLicense(
    @description("Raw license key string provided by ExampleVendor.")
    @encodedExample("eyJhbGciOiJSU0EtT0FFUC0yNTYiLCJlbmMiOiJBMjU2R0NNIn0.abc123")
    license: String
)

/**
 * JSON shape is a single-key object, {"license": "<key>"}, read and written by the macro format.
 */
object InputLicense {
  implicit val schema: Schema[InputLicense] = Schema.derived
  implicit val format: OFormat[InputLicense] = Json.format[InputLicense]
}

//noinspection ScalaUnusedSymbol
sealed trait OutputLicenseCurrent
/**
 * The three variant formats come before the family format and schema, because the sealed-trait
 * macros look them up and object vals start out null until their own line runs.
 */
object OutputLicenseCurrent {
  implicit val formatOk: OFormat[OutputLicenseCurrentOk]             = Json.format[OutputLicenseCurrentOk]
  implicit val formatError: OFormat[OutputLicenseCurrentError]       = Json.format[OutputLicenseCurrentError]
  implicit val formatNotFound: OFormat[OutputLicenseCurrentNotFound] = Json.format[OutputLicenseCurrentNotFound]
  implicit val schema: Schema[OutputLicenseCurrent]                  = Schema.derived
  /**
   * Play JSON's sealed-family format writes the matching variant's fields and adds a discriminator
   * field naming the variant, and it uses that field to pick the variant on read.
   */
  implicit val format: OFormat[OutputLicenseCurrent]                 = Json.format[OutputLicenseCurrent]
}

/**
 * notFound defaults to true in the constructor, so encoded values carry true unless a caller
 * passes otherwise; the annotation puts the same default into the schema.
 */
@description("No active license is configured on this instance.")
case class OutputLicenseCurrentNotFound(
    @description("Placeholder license representing an unlicensed instance.")
    fallback: OutputLicense,
    @description("Always `true` for this response variant.")
    @encodedExample(true)
    @default(true, Some(true))
    notFound: Boolean = true
) extends OutputLicenseCurrent

@description("Active license is valid and within its validity period.")
case class OutputLicenseCurrentOk(
    @description("The currently active license.")
    license: OutputLicense
) extends OutputLicenseCurrent

@description("Active license exists but failed validation, for example because it has expired.")
case class OutputLicenseCurrentError(
    @description("Error message describing why the license failed validation.")
    @encodedExample("License has expired")
    error: String,
    @description("The license that failed validation.")
    fallback: OutputLicense
) extends OutputLicenseCurrent

/**
 * Dates use Play's default Date handling, which writes epoch milliseconds as JSON numbers,
 * matching the documented examples. Capabilities and quotas default to empty collections when
 * constructed in code.
 */
case class OutputLicense(
    @description("Internal ID of the license.")
    @encodedExample("~84123")
    _id: String,
    @description("Date the license was added to TheHive, as a Unix timestamp in milliseconds.")
    @encodedExample(1736849400000L)
    _createdAt: Date,
    @description("Login of the user who added the license.")
    @encodedExample("analyst@company.example")
    _createdBy: String,
    @description("Entity type. Always `License`.")
    @encodedExample("License")
    _type: String,
    @description("License identifier from the license file.")
    @encodedExample("LIC-GOLD-2025-001")
    id: String,
    @description("Customer name as recorded in the license file.")
    @encodedExample("TheOrganization")
    customer: String,
    @description("License plan. One of `No`, `Community`, `Gold`, `Platinum`, or `One`.")
    @encodedExample("Gold")
    plan: LicensePlan,
    @description("License kind. One of `Regular`, `Trial`, or `Development`.")
    @encodedExample("Regular")
    kind: LicenseKind,
    @description("Start of the license validity period, as a Unix timestamp in milliseconds.")
    @encodedExample(1719792000000L)
    validFrom: Date,
    @description("End of the license validity period, as a Unix timestamp in milliseconds.")
    @encodedExample(1814400000000L)
    expiresAt: Date,
    @description("Whether this is the currently active license.")
    @encodedExample(true)
    current: Boolean,
    @description("Capability names enabled by this license.")
    @encodedExample("""["auth.basic", "auth.ldap", "case.customStatus"]""")
    capabilities: Set[String] = Set.empty,
    @description("Resource quotas defined by the license, mapping capability name to its limit. A value of `-1` means unlimited.")
    quotas: Map[String, Int] = Map.empty
)

object OutputLicense {
  implicit val planSchema: Schema[LicensePlan] = Schema.string
  implicit val kindSchema: Schema[LicenseKind] = Schema.string
  implicit val writes: OFormat[OutputLicense]  = Json.format[OutputLicense]

  // open product: every key maps to an Int quota
  private implicit val quotasSchema: Schema[Map[String, Int]] = Schema(
    SchemaType.SOpenProduct[Map[String, Int], Int](Nil, Schema.schemaForInt)(identity)
  )
    .encodedExample(
      Json.obj(
        "organisations" -> JsNumber(5),
        "users.normal"  -> JsNumber(20),
        "case.template" -> JsNumber(-1)
      )
    )

  /**
   * Derivation picks up the private quotasSchema declared just above, so quotas appear as an open
   * object of integers, e.g. {"organisations": 5, "case.template": -1}, where -1 means unlimited.
   */
  implicit val schema: Schema[OutputLicense] = Schema.derived
}

case class OutputLicenseStatus(
    @description("Unique identifier of the license.")
    @encodedExample("lic-a1b2c3d4")
    id: String,
    @description("Name of the customer this license is issued to.")
    @encodedExample("TheOrganization")
    customer: String,
    @description("Identifier of the TheHive instance this license is bound to.")
    @encodedExample("thehive-prod-01")
    instance: String,
    @description("License plan: `No`, `Community`, `Gold`, `Platinum`, or `One`.")
    @encodedExample("Platinum")
    plan: LicensePlan,
    @description("License kind: `Regular`, `Trial`, or `Development`.")
    @encodedExample("Regular")
    kind: LicenseKind,
    @description("Date the license became valid. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1735689600000L)
    validFrom: Date,
    @description("Date the license expires. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1798761600000L)
    expiresAt: Date,
    @description("Capabilities unlocked by the license plan.")
    @encodedExample(Set("auth.sso", "case.timeline"))
    capabilities: Set[String],
    @description("Whether the license is currently valid.")
    @encodedExample(true)
    isValid: Boolean,
    @description("Reason the license isn't valid. Absent when the license is valid.")
    @encodedExample("License signature verification failed.")
    error: Option[String],
    @description("Usage and limit for each licensed quota, keyed by capability name.")
    quotas: Map[String, OutputLicenseQuota]
)

/**
 * Reuses the string schemas for plan and kind from OutputLicense, and defines an open-product
 * schema whose values are OutputLicenseQuota objects, so any capability name can be a key.
 */
object OutputLicenseStatus {
  import OutputLicense.{kindSchema, planSchema}
  // open product: every key maps to a quota usage object
  private implicit val quotasSchema: Schema[Map[String, OutputLicenseQuota]] = Schema(
    SchemaType.SOpenProduct[Map[String, OutputLicenseQuota], OutputLicenseQuota](Nil, OutputLicenseQuota.schema)(identity)
  )
    .encodedExample(
      Json.obj(
        "users.normal"  -> Json.obj("current" -> 8, "quota" -> 25),
        "organisations" -> Json.obj("current" -> 2, "quota" -> 5)
      )
    )
  /**
   * quotas encodes as a JSON object keyed by capability name. An error of None is omitted from the
   * output rather than written as null, so a valid license has no error key.
   */
  implicit val writes: OFormat[OutputLicenseStatus] = Json.format[OutputLicenseStatus]
  implicit val schema: Schema[OutputLicenseStatus]  = Schema.derived
}

/**
 * Pairs usage with its limit for one capability. For example, current 8 with quota 25 means 8 of
 * 25 are used, and quota -1 means no limit.
 */
case class OutputLicenseQuota(
    @description("Current usage for this quota. Absent when usage isn't tracked for this capability.")
    @encodedExample(8)
    current: Option[Int],
    @description("Maximum allowed value for this quota. `-1` means unlimited.")
    @encodedExample(25)
    quota: Int
)

object OutputLicenseQuota {
  /**
   * When current is None the key is left out on write, and a missing key reads back as None.
   */
  implicit val writes: OFormat[OutputLicenseQuota] = Json.format[OutputLicenseQuota]
  implicit val schema: Schema[OutputLicenseQuota]  = Schema.derived
}
