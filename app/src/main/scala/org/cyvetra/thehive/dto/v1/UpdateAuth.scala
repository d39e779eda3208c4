/*
 * Models a request to replace authentication settings as five case classes, one per AuthType, each
 * with a singleton `type` field that defaults to its own value. The companion builds one Play JSON
 * format per class and combines them: reading looks at the incoming "type" string to choose the
 * class, and writing matches on the runtime class. The Tapir schema uses the same `type` field as
 * its discriminator, so the documented shape matches what is read and written.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Jsonx
import eu.timepit.refined.api.Refined
import eu.timepit.refined.string.Url
import org.cyvetra.thehive.dto._
import play.api.libs.json.{OFormat, OWrites, Reads}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample, format}

/**
 * The trait is sealed, so the compiler can check the writes match below for exhaustiveness. Each
 * subclass narrows `type` to a singleton, so an instance cannot carry the wrong type.
 */
sealed trait UpdateAuth { def `type`: AuthType }

/**
 * Refined string constraints on username and password are checked when JSON is read through the
 * RefinedJsonFormats import; a violating value gives a JsError instead of an instance.
 */
case class BasicUpdateAuth(
    @description("Username for HTTP Basic authentication.")
    @encodedExample("alice@example.com")
    username: String Refined FormatString128,
    @description("Password for HTTP Basic authentication.")
    @encodedExample("p@ssw0rd")
    password: String Refined FormatString512NonBlank,
    @description("Authentication type identifier. Must be `basic`.")
    @encodedExample("basic")
    `type`: AuthType.basic.type = AuthType.basic
) extends UpdateAuth

case class BearerUpdateAuth(
    @description("Bearer token included in the `Authorization: Bearer` header.")
    @encodedExample("eyJhbGciOiJSUzI1NiJ9...")
    key: String Refined FormatString8192,
    @description("Authentication type identifier. Must be `bearer`.")
    @encodedExample("bearer")
    `type`: AuthType.bearer.type = AuthType.bearer
) extends UpdateAuth

case class KeyUpdateAuth(
    @description("API key included in the authentication header.")
    @encodedExample("api_key_value")
    key: String Refined FormatString8192,
    @description("Optional prefix prepended to the API key in the header, separated by a space.")
    @encodedExample("ApiKey")
    prefix: Option[String Refined FormatString32NonBlank],
    @description("Authentication type identifier. Must be `key`.")
    @encodedExample("key")
    `type`: AuthType.key.type = AuthType.key
) extends UpdateAuth

case class NoneUpdateAuth(
    @description("Authentication type identifier. Must be `none`.")
    @encodedExample("none")
    `type`: AuthType.none.type = AuthType.none
) extends UpdateAuth

case class OAuth2UpdateAuth(
    @description("Client ID assigned by the OAuth 2.0 provider when registering TheHive.")
    @encodedExample("thehive-client-id")
    clientId: String Refined FormatString512NonBlank,
    @description("Client secret issued by the OAuth 2.0 provider. Won't be updated if it consists only of `*` characters.")
    @encodedExample("thehive-client-secret")
    clientSecret: Option[String Refined FormatString512NonBlank],
    @description(s"Default value is '${GrantType.ClientCredentials.value}'")
    @default(Some(GrantType.ClientCredentials))
    grantType: Option[GrantType],
    @description("OAuth 2.0 token endpoint used to obtain an access token.")
    @format("url")
    @encodedExample("https://login.microsoftonline.com/<tenant>/oauth2/v2.0/token")
    tokenUrl: String Refined Url,
    @description("Default value is empty array")
    @default(Some(Nil))
    @encodedExample("[\"openid\", \"email\"]")
    scope: Option[Seq[String]],
    @description("Defines how client credentials are sent to the token endpoint.")
    @encodedExample("client_secret_post")
    clientAuthenticationMethod: ClientAuthenticationMethod,
    @description("Additional parameters to include in the token request.")
    tokenParameters: Option[List[TokenParameter]],
    @description("Authentication type identifier. Must be `oauth2`.")
    @encodedExample("oauth2")
    `type`: AuthType.oauth2.type = AuthType.oauth2
) extends UpdateAuth

object UpdateAuth {
  import com.gu.ai.x.play.json.Encoders._
  import be.venneborg.refined.play.RefinedJsonFormats._

  /**
   * formatCaseClassUseDefaults fills a missing field from the constructor default. Example:
   * {"type":"bearer","key":"abc"} validates "type" as AuthType.bearer and is then decoded by
   * bearerAuthFormat into BearerUpdateAuth("abc"). If "type" is absent or unknown, validate fails
   * and no concrete format is tried.
   */
  implicit val format: OFormat[UpdateAuth] = {
    val basicAuthFormat: OFormat[BasicUpdateAuth]   = Jsonx.formatCaseClassUseDefaults[BasicUpdateAuth]
    val bearerAuthFormat: OFormat[BearerUpdateAuth] = Jsonx.formatCaseClassUseDefaults[BearerUpdateAuth]
    val keyAuthFormat: OFormat[KeyUpdateAuth]       = Jsonx.formatCaseClassUseDefaults[KeyUpdateAuth]
    val noneAuthFormat: OFormat[NoneUpdateAuth]     = Jsonx.formatCaseClassUseDefaults[NoneUpdateAuth]
    val oAuth2AuthFormat: OFormat[OAuth2UpdateAuth] = Jsonx.formatCaseClassUseDefaults[OAuth2UpdateAuth]

    // the "type" field selects which concrete format reads the object
    val reads = Reads[UpdateAuth] { json =>
      (json \ "type").validate[AuthType].flatMap {
        case AuthType.basic  => basicAuthFormat.reads(json)
        case AuthType.bearer => bearerAuthFormat.reads(json)
        case AuthType.key    => keyAuthFormat.reads(json)
        case AuthType.none   => noneAuthFormat.reads(json)
        case AuthType.oauth2 => oAuth2AuthFormat.reads(json)
      }
    }
    // Each concrete format also writes its singleton `type` field, so the written JSON carries the
    // discriminator that reads needs to decode it again.
    val writes = OWrites[UpdateAuth] {
      case a: BasicUpdateAuth  => basicAuthFormat.writes(a)
      case a: BearerUpdateAuth => bearerAuthFormat.writes(a)
      case a: KeyUpdateAuth    => keyAuthFormat.writes(a)
      case a: NoneUpdateAuth   => noneAuthFormat.writes(a)
      case a: OAuth2UpdateAuth => oAuth2AuthFormat.writes(a)
    }

    OFormat(reads, writes)
  }
  import sttp.tapir.codec.enumeratum._
  import sttp.tapir.codec.refined._
  import sttp.tapir.json.play._
  /**
   * The entryName of each AuthType becomes the discriminator value in the schema. The enumeratum
   * and refined codec imports provide the component schemas for AuthType, GrantType and the
   * refined strings.
   */
  implicit val schema: Schema[UpdateAuth] = Schema.oneOfUsingField[UpdateAuth, AuthType](_.`type`, _.entryName)(
    AuthType.basic  -> Schema.derived[BasicUpdateAuth],
    AuthType.bearer -> Schema.derived[BearerUpdateAuth],
    AuthType.key    -> Schema.derived[KeyUpdateAuth],
    AuthType.none   -> Schema.derived[NoneUpdateAuth],
    AuthType.oauth2 -> Schema.derived[OAuth2UpdateAuth]
  )
}
