package org.cyvetra.client

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json._
import play.api.libs.ws.DefaultBodyWritables._
import play.api.libs.ws.{WSAuthScheme, WSRequest}

import scala.collection.immutable

/** How a client authenticates its requests: `auth(request)` is the request with the credentials. */
sealed trait Authentication {
  def apply(request: WSRequest): WSRequest
}

case object NoAuthentication extends Authentication {
  override def apply(request: WSRequest): WSRequest = request
}

/** HTTP basic authentication */
case class PasswordAuthentication(username: String, password: String) extends Authentication {
  override def apply(request: WSRequest): WSRequest = request.withAuth(username, password, WSAuthScheme.BASIC)
}

/** The header `Authorization: <prefix><key>`; the prefix carries its own separator ("Bearer ", "Api-Key "). */
case class KeyAuthentication(key: String, prefix: String) extends Authentication {
  override def apply(request: WSRequest): WSRequest = request.addHttpHeaders("Authorization" -> s"$prefix$key")
}

/**
 * The client credentials of an OAuth2 token service. Applied to a request to the token url, it makes
 * it the token request; the token it gives is then used as a KeyAuthentication.
 */
case class OAuth2Authentication(oAuth2Config: OAuth2Config) extends Authentication {
  override def apply(request: WSRequest): WSRequest = {
    val form = Map("grant_type" -> oAuth2Config.grantType.entryName) ++
      Option.when(oAuth2Config.scope.nonEmpty)("scope" -> oAuth2Config.scope.mkString(" ")) ++
      oAuth2Config.tokenParameters
    val withAccept = request.addHttpHeaders("Accept" -> "application/json")
    oAuth2Config.clientAuthenticationMethod match {
      case ClientAuthenticationMethod.ClientSecretBasic =>
        withAccept.withAuth(oAuth2Config.clientId, oAuth2Config.clientSecret, WSAuthScheme.BASIC).withBody(form)
      case ClientAuthenticationMethod.ClientSecretPost =>
        withAccept.withBody(form + ("client_id" -> oAuth2Config.clientId) + ("client_secret" -> oAuth2Config.clientSecret))
    }
  }
}

case class OAuth2Config(
    clientId: String,
    clientSecret: String,
    grantType: GrantType,
    tokenUrl: String,
    scope: Seq[String],
    clientAuthenticationMethod: ClientAuthenticationMethod,
    tokenParameters: Map[String, String]
)

sealed abstract class GrantType(override val entryName: String) extends EnumEntry

object GrantType extends Enum[GrantType] with PlayJsonEnum[GrantType] {
  case object ClientCredentials extends GrantType("client_credentials")

  override def values: immutable.IndexedSeq[GrantType] = findValues
}

/** How the client id and secret go to the token service: as a basic authentication or in the form */
sealed abstract class ClientAuthenticationMethod(override val entryName: String) extends EnumEntry

object ClientAuthenticationMethod extends Enum[ClientAuthenticationMethod] with PlayJsonEnum[ClientAuthenticationMethod] {
  case object ClientSecretBasic extends ClientAuthenticationMethod("client_secret_basic")
  case object ClientSecretPost  extends ClientAuthenticationMethod("client_secret_post")

  override def values: immutable.IndexedSeq[ClientAuthenticationMethod] = findValues
}

object OAuth2Config {

  /** scope, tokenParameters, grantType (client_credentials) and the authentication method (client_secret_post) may be absent */
  implicit val format: OFormat[OAuth2Config] = OFormat(
    Reads(json =>
      for {
        clientId     <- (json \ "clientId").validate[String]
        clientSecret <- (json \ "clientSecret").validate[String]
        grantType    <- (json \ "grantType").validateOpt[GrantType]
        tokenUrl     <- (json \ "tokenUrl").validate[String]
        scope        <- (json \ "scope").validateOpt[Seq[String]]
        method       <- (json \ "clientAuthenticationMethod").validateOpt[ClientAuthenticationMethod]
        parameters   <- (json \ "tokenParameters").validateOpt[Map[String, String]]
      } yield OAuth2Config(
        clientId,
        clientSecret,
        grantType.getOrElse(GrantType.ClientCredentials),
        tokenUrl,
        scope.getOrElse(Nil),
        method.getOrElse(ClientAuthenticationMethod.ClientSecretPost),
        parameters.getOrElse(Map.empty)
      )
    ),
    Json.writes[OAuth2Config]
  )
}

object Authentication {

  /**
   * The JSON of the stored configurations: `{"type": "none" | "basic" | "key" | "bearer" | "oauth2", …}`
   * with username/password (basic), key/prefix (key), key (bearer, read as a key with the prefix
   * "Bearer ") or the fields of OAuth2Config (oauth2).
   */
  implicit val format: OFormat[Authentication] = OFormat(
    Reads[Authentication](json =>
      (json \ "type").validate[String].flatMap[Authentication] {
        case "none"   => JsSuccess(NoAuthentication)
        case "basic"  => Json.reads[PasswordAuthentication].reads(json)
        case "key"    => for { key <- (json \ "key").validate[String]; prefix <- (json \ "prefix").validateOpt[String] } yield KeyAuthentication(key, prefix.getOrElse(""))
        case "bearer" => (json \ "key").validate[String].map(KeyAuthentication(_, "Bearer "))
        case "oauth2" => OAuth2Config.format.reads(json).map(OAuth2Authentication)
        case other    => JsError(JsPath \ "type", s"Unknown authentication type $other")
      }
    ),
    OWrites[Authentication] {
      case NoAuthentication                      => Json.obj("type" -> "none")
      case PasswordAuthentication(user, password) => Json.obj("type" -> "basic", "username" -> user, "password" -> password)
      case KeyAuthentication(key, prefix)         => Json.obj("type" -> "key", "key" -> key, "prefix" -> prefix)
      case OAuth2Authentication(config)           => OAuth2Config.format.writes(config) + ("type" -> JsString("oauth2"))
    }
  )
}
