/*
 * Declares the HTTP contract of the version 1 user API as sttp tapir endpoint descriptions: no
 * server logic runs here. Each value starts from `secureEndpoint` and is refined in one chain with
 * a tag, documentation text, an access requirement, a path, an HTTP method, a request body and a
 * response. The type of each value lists, in declaration order, the decoded path, query, header
 * and body inputs a handler receives, and the output it must return. Server and documentation code
 * elsewhere pair these values with handlers, so changing a path or input here changes both the
 * route and the handler signature.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.{Permissions, Scopes}
import org.cyvetra.thehive.dto.v1.{
  entityIdOrNameCodec,
  InputChangeUserPassword,
  InputCreateUser,
  InputSetUserLogin,
  InputSetUserOrganisations,
  InputSetUserPassword,
  InputUpdateUser,
  OutputAttachmentContent,
  OutputSetUserOrganisations,
  OutputUser
}
import sttp.model.{HeaderNames, StatusCode}

/**
 * Every endpoint below shares the one `tag` value, so documentation groups them together; the
 * access helpers `requireScope`, `requirePermission`, `internal` and `ignoreMFAEnforcement` come
 * from `V1Endpoints`, not from tapir.
 */
object UserEndpoints extends V1Endpoints {
  val tag = "User"

  /**
   * Takes no inputs (type `Unit`), because both path segments are fixed strings. The literal
   * `current` also fits the `userId` parameter of `get`, so which endpoint answers `GET
   * user/current` depends on the order the two are tried.
   */
  val current: AuthenticatedEndpoint[Unit, OutputUser] = secureEndpoint
    .tag(tag)
    .name("Get current User info")
    .summary("Get current user info")
    .description("""Returns the user account of the currently authenticated user, including
        |their profile, permissions, and organization memberships.
        |""".stripMargin)
    .requireScope(Scopes.TheHive, Scopes.Portal)
    .in("user" / "current")
    .ignoreMFAEnforcement
    .get
    .out(jsonBody[OutputUser].description("Success"))

