/*
 * Defines the JSON bodies of the public and full status responses, pairing each case class with a
 * tapir Schema for API documentation and a Play JSON OFormat for reading and writing.
 * OutputPublicStatus nests OutputSsoProvider and Imports, and its derivations pick up their
 * companion implicits. OutputStatus holds free-form JsObject values, so its companion builds
 * schemas for those by hand before deriving its own.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json._
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.generic.auto._
import sttp.tapir.{Schema, SchemaType}

case class OutputSsoProvider(
    @description("Internal identifier of the SSO provider.")
    @encodedExample("okta")
    name: String,
    @description("Label shown on the sign-in button for this SSO provider.")
    @encodedExample("Sign in with Okta")
    displayName: String,
    @description("URL that starts the sign-in flow for this SSO provider.")
    @encodedExample("https://sso.example.com/oauth2/authorize")
    url: String
)

object OutputSsoProvider {
  /**
   * Schema.derived builds the schema from the fields and their description and encodedExample
   * annotations; Json.format on the next line maps each field to a JSON key with the same name.
   */
  implicit val schema: Schema[OutputSsoProvider] = Schema.derived
  implicit val format: OFormat[OutputSsoProvider] = Json.format[OutputSsoProvider]
}

case class OutputPublicStatus(
    @description("Whether single sign-on is turned on.")
    @encodedExample(true)
    sso: Boolean,
    @description("SSO providers available on the sign-in page. Each item describes one configured provider.")
    ssoProviders: Seq[OutputSsoProvider],
    @description("Version of your TheHive instance.")
    @encodedExample("5.8.0")
    version: String,
    @description("Status of built-in reference data imports.")
    imports: Imports
)
object OutputPublicStatus {
  /**
   * Both derivations need the Schema and OFormat of Imports and OutputSsoProvider, found through
   * the companions' implicit scope, so Imports can be declared further down.
   */
  implicit val schema: Schema[OutputPublicStatus] = Schema.derived
  implicit val format: OFormat[OutputPublicStatus] = Json.format[OutputPublicStatus]
}

/**
 * mitreCatalog is a plain String, so the four documented states are not checked when JSON is read
 * or written.
 */
case class Imports(
    @description("Status of the built-in MITRE ATT&CK catalog import: `Idle`, `Loading`, `Failed`, or `Complete`.")
    @encodedExample("Complete")
    mitreCatalog: String
)
object Imports {
  implicit val schema: Schema[Imports] = Schema.derived
  implicit val format: OFormat[Imports] = Json.format[Imports]
}

case class OutputStatus(
    @description("Version of your TheHive instance.")
    @encodedExample("5.8.0")
    version: String,
    @description("Abbreviated commit hash TheHive was built from.")
    @encodedExample("a1b2c3d4e")
    gitDescription: String,
    @description("Status of each connector configured on your instance, keyed by connector name.")
    connectors: Map[String, JsObject],
    @description("Non-sensitive authentication and platform configuration.")
    @encodedExample(
      "{\"protectDownloadsWith\":\"infected\",\"authType\":\"local\",\"multifactor\":\"disabled\",\"capabilities\":[\"changePassword\",\"setPassword\"],\"ssoAutoLogin\":false,\"pollingDuration\":5000,\"freeTagDefaultColour\":\"#a1eafb\"}"
    )
    config: JsObject,
    @description("License status of your instance.")
    license: OutputLicenseStatus,
    @description("Filled when `verbose` is `true`. Pekko cluster state of your instance.")
    @encodedExample(
      "{\"members\":[{\"address\":\"pekko://thehive@10.0.0.1:2551\",\"status\":\"Up\",\"roles\":[\"dc-default\"]},{\"address\":\"pekko://thehive@10.0.0.2:2551\",\"status\":\"Up\",\"roles\":[\"dc-default\"]}],\"unreachable\":[{\"address\":\"pekko://thehive@10.0.0.3:2551\",\"status\":\"Up\",\"roles\":[\"dc-default\"]}],\"seenBy\":[\"pekko://thehive@10.0.0.1:2551\",\"pekko://thehive@10.0.0.2:2551\"],\"leader\":\"pekko://thehive@10.0.0.1:2551\",\"unreachableDataCenters\":[]}"
    )
    cluster: Option[JsObject],
    @description("Filled when `verbose` is `true`. Database schema version of each module.")
    @encodedExample("[{\"name\":\"thehiveCore\",\"currentVersion\":42,\"expectedVersion\":42}]")
    schemaStatus: Option[Seq[JsObject]],
    @description("Enabled feature flags on your instance.")
    @encodedExample(List("StreamSSE", "Automation"))
    features: Seq[String]
)

object OutputStatus {
  /**
   * Documents any JsObject as an open object with no fixed fields; it covers config, cluster and
   * each schemaStatus entry.
   */
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  /**
   * An open product with no named fields and JsObject values documents connectors as an object
   * keyed by connector name; identity hands the map over unchanged as its extra properties.
   */
  implicit private val connectorsSchema: Schema[Map[String, JsObject]] =
    Schema[Map[String, JsObject]](SchemaType.SOpenProduct(Nil, schemaForJsObject)(identity))
      .encodedExample(Json.obj("cortex" -> Json.obj("enabled" -> true, "status" -> "OK"), "misp" -> Json.obj("enabled" -> true, "status" -> "OK")))
  /**
   * The private implicits come before this line because object vals initialize in order, and the
   * derived schema reads them.
   */
  implicit val schema: Schema[OutputStatus] = Schema.derived
  /**
   * For cluster and schemaStatus, writing None leaves the key out, and reading a missing key gives
   * None.
   */
  implicit val format: OFormat[OutputStatus] = Json.format[OutputStatus]
}
