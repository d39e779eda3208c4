/*
 * Converts the five output authentication variants to and from JSON and describes them as one
 * tapir schema. Reading checks the "type" field first, then parses the whole object with that
 * variant's case class format. Writing picks the format from the value's runtime class. The JSON
 * formats and the schema list the same five AuthType values.
 */
package org.cyvetra.thehive.dto.v1

import be.venneborg.refined.play.RefinedJsonFormats._
import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.thehive.dto._
import play.api.libs.json._
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum._
import sttp.tapir.codec.refined._

trait OutputAuth {
  def `type`: AuthType
}

object OutputAuth {
  // The "type" field selects which concrete format reads the object
  implicit val format: OFormat[OutputAuth] = {
    val basicAuthFormat = Jsonx.formatCaseClassUseDefaults[BasicOutputAuth]

    val bearerAuthFormat = Jsonx.formatCaseClassUseDefaults[BearerOutputAuth]

    val keyAuthFormat = Jsonx.formatCaseClassUseDefaults[KeyOutputAuth]

    val noneAuthFormat = Jsonx.formatCaseClassUseDefaults[NoneOutputAuth]

    val oAuth2AuthFormat = Jsonx.formatCaseClassUseDefaults[OAuth2OutputAuth]

    val reads = Reads[OutputAuth] { json =>
      (json \ "type").validate[AuthType].flatMap {
        case AuthType.basic  => basicAuthFormat.reads(json)
        case AuthType.bearer => bearerAuthFormat.reads(json)
        case AuthType.key    => keyAuthFormat.reads(json)
        case AuthType.none   => noneAuthFormat.reads(json)
        case AuthType.oauth2 => oAuth2AuthFormat.reads(json)
      }
    }
    // Matching on the concrete class means each of the five case classes is written by its own
    // format.
    val writes = OWrites[OutputAuth] {
      case a: BasicOutputAuth  => basicAuthFormat.writes(a)
      case a: BearerOutputAuth => bearerAuthFormat.writes(a)
      case a: KeyOutputAuth    => keyAuthFormat.writes(a)
      case a: NoneOutputAuth   => noneAuthFormat.writes(a)
      case a: OAuth2OutputAuth => oAuth2AuthFormat.writes(a)
    }
    OFormat(reads, writes)
  }

  // Coproduct schema discriminated by the "type" field
  implicit val schema: Schema[OutputAuth] =
    // The enum's entryName becomes the schema's discriminator value for each variant.
    Schema.oneOfUsingField[OutputAuth, AuthType](_.`type`, _.entryName)(
      AuthType.basic  -> Schema.derived[BasicOutputAuth],
      AuthType.bearer -> Schema.derived[BearerOutputAuth],
      AuthType.key    -> Schema.derived[KeyOutputAuth],
      AuthType.none   -> Schema.derived[NoneOutputAuth],
      AuthType.oauth2 -> Schema.derived[OAuth2OutputAuth]
    )
}
