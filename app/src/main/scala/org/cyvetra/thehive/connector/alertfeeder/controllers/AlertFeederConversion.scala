/*
 * Converts alert feeder DTOs to and from the stored AlertFeeder model and its client
 * Authentication. Create input maps straight to the model. Update input first becomes a create
 * input, with the stored name, function and any masked secrets carried over, and then follows the
 * same path. Test input builds a model directly, given the existing auth. Output runs the other
 * way: it masks passwords and picks display units. The output mask and the isMasked check together
 * let a secret that was shown, and is then sent back unchanged, resolve to the stored value.
 */
package org.cyvetra.thehive.connector.alertfeeder.controllers

import eu.timepit.refined.api.Refined
import io.scalaland.chimney.Transformer
import io.scalaland.chimney.dsl._
import org.cyvetra.client.{Authentication, ClientProxyWSConfig, KeyAuthentication, NoAuthentication, OAuth2Authentication, OAuth2Config, PasswordAuthentication}
import org.cyvetra.client
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.connector.alertfeeder.dto.v1.{InputAlertFeeder, InputTestAlertFeeder, InputUpdateAlertFeeder, OutputAlertFeeder}
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.dto.{String128, String512NonBlank, String8192, String32NonBlank, StringUrl}
import org.cyvetra.thehive.enterprise.controllers.Conversion.functionOutput
import org.cyvetra.thehive.models.{AlertFeeder, Function}
import play.api.libs.json.Json

import java.util.concurrent.TimeUnit

/**
 * Mixed into controllers; the refined transformer lets chimney unwrap any `Refined` field into its
 * plain type wherever a target field is not given explicitly.
 */
trait AlertFeederConversion extends TraversalOps {
  // a lambda: an anonymous class would get two erased transform(Object): Object methods (Refined is a value class)
  implicit def refinedValueTransformer[T, P]: Transformer[T Refined P, T] = _.value

  implicit class AlertFeederOps(inputAlertFeeder: InputAlertFeeder) {

    /**
     * Fills defaults for absent optional parts. No auth becomes NoAuthentication, no proxy becomes
     * the empty config, no timeout becomes 10 seconds, and no size limit becomes 10 * 1024 * 1024
     * = 10485760 bytes. The header list turns into a Map, so a repeated key keeps its last value.
     * enableDefaultValues supplies the remaining model fields from AlertFeeder's constructor
     * defaults.
     */
    def toAlertFeeder: AlertFeeder =
      inputAlertFeeder
        .into[AlertFeeder]
        .withFieldComputed(_.functionName, _.functionName.trim)
        .withFieldComputed(_.method, _.method.value)
        .withFieldComputed(_.interval, _.interval.toFiniteDuration)
        .withFieldComputed(_.auth, _.auth.map(_.toAuthentication).getOrElse(NoAuthentication))
        .withFieldComputed(_.wsConfig, _.proxyConfig.map(_.toClientProxyWSConfig).getOrElse(ClientProxyWSConfig.empty))
        .withFieldComputed(_.requestTimeout, _.requestTimeout.map(_.toFiniteDuration).getOrElse(scala.concurrent.duration.FiniteDuration(10, TimeUnit.SECONDS)))
        .withFieldComputed(_.responseMaxSize, _.responseMaxSize.getOrElse(org.cyvetra.thehive.dto.LongPositive(10L * 1024 * 1024)).value)
        .withFieldComputed(_.headers, _.headers.map(_.map(header => header.key.value -> header.value.value).toMap).getOrElse(Map.empty))
        .enableDefaultValues
        .transform
  }

  implicit class UpdateAlertFeederOps(updateAlertFeeder: InputUpdateAlertFeeder) {

    /**
     * Name and function come from the stored feeder, not from the update. Auth goes through
     * toCreateAuth with the current auth so masked secrets survive. An update with no auth leaves
     * it None, which toAlertFeeder then turns into NoAuthentication.
     */
    def toInputAlertFeeder(name: String, functionName: String, currentAuth: Authentication): InputAlertFeeder =
      updateAlertFeeder
        .into[InputAlertFeeder]
        .withFieldConst(_.name, org.cyvetra.thehive.dto.String128(name))
        .withFieldConst(_.functionName, functionName)
        .withFieldComputed(_.auth, _.auth.map(_.toCreateAuth(currentAuth)))
        .transform
  }

