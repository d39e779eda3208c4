/*
 * Defines the request and response shapes for reading and changing authentication provider
 * settings, with each type carrying a Play JSON format and a tapir schema so the same class drives
 * both serialization and the generated API docs. The input type makes every field optional, so a
 * request can carry any subset of the settings. The output type holds the complete current state,
 * plus provider defaults and the provider types the license allows. The nested multifactor and SSO
 * user types are shared by both, and their formats are resolved from their own companions.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, JsValue, Json, OFormat}
import sttp.tapir.generic.auto._
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{default, description, encodedExample}
import sttp.tapir.json.play.schemaForPlayJsValue

/**
 * Each field reads as None when its key is missing or null. Providers stay raw JsValue, so items
 * that aren't objects still get through deserialization here.
 */
case class InputAuthProvidersConfig(
    providers: Option[Seq[JsValue]],
    multifactor: Option[MFAConfiguration],
    user: Option[UserSSOConfiguration],
    defaultUserDomain: Option[String]
)
object InputAuthProvidersConfig {
  implicit val format: OFormat[InputAuthProvidersConfig] = Json.format[InputAuthProvidersConfig]
  implicit val schema: Schema[InputAuthProvidersConfig]  = Schema.derived
}

/**
 * Every field except defaultUserDomain is required. A None domain is left out of the written JSON
 * rather than written as null.
 */
case class OutputAuthProvidersConfig(
    @description(
      "Ordered list of configured authentication providers, tried in order until one grants access. Each item is a provider-specific object identified by its `name`."
    )
    @encodedExample(
      """[{"name": "session", "timeout": "10 hours", "warning": "15 minutes", "inactivity": {"timeout": "1 hour", "warning": "5 minutes"}}, {"name": "basic", "realm": "thehive"}, {"name": "local"}, {"name": "key"}]"""
    )
    providers: Seq[JsObject],
    @description("""Built-in settings a provider falls back to when its own configuration object leaves them out, keyed by provider name.""".stripMargin)
    @encodedExample(
      """{"local": {"passwordPolicy": {"enabled": false, "minLength": 8, "minLowerCase": 1, "minUpperCase": 1, "minDigit": 1, "minSpecial": 1, "cannotContainUsername": true}}, "session": {"timeout": "10 hours", "warning": "5 minutes", "inactivity": {"timeout": "1 hour", "warning": "5 minutes"}}}"""
    )
    defaults: JsObject,
    @description(
      "Provider types your license allows, each identified by its `name`. A provider type missing from this list can't be configured until the license is upgraded."
    )
    @encodedExample(
      """[{"name": "ad"}, {"name": "ldap"}, {"name": "local"}, {"name": "key"}, {"name": "basic"}, {"name": "header"}, {"name": "basicSession"}, {"name": "oauth2"}, {"name": "session"}, {"name": "htpasswd"}, {"name": "sso"}]"""
    )
    availableProviders: Seq[JsObject],
    @description("Multifactor authentication settings.")
    multifactor: MFAConfiguration,
    @description(
      "Automatic user provisioning settings, applied only when TheHive creates the account on a first SSO sign-in. TheHive doesn't reapply them to an existing user on later sign-ins."
    )
    user: UserSSOConfiguration,
    @description(
      "Domain appended to a plain username entered at sign-in so it resolves to a full login, usually an email address. Absent when no default domain is set, in which case users enter their full login."
    )
    @encodedExample("thehive.local")
    defaultUserDomain: Option[String]
)
object OutputAuthProvidersConfig {
  /**
   * Must stay above the derived schema because object vals initialize in order, and a later
   * implicit would still be null when Schema.derived ran. It describes each JsObject as an
   * arbitrary object, and being private it only affects derivations in this companion.
   */
  private implicit val schemaForJsObject: Schema[JsObject] = Schema.anyObject[JsObject]
  implicit val format: OFormat[OutputAuthProvidersConfig]  = Json.format[OutputAuthProvidersConfig]
  implicit val schema: Schema[OutputAuthProvidersConfig]   = Schema.derived
}