  /**
   * `statusCode(StatusCode.Created)` is a fixed value that adds nothing to the output type, so the
   * handler still returns only `OutputUser` and the 201 is set by this mapping. The body codec is
   * `jsonBodyRemoveFileParts` rather than the `jsonBody` used by the other endpoints.
   */
  val create: AuthenticatedEndpoint[InputCreateUser, OutputUser] = secureEndpoint
    .tag(tag)
    .name("Create User")
    .summary("Create a user account")
    .description("""Create a new user account in TheHive and add it to the specified
        |organization with the given profile. The avatar can't be set
        |at creation time. Use `PATCH /api/v1/user/{userId}` after
        |creation to set it.
        |
        |Required permission: `manageUser`
        |""".stripMargin)
    .requirePermission(Permissions.manageUser)
    .in("user")
    .post
    .in(jsonBodyRemoveFileParts[InputCreateUser])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputUser].description("Success")))

  /**
   * The single path parameter is decoded through the imported `entityIdOrNameCodec` into
   * `EntityIdOrName`, which covers both the `~`-prefixed id form and a login. This endpoint adds
   * no scope or permission requirement of its own.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputUser] = secureEndpoint
    .tag(tag)
    .name("Get User")
    .summary("Get a user account")
    .description("""Returns a user account by ID or login.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |""".stripMargin)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login."))
    .get
    .out(jsonBody[OutputUser].description("Success"))

  /**
   * Shares the `user/{userId}` path with `get` and `update` and differs only by the DELETE method.
   * `delete` reaches the same user path through the extra `force` segment, so dropping that
   * segment would make the two routes clash.
   */
  val lock: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Lock User")
    .summary("Lock a user account")
    .description(
      "**Deprecated.** Lock a user account by setting `locked` to `true`. Use `PATCH /api/v1/user/{userId}` with `locked: true` instead, which also supports unlocking."
    )
    .requirePermission(Permissions.manageUser)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))
    .deprecated()

  /**
   * The input tuple is ordered path then query: the first element is the user, the second is
   * `None` when the `organisation` query parameter is absent. The literal `force` segment
   * contributes no value to the tuple.
   */
  val delete: AuthenticatedEndpoint[(EntityIdOrName, Option[EntityIdOrName]), Unit] = secureEndpoint
    .tag(tag)
    .name("Delete User")
    .summary("Delete a user account")
    .description("""Permanently delete a user account from TheHive. If an organization is
        |specified, the user is removed only from that organization. If no
        |organization is specified, the user is deleted from all organizations.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |
        |Required permissions: `manageUser`. Deleting a user from all
        |organizations at once, by omitting the `organisation`
        |parameter, requires calling it with the
        |`X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin)
    .requirePermission(Permissions.manageUser)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "force")
    .delete
    .in(
      query[Option[EntityIdOrName]]("organisation")
        .description(
          "Name or ID of the organization to remove the user from. Use `POST /api/v1/query` with `listOrganisation` to retrieve available organizations. If omitted, the user is deleted from all organizations."
        )
        .example(Some(EntityIdOrName("TheOrganization")))
    )
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * PUT with the whole membership list as the body; the tuple holds the user from the path first
   * and the decoded `InputSetUserOrganisations` second. Unlike most endpoints here it returns a
   * JSON body, `OutputSetUserOrganisations`, rather than a bare 204.
   */
  val setOrganisations: AuthenticatedEndpoint[(EntityIdOrName, InputSetUserOrganisations), OutputSetUserOrganisations] = secureEndpoint
    .tag(tag)
    .name("Set User Organisations")
    .summary("Set user account organizations")
    .description("""Replace the full list of organizations a user account belongs to. Each
        |entry specifies an organization, a profile, and whether it is the user's
        |default organization. Existing memberships not in the request are removed.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |
        |Required permission: `manageUser`
        |""".stripMargin)
    .requirePermission(Permissions.manageUser)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "organisations")
    .put
    .in(jsonBody[InputSetUserOrganisations])
    .out(jsonBody[OutputSetUserOrganisations].description("Success"))

  /**
   * Requires a scope rather than `manageUser`, so any rule about who may edit which user is left
   * to the handler. The path is identical to `get` and `lock` and is told apart only by PATCH.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateUser), Unit] = secureEndpoint
    .tag(tag)
    .name("Update User")
    .summary("Update a user account")
    .description("""Update one or more fields of a user account. Only the fields included in
        |the request body are changed.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |""".stripMargin)
    .requireScope(Scopes.TheHive, Scopes.Portal)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login."))
    .patch
    .in(jsonBody[InputUpdateUser])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Marked `internal` and guarded by `manageUser`; the trailing `login/set` segments keep it apart
   * from the password routes that also end in `set`. The `404` when the feature is off is produced
   * by the handler, not by this description.
   */
  val setLogin: AuthenticatedEndpoint[(EntityIdOrName, InputSetUserLogin), Unit] = secureEndpoint
    .tag(tag)
    .name("Set user login")
    .summary("Set a user account login")
    .description("""Change the login of a user account. The new login must be a valid
        |email address and must not already be in use by another account.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available
        |users, their IDs, and their logins.
        |
        |Required permissions: `manageUser`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Prerequisites: The `UpdateLogin` feature must be enabled via
        |  `features.UpdateLogin.enabled = true` in `application.conf`
        |  or the `TH_FEATURE_UPDATE_LOGIN=true` environment variable.
        |  When turned off, this endpoint returns `404`.
        |""".stripMargin)
    .requirePermission(Permissions.manageUser)
    .internal
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "login" / "set")
    .post
    .in(jsonBody[InputSetUserLogin])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Same path shape as `changePassword` except for the last segment (`set` versus `change`), and
   * it requires `manageUser` where `changePassword` requires only a scope. Renaming either last
   * segment changes which check a caller faces.
   */
  val setPassword: AuthenticatedEndpoint[(EntityIdOrName, InputSetUserPassword), Unit] = secureEndpoint
    .tag(tag)
    .name("Set user password")
    .summary("Set a user account password")
    .description("""Set or reset the password of a user account without requiring the current
        |password. Use this to assign a new password on behalf of a user.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |
        |Required permission: `manageUser`
        |""".stripMargin)
    .requirePermission(Permissions.manageUser)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "password" / "set")
    .post
    .in(jsonBody[InputSetUserPassword])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Only a scope is required here, so the described rule that `{userId}` must be the caller is
   * left to the handler. The tuple is the path user followed by the `InputChangeUserPassword`
   * body.
   */
  val changePassword: AuthenticatedEndpoint[(EntityIdOrName, InputChangeUserPassword), Unit] = secureEndpoint
    .tag(tag)
    .name("Change user password")
    .summary("Change a user account password")
    .description("""Change the password of the currently authenticated user. Requires
        |the current password. The `{userId}` path parameter must be the
        |caller's own user ID or login. This endpoint can't be used to
        |change another user's password. To reset a password without
        |knowing the current one, use
        |`POST /api/v1/user/{userId}/password/set`.
        |""".stripMargin)
    .requireScope(Scopes.TheHive, Scopes.Portal)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "password" / "change")
    .post
    .in(jsonBody[InputChangeUserPassword])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Unlike its neighbours it sets no summary or description, and its path parameter carries no
   * description, so its documentation entry is bare; it is also marked `internal`.
   */
  val resetFailedAttempts: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Reset failed attempts for a user")
    .requirePermission(Permissions.manageUser)
    .internal
    .in("user" / path[EntityIdOrName]("userId") / "reset")
    .post
    .out(statusCode(StatusCode.NoContent))

  /**
   * Output is `String` from `stringBody`, so the key is sent as plain text instead of JSON. The
   * example value only feeds the generated documentation. No scope or permission is added beyond
   * `secureEndpoint`.
   */
  val getKey: AuthenticatedEndpoint[EntityIdOrName, String] = secureEndpoint
    .tag(tag)
    .name("Get User api key")
    .summary("Get a user API key")
    .description("""Returns the API key of a user account as a plain text string. The key
        |can be used as a bearer token to authenticate API requests.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |""".stripMargin)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "key")
    .get
    .out(stringBody.example("GbxDw3j3qXi5MMCJmLEetMn5ilIjjWtZ").description("Success"))

  /**
   * Shares `user/{userId}/key` with `getKey` and is told apart by DELETE. It returns 204 with no
   * body, so the handler's output type is `Unit`.
   */
  val removeKey: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Remove User api key")
    .summary("Revoke a user API key")
    .description("""Revoke the API key of a user account. After revocation, the key can no
        |longer be used to authenticate API requests. Use
        |`POST /api/v1/user/{userId}/key/renew` to generate a new key.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |""".stripMargin)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "key")
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The extra `renew` segment and POST set it apart from `getKey`. Like `getKey` it returns the
   * key as a plain text `String`, here the newly generated one.
   */
  val renewKey: AuthenticatedEndpoint[EntityIdOrName, String] = secureEndpoint
    .tag(tag)
    .name("Renew User api key")
    .summary("Renew a user API key")
    .description("""Generate a new API key for a user account, invalidating any existing key.
        |The previous key stops working immediately.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |""".stripMargin)
    .in("user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "key" / "renew")
    .post
    .out(stringBody.example("GbxDw3j3qXi5MMCJmLEetMn5ilIjjWtZ").description("Success"))

  /**
   * The input tuple follows declaration order: user from the path, filename from the second path
   * segment, then `If-None-Match`, which is `None` when the header is absent. The output reuses
   * `AttachmentEndpoints.outputAttachmentContentBody`, so avatar responses, including the 304
   * case, are encoded by the same mapping as attachment downloads.
   */
  val avatar: AuthenticatedEndpoint[(EntityIdOrName, String, Option[String]), OutputAttachmentContent] = secureEndpoint
    .tag(tag)
    .name("Get User avatar")
    .summary("Get a user avatar")
    .description("""Stream the binary content of a user account's avatar image. Supports
        |conditional requests with the `If-None-Match` header: if the avatar
        |hasn't changed since the last request, returns `304 Not Modified`
        |with an empty body.
        |
        |Use `POST /api/v1/query` with `listUser` to retrieve available users, their IDs, and their logins.
        |""".stripMargin)
    .requireScope(Scopes.TheHive, Scopes.Portal)
    .in(
      "user" / path[EntityIdOrName]("userId").description("The user ID preceded by `~`, or the user login.") / "avatar" / path[String](
        "file"
      ).description("The avatar filename returned in the user's `avatar` field.")
    )
    .in(
      header[Option[String]](HeaderNames.IfNoneMatch)
        .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the file content.")
    )
    .get
    .out(AttachmentEndpoints.outputAttachmentContentBody)
}