  implicit class AlertFeederTestOps(inputAlertFeeder: InputTestAlertFeeder) {

    /**
     * Same mapping as create except for the function name. Auth is resolved against existingAuth
     * first, so a test request that echoes the masked password still runs with the stored one.
     */
    def toAlertFeeder(existingAuth: Authentication): AlertFeeder =
      inputAlertFeeder
        .into[AlertFeeder]
        .withFieldComputed(_.functionName, _ => "")
        .withFieldComputed(_.method, _.method.value)
        .withFieldComputed(_.interval, _.interval.toFiniteDuration)
        .withFieldComputed(_.auth, _.auth.map(_.toCreateAuth(existingAuth).toAuthentication).getOrElse(NoAuthentication))
        .withFieldComputed(_.wsConfig, _.proxyConfig.map(_.toClientProxyWSConfig).getOrElse(ClientProxyWSConfig.empty))
        .withFieldComputed(_.requestTimeout, _.requestTimeout.map(_.toFiniteDuration).getOrElse(scala.concurrent.duration.FiniteDuration(10, TimeUnit.SECONDS)))
        .withFieldComputed(_.responseMaxSize, _.responseMaxSize.getOrElse(org.cyvetra.thehive.dto.LongPositive(10L * 1024 * 1024)).value)
        .withFieldComputed(_.headers, _.headers.map(_.map(header => header.key.value -> header.value.value).toMap).getOrElse(Map.empty))
        .enableDefaultValues
        .transform
  }

  implicit class OutputAlertFeederOps(alertFeeder: AlertFeeder) {

    /**
     * The proxy config round-trips through JSON into the DTO, and `asOpt` yields None if that read
     * fails. Interval example: 120 s shows as 2 Minutes, while 90 s shows as 90 Seconds. Timeout
     * example: 10000 ms shows as 10 Seconds, while 1500 ms shows as 1500 Milliseconds.
     */
    def toOutput(function: Function with Entity): OutputAlertFeeder =
      // Interval is reported in minutes and the request timeout in seconds, or in the smaller unit
      // when they are not whole, so that they read back unchanged. An unrecognised stored method is
      // shown as GET.
      OutputAlertFeeder(
        name = org.cyvetra.thehive.dto.String128("name", alertFeeder.name),
        description = org.cyvetra.thehive.dto.Description("description", alertFeeder.description),
        method = org.cyvetra.thehive.dto.Method.fromString(alertFeeder.method).getOrElse(org.cyvetra.thehive.dto.Method.Get),
        url = org.cyvetra.thehive.dto.StringUrl("url", alertFeeder.url),
        interval =
          if (alertFeeder.interval.toSeconds % 60 == 0)
            org.cyvetra.thehive.dto.v1.Interval(org.cyvetra.thehive.dto.IntPositive(alertFeeder.interval.toMinutes.toInt), org.cyvetra.thehive.dto.v1.IntervalUnit.Minutes)
          else
            org.cyvetra.thehive.dto.v1.Interval(org.cyvetra.thehive.dto.IntPositive(alertFeeder.interval.toSeconds.toInt), org.cyvetra.thehive.dto.v1.IntervalUnit.Seconds),
        function = function.toOutput,
        headers = Some(
          alertFeeder.headers.toList.map {
            // Headers come back as a list in the Map's iteration order, not the order they were
            // first given in.
            case (key, value) =>
              org.cyvetra.thehive.dto.v1.Header(org.cyvetra.thehive.dto.StringAscii("key", key), org.cyvetra.thehive.dto.String8192("value", value))
          }
        ),
        auth = Some(alertFeeder.auth.toOutputAuth),
        body = alertFeeder.body,
        enabled = alertFeeder.enabled,
        proxyConfig = ClientProxyWSConfigDto.format.reads(Json.toJson(alertFeeder.wsConfig)(ClientProxyWSConfig.writes)).asOpt,
        requestTimeout =
          if (alertFeeder.requestTimeout.toMillis % 1000 == 0)
            org.cyvetra.thehive.dto.v1.Interval(org.cyvetra.thehive.dto.IntPositive(alertFeeder.requestTimeout.toSeconds.toInt), org.cyvetra.thehive.dto.v1.IntervalUnit.Seconds)
          else
            org.cyvetra.thehive.dto.v1
              .Interval(org.cyvetra.thehive.dto.IntPositive(alertFeeder.requestTimeout.toMillis.toInt), org.cyvetra.thehive.dto.v1.IntervalUnit.Milliseconds),
        responseMaxSize = org.cyvetra.thehive.dto.LongPositive(alertFeeder.responseMaxSize)
      )
  }

  implicit class ProxyConfigDtoOps(proxyConfig: ClientProxyWSConfigDto) {
    /**
     * Bridges the DTO and the client config through their JSON forms; `as` throws a
     * JsResultException if the DTO's JSON does not read as a ClientProxyWSConfig.
     */
    def toClientProxyWSConfig: ClientProxyWSConfig = Json.toJson(proxyConfig).as[ClientProxyWSConfig]
  }

  /** A secret shown or sent back as '*' characters only stands for the stored one. */
  private def isMasked(secret: String): Boolean = secret.nonEmpty && secret.forall(_ == '*')
  /**
   * Always eight stars, so isMasked accepts it when a client posts a shown password back
   * unchanged.
   */
  private val maskedSecret: String              = "********"
  /**
   * Used both to build bearer auth and, as a stable identifier, to recognise it in toOutputAuth. A
   * key auth with prefix "Bearer" also yields "Bearer " and so reads back as bearer auth.
   */
  private val bearerPrefix: String              = "Bearer "

