/*
 * Converts the CreateAuth variants to and from JSON, and describes them for the API, using the
 * "type" field to tell them apart. Reading first validates "type" as an AuthType, then hands the
 * whole object to that variant's case-class format. Writing picks the format by the value's
 * runtime class. The tapir schema uses the same field as its discriminator.
 */
package org.cyvetra.thehive.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.apache.commons.lang3.StringUtils
import org.cyvetra.thehive.dto._
import play.api.libs.json.{JsError, JsPath, JsSuccess, JsonValidationError, OFormat, OWrites, Reads}
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum._
import sttp.tapir.codec.refined._

/**
 * The schema reads the `type` member of each variant to label it.
 */
trait CreateAuth {
  def `type`: AuthType
}

object CreateAuth {

  implicit val format: OFormat[CreateAuth] = {
    // With the UseDefaults formats, fields missing from the JSON take the case class defaults.
    val basicAuthFormat: OFormat[BasicCreateAuth]   = Jsonx.formatCaseClassUseDefaults[BasicCreateAuth]
    val bearerAuthFormat: OFormat[BearerCreateAuth] = Jsonx.formatCaseClassUseDefaults[BearerCreateAuth]
    val keyAuthFormat: OFormat[KeyCreateAuth]       = Jsonx.formatCaseClassUseDefaults[KeyCreateAuth]
    val noneAuthFormat: OFormat[NoneCreateAuth]     = Jsonx.formatCaseClassUseDefaults[NoneCreateAuth]
    val oAuth2AuthFormat: OFormat[OAuth2CreateAuth] = Jsonx.formatCaseClassUseDefaults[OAuth2CreateAuth]

    // The "type" field selects which concrete format reads the whole object
    val reads: Reads[CreateAuth] = Reads[CreateAuth] { json =>
      (json \ "type")
        .validate[AuthType]
        .flatMap {
          case AuthType.basic  => basicAuthFormat.reads(json)
          case AuthType.bearer => bearerAuthFormat.reads(json)
          case AuthType.key    => keyAuthFormat.reads(json)
          case AuthType.none   => noneAuthFormat.reads(json)
          case AuthType.oauth2 =>
            oAuth2AuthFormat.reads(json).flatMap {
              // A secret made only of asterisks is rejected: "***" fails with an error at
              // clientSecret, while "a**" passes.
              case a if StringUtils.containsOnly(a.clientSecret.value, "*") =>
                JsError(JsPath \ "clientSecret" -> JsonValidationError("clientSecret must not consist only of '*' characters"))
              case a => JsSuccess(a)
            }
        }
    }

    // Any CreateAuth implementation not listed here raises a MatchError when written.
    val writes: OWrites[CreateAuth] = OWrites[CreateAuth] {
      case a: BasicCreateAuth  => basicAuthFormat.writes(a)
      case a: BearerCreateAuth => bearerAuthFormat.writes(a)
      case a: KeyCreateAuth    => keyAuthFormat.writes(a)
      case a: NoneCreateAuth   => noneAuthFormat.writes(a)
      case a: OAuth2CreateAuth => oAuth2AuthFormat.writes(a)
    }

    OFormat(reads, writes)
  }

  implicit val schema: Schema[CreateAuth] =
    // The discriminator value is the AuthType's entryName.
    Schema.oneOfUsingField[CreateAuth, AuthType](_.`type`, _.entryName)(
      AuthType.basic  -> Schema.derived[BasicCreateAuth],
      AuthType.bearer -> Schema.derived[BearerCreateAuth],
      AuthType.key    -> Schema.derived[KeyCreateAuth],
      AuthType.none   -> Schema.derived[NoneCreateAuth],
      AuthType.oauth2 -> Schema.derived[OAuth2CreateAuth]
    )
}