case class MFAConfiguration(
    @description("Whether users can turn on multifactor authentication for their account.")
    @encodedExample(true)
    enabled: Boolean,
    @description(
      "Whether multifactor authentication is mandatory for every user. Users who haven't set it up yet must do so before they can sign in. Requires `enabled` to be `true`."
    )
    @default(false)
    @encodedExample(false)
    forced: Boolean = false
)
object MFAConfiguration {
  /**
   * WithDefaultValues makes a body without forced read as false instead of failing. Writing always
   * emits both fields.
   */
  implicit val format: OFormat[MFAConfiguration] = Json.using[Json.WithDefaultValues].format[MFAConfiguration]
  implicit val schema: Schema[MFAConfiguration]  = Schema.derived

  /**
   * Returns false only for the one combination forced=true with enabled=false. For example,
   * enabled=false and forced=true gives !true || false = false, while enabled=false and
   * forced=false gives true.
   */
  def validate(config: MFAConfiguration): Boolean = !config.forced || config.enabled
}

case class UserSSOConfiguration(
    @description("Whether a user account is automatically created the first time someone authenticates successfully through an SSO provider.")
    @encodedExample(true)
    autoCreateOnSso: Boolean,
    @description(
      "Whether TheHive grants admin rights to a user account it creates through SSO. Has no effect when `autoCreateOnSso` is `false`. Left out of the request body, this field falls back to `true`, so send it explicitly to keep admin rights off."
    )
    @default(true)
    @encodedExample(false)
    allowAdminAutoCreate: Boolean,
    @description("""Name of the attribute in the identity provider response that carries the profile to assign to the new account. The value it carries must match an existing profile.
        |Use `POST /api/v1/query` with `listProfile` to list available profiles.""".stripMargin)
    @encodedExample("profile")
    profileFieldName: Option[String],
    @description("""Name of the attribute in the identity provider response that carries the organization to assign to the new account. The value it carries must match an existing organization.
        |Use `POST /api/v1/query` with `listOrganisation` to list available organizations.""".stripMargin)
    @encodedExample("organisation")
    organisationFieldName: Option[String],
    @description("""Profile assigned to the new account when the identity provider response leaves out the attribute named by `profileFieldName`. Must match an existing profile.
        |Use `POST /api/v1/query` with `listProfile` to list available profiles.""".stripMargin)
    @encodedExample("analyst")
    defaultProfile: Option[String],
    @description("""Organization assigned to the new account when the identity provider response leaves out the attribute named by `organisationFieldName`. Must match an existing organization.
        |Use `POST /api/v1/query` with `listOrganisation` to list available organizations.""".stripMargin)
    @encodedExample("TheOrganization")
    defaultOrganisation: Option[String]
)
object UserSSOConfiguration {
  import play.api.libs.functional.syntax._
  import play.api.libs.json.JsPath
  /**
   * The builder steps are positional, so their order must match the constructor parameters, since
   * apply and unapply pair them by position. A missing or null allowAdminAutoCreate reads as true,
   * and writing wraps it in Some, so it is always emitted. defaultProfile and defaultOrganisation
   * live under a nested defaults object. For example, {"autoCreateOnSso": true, "defaults":
   * {"profile": "analyst"}} reads as defaultProfile=Some("analyst") and defaultOrganisation=None,
   * with allowAdminAutoCreate=true.
   */
  implicit val format: OFormat[UserSSOConfiguration] = (
    (JsPath \ "autoCreateOnSso").format[Boolean] and
      (JsPath \ "allowAdminAutoCreate").formatNullable[Boolean].bimap[Boolean](_.getOrElse(true), Some(_)) and
      (JsPath \ "profileFieldName").formatNullable[String] and
      (JsPath \ "organisationFieldName").formatNullable[String] and
      (JsPath \ "defaults" \ "profile").formatNullable[String] and
      (JsPath \ "defaults" \ "organisation").formatNullable[String]
  )(UserSSOConfiguration.apply, unlift(UserSSOConfiguration.unapply))
  implicit val schema: Schema[UserSSOConfiguration] = Schema.derived
}