  implicit class CreateAuthOps(createAuth: CreateAuth) {

    /** The key prefix gets its separator: `{"key": "k", "prefix": "ApiKey"}` sends `Authorization: ApiKey k`. */
    def toAuthentication: Authentication =
      createAuth match {
        case BasicCreateAuth(username, password, _) => PasswordAuthentication(username.value, password.value)
        case BearerCreateAuth(key, _)               => KeyAuthentication(key.value, bearerPrefix)
        // With no prefix the header value is the bare key.
        case KeyCreateAuth(key, prefix, _)          => KeyAuthentication(key.value, prefix.fold("")(p => s"${p.value} "))
        // An unknown or absent grant type falls back to ClientCredentials. The authentication
        // method uses `withName`, which throws on a name it does not know.
        case OAuth2CreateAuth(clientId, clientSecret, grantType, tokenUrl, scope, method, tokenParameters, _) =>
          OAuth2Authentication(
            OAuth2Config(
              clientId.value,
              clientSecret.value,
              grantType.flatMap(g => client.GrantType.withNameOption(g.value)).getOrElse(client.GrantType.ClientCredentials),
              tokenUrl.value,
              scope.getOrElse(Nil),
              client.ClientAuthenticationMethod.withName(method.value),
              tokenParameters.getOrElse(Nil).map(p => p.key -> p.value).toMap
            )
          )
        // Any other variant, such as NoneCreateAuth, sends no credentials.
        case _ => NoAuthentication
      }
  }

  implicit class UpdateAuthOps(updateAuth: UpdateAuth) {

    /** A missing or masked secret keeps the one of the current authentication. */
    def toCreateAuth(currentAuth: Authentication): CreateAuth =
      // Only Basic and OAuth2 carry secrets that can arrive masked. Bearer and key auths are
      // rebuilt exactly as sent.
      updateAuth match {
        case BasicUpdateAuth(username, password, _) =>
          val pwd = currentAuth match {
            // The stored password is reused only if the current auth is also password-based.
            // Otherwise a masked value passes through as the literal stars.
            case PasswordAuthentication(_, current) if isMasked(password.value) => String512NonBlank("password", current)
            case _                                                             => password
          }
          BasicCreateAuth(username, pwd)
        case BearerUpdateAuth(key, _)      => BearerCreateAuth(key)
        case KeyUpdateAuth(key, prefix, _) => KeyCreateAuth(key, prefix)
        case _: NoneUpdateAuth             => NoneCreateAuth()
        case OAuth2UpdateAuth(clientId, clientSecret, grantType, tokenUrl, scope, method, tokenParameters, _) =>
          // A secret given in clear wins. A missing or masked one takes the current OAuth2 secret
          // when the current auth is OAuth2.
          val secret = (clientSecret.filterNot(s => isMasked(s.value)), currentAuth) match {
            case (Some(s), _)                          => s
            case (None, OAuth2Authentication(current)) => String512NonBlank("clientSecret", current.clientSecret)
            case _                                     => String512NonBlank("clientSecret", "")
          }
          // tokenUrl is unwrapped and rewrapped into the StringUrl type that the create DTO
          // expects.
          OAuth2CreateAuth(clientId, secret, grantType, StringUrl("tokenUrl", tokenUrl.value), scope, method, tokenParameters)
      }
  }

  implicit class AuthenticationOps(auth: Authentication) {

    /** Passwords are masked, OAuth2 client secrets are not shown. */
    def toOutputAuth: OutputAuth =
      auth match {
        case NoAuthentication                      => NoneOutputAuth()
        case PasswordAuthentication(username, _)   => BasicOutputAuth(String128("username", username), String512NonBlank("password", maskedSecret))
        // Backticks compare against the "Bearer " value instead of binding a new variable, so only
        // that exact prefix maps to bearer output.
        case KeyAuthentication(key, `bearerPrefix`) => BearerOutputAuth(String8192("key", key))
        case KeyAuthentication(key, prefix) =>
          // The stored prefix carries a trailing space, so "ApiKey " shows as "ApiKey", and
          // toAuthentication adds the space back. A blank prefix shows as None.
          KeyOutputAuth(String8192("key", key), Option(prefix.trim).filter(_.nonEmpty).map(String32NonBlank("prefix", _)))
        // An unmatched grant type shows as None. ClientAuthenticationMethod.withValue throws if
        // the client method has no matching DTO value.
        case OAuth2Authentication(c) =>
          OAuth2OutputAuth(
            String512NonBlank("clientId", c.clientId),
            GrantType.withValueOpt(c.grantType.entryName),
            StringUrl("tokenUrl", c.tokenUrl),
            Some(c.scope),
            ClientAuthenticationMethod.withValue(c.clientAuthenticationMethod.entryName),
            Some(c.tokenParameters.toList.map { case (k, v) => TokenParameter(k, v) })
          )
      }
  }
}
