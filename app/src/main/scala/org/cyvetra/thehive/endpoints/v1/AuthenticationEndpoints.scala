/*
 * Describes the HTTP endpoints for login, logout, TOTP multifactor setup and removal, and password
 * policy lookup. Each value only declares a route, its inputs and outputs, and its documentation;
 * the handlers that serve them are bound elsewhere. Public routes start from publicEndpoint, while
 * the TOTP routes start from secureEndpoint, so the server receives an authenticated context for
 * those.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.thehive.dto.Scopes
import org.cyvetra.thehive.dto.v1.{InputTOTPCode, LoginInput, OutputTOTPSecret, OutputUser}
import play.api.libs.json.{JsObject, Json}
import sttp.model.StatusCode
import sttp.model.headers.CookieWithMeta

object AuthenticationEndpoints extends V1Endpoints {
  /**
   * Every endpoint below passes this value to .tag, so they are grouped together in the generated
   * API documentation.
   */
  val tag = "Authentication"
  /**
   * Takes a JSON LoginInput and yields a pair: the cookies to set, and the user body.
   * ignoreMFAEnforcement keeps MFA enforcement from applying to this route, so a user whose
   * account requires MFA can still reach it to log in.
   */
  val login: PublicEndpoint[LoginInput, (List[CookieWithMeta], OutputUser)] = {
    publicEndpoint
      .tag(tag)
      .name("Login")
      .summary("Log in to TheHive")
      .description(
        """Log in to TheHive with your login, password, and organization.
        |Include a `code` field with the current code from your
        |authenticator app if multifactor authentication is enabled
        |for your account.
        |
        |After too many failed attempts, TheHive temporarily locks
        |your account.
        |
        |Returns a session cookie for subsequent requests and your
        |user profile.
        |""".stripMargin
      )
      .in("login")
      .post
      .ignoreMFAEnforcement()
      .in(jsonBody[LoginInput])
      .out(
        setCookies.description("Session cookie used to authenticate subsequent requests.")
        `and` jsonBody[OutputUser].description("Success")
      )
  }

  /**
   * Shared base for the two logout routes. It fixes the tag, the path and the MFA exemption once,
   * and each variant adds only its name, description and HTTP method. It declares no output, so a
   * successful call returns an empty body with the default status.
   */
  private val logout: PublicEndpoint[Unit, Unit] = publicEndpoint
    .tag(tag)
    .ignoreMFAEnforcement()
    .in("logout")

  /**
   * Same path as logoutPost, differing only in method. Both stay reachable because each is a
   * separate public value built from the shared base.
   */
  val logoutGet: PublicEndpoint[Unit, Unit] =
    logout
      .name("Logout GET")
      .summary("Log out of your session")
      .description(
        """End your current session and revoke the session cookie. Use
        |this GET variant for clients that trigger logout through a
        |simple link or redirect.
        |""".stripMargin
      )
      .get

  val logoutPost: PublicEndpoint[Unit, Unit] =
    logout
      .name("Logout POST")
      .summary("Log out of your session")
      .description(
        """End your current session and revoke the session cookie. Use
        |this POST variant for clients that avoid sending
        |state-changing requests as GET.
        |""".stripMargin
      )
      .post

  /**
   * Requires either the TheHive or the Portal scope and is exempt from MFA enforcement. That lets
   * an account obtain its secret before any second factor is configured.
   */
  val getTotpSecret: AuthenticatedEndpoint[Unit, OutputTOTPSecret] =
    secureEndpoint
      .tag(tag)
      .name("Get TOTP secret")
      .summary("Get a TOTP secret to set up multifactor authentication")
      .description(
        """Generate a new secret and one-time password URI to set up
        |multifactor authentication on your account. Scan the URI as
        |a QR code with your authenticator app, then use
        |`POST /api/v1/auth/totp/set` with the secret and a generated
        |code to activate it.
        |
        |Prerequisites: Multifactor authentication mustn't already
        |be configured for your account. Use
        |`POST /api/v1/auth/totp/unset` to remove an existing
        |configuration first.
        |""".stripMargin
      )
      .in("auth" / "totp" / "get")
      .ignoreMFAEnforcement()
      .requireScope(Scopes.TheHive, Scopes.Portal)
      .get
      .out(
        jsonBody[OutputTOTPSecret]
          .description("Success")
      )

  /**
   * Takes the code as a JSON InputTOTPCode and returns 204 with no body on success. Like
   * getTotpSecret, it is exempt from MFA enforcement and accepts the same two scopes.
   */
  val setTotpSecret: AuthenticatedEndpoint[InputTOTPCode, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Set TOTP secret")
      .summary("Activate multifactor authentication with a TOTP code")
      .description(
        """Confirm and activate the secret returned by
        |`GET /api/v1/auth/totp/get` by verifying the current code
        |from your authenticator app.
        |
        |Prerequisites: Use `GET /api/v1/auth/totp/get` to obtain
        |the secret to confirm.
        |""".stripMargin
      )
      .in("auth" / "totp" / "set")
      .ignoreMFAEnforcement()
      .requireScope(Scopes.TheHive, Scopes.Portal)
      .post
      .in(jsonBody[InputTOTPCode])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Unlike the get and set routes, this one does not call ignoreMFAEnforcement, so MFA enforcement
   * stays in effect for it. It takes no body and returns 204.
   */
  val unsetTotpSecret: AuthenticatedEndpoint[Unit, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Unset TOTP secret")
      .summary("Deactivate multifactor authentication for your account")
      .description(
        """Remove the multifactor authentication configuration from
        |your account. You can't deactivate multifactor authentication
        |for yourself if an administrator enforces it for all users.
        |""".stripMargin
      )
      .in("auth" / "totp" / "unset")
      .requireScope(Scopes.TheHive, Scopes.Portal)
      .post
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The endpoint's String input is the single path segment after /unset. For example, POST
   * auth/totp/unset/jdoe yields the input "jdoe". No requireScope call is made here, unlike the
   * three other TOTP routes.
   */
  val unsetTotpSecretForUser: AuthenticatedEndpoint[String, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Unset TOTP secret for user")
      .summary("Deactivate multifactor authentication for another user")
      .description(
        """Remove the multifactor authentication configuration from
        |another user's account.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve
        |available users and their logins.
        |
        |If `user` is your own login, this endpoint behaves like
        |`POST /api/v1/auth/totp/unset`. Otherwise, it requires the
        |`manageUser` permission in any organization you belong to
        |that also includes the target user, regardless of which
        |organization is selected with `X-Organisation`. Having
        |`manageUser` in the `admin` organization lets you target
        |any user in any organization.
        |""".stripMargin
      )
      .in("auth" / "totp" / "unset" / path[String]("user").description("ID or login of the user."))
      .post
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Public GET whose output is an untyped JsObject written through customCodecJsonBody. The
   * example sets every field so the docs show the full shape, but real responses may leave out the
   * rule fields, as the description explains.
   */
  val getPasswordPolicy: PublicEndpoint[Unit, JsObject] = publicEndpoint
    .tag(tag)
    .name("Get current password policy")
    .summary("Get the local authentication password policy")
    .description(
      """Retrieves the password policy enforced by the local
        |authentication provider, applied when a password is set or
        |changed:
        |
        |- `enabled`: whether a password policy is enforced.
        |- `minLength`: minimum number of characters.
        |- `minLowerCase`: minimum number of lowercase characters.
        |- `minUpperCase`: minimum number of uppercase characters.
        |- `minDigit`: minimum number of digits.
        |- `minSpecial`: minimum number of special characters.
        |- `cannotContainUsername`: whether a password can't contain
        |  the user's login.
        |
        |`minLength`, `minLowerCase`, `minUpperCase`, `minDigit`,
        |`minSpecial`, and `cannotContainUsername` are absent from
        |the response when no rule is configured for them.
        |""".stripMargin
    )
    .in("auth" / "local" / "passwordPolicy")
    .get
    .out(
      customCodecJsonBody[JsObject]
        .description("Success")
        .example(
          Json.obj(
            "enabled"               -> true,
            "minLength"             -> 12,
            "minLowerCase"          -> 1,
            "minUpperCase"          -> 1,
            "minDigit"              -> 1,
            "minSpecial"            -> 1,
            "cannotContainUsername" -> true
          )
        )
    )

}
