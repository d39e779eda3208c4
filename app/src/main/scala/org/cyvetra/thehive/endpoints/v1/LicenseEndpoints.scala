/*
 * Declares, as tapir endpoint descriptions, the v1 HTTP interface for license management: reading
 * the current status, listing, fetching, adding, activating, deactivating and deleting licenses,
 * and fetching an instance challenge. Each value starts from secureEndpoint and then adds the
 * shared tag, documentation, a permission requirement where one applies, the path, the HTTP method
 * and the response shape. No request handling happens here. The type parameters of each
 * AuthenticatedEndpoint fix what its handler receives and must return: a path identifier, a JSON
 * body or nothing.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.v1.{entityIdOrNameCodec, InputLicense, OutputLicense, OutputLicenseCurrent}
import org.cyvetra.thehive.dto.Permissions
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.StatusCode
import sttp.tapir.{CodecFormat, Schema}

/**
 * Every endpoint except current requires managePlatform. With no separate permission requirement,
 * current is open to any caller who passes secureEndpoint's authentication.
 */
object LicenseEndpoints extends V1Endpoints {

  /**
   * Shared by every endpoint below, so they are grouped together in the generated documentation.
   */
  val tag = "License"

  /**
   * GET license/current takes no input and returns a JSON OutputLicenseCurrent. The three license
   * states listed in its description all share this one response type. Its path has the same
   * license/X shape as get's license/{licenseId}.
   */
  val current: AuthenticatedEndpoint[Unit, OutputLicenseCurrent] =
    secureEndpoint
      .tag(tag)
      .name("Get current License")
      .summary("Get the current license status")
      .description(
        """Returns the current license status of this TheHive instance.
        |
        |The response varies depending on the license state:
        |
        |- If a valid active license is configured, the response contains
        |  the license details.
        |- If no active license is configured, it contains a fallback
        |  placeholder.
        |- If a license is configured but fails validation, it contains
        |  the error and the fallback.
        |
        |This endpoint is accessible to all authenticated users.
        |""".stripMargin
      )
      .in("license" / "current")
      .get
      .out(jsonBody[OutputLicenseCurrent].description("Success"))

  /**
   * GET license/{licenseId} decodes the segment with entityIdOrNameCodec. As the parameter
   * description says, an id is written with a leading `~`, while a bare value is taken as the
   * license file identifier; for example `~42` is read as an id.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputLicense] =
    secureEndpoint
      .tag(tag)
      .name("Get License")
      .summary("Get a license")
      .description(
        """Returns the details of a specific license stored in TheHive.
        |
        |Use `GET /api/v1/license` to retrieve all licenses and their IDs.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePlatform)
      .in("license" / path[EntityIdOrName]("licenseId")
        .description("The ID of the license preceded by `~`, or the license file identifier."))
      .get
      .out(jsonBody[OutputLicense].description("Success"))

  /**
   * POST license decodes the JSON body into an InputLicense for the handler. The declared output
   * is a bare 204 No Content with no body, so the handler's success value is Unit.
   */
  val addAndActivate: AuthenticatedEndpoint[InputLicense, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Add License and Activate")
      .summary("Add and activate a license")
      .description(
        """Add a new license to TheHive and attempt to activate it.
        |
        |If the license is added successfully but activation fails because
        |the license has expired or because usage limits are exceeded,
        |the response returns `200 OK` with an error payload instead of
        |`204 No Content`.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Prerequisites: Use `GET /api/v1/license/challenge` to obtain
        |the challenge token, then submit it to the
        |[StrangeBee license portal](https://docs.strangebee.com/thehive/installation/licenses/license/#step-2-generate-your-license-key)
        |to generate a license key for this instance.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePlatform)
      .in("license")
      .post
      .in(jsonBody[InputLicense])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * POST license/deactivate has no path parameter and no body. It acts only on whichever license
   * is active at the time, and success is a bodyless 204.
   */
  val deactivate: AuthenticatedEndpoint[Unit, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Deactivate current license")
      .description(
        """Deactivate the currently active license without removing it.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePlatform)
      .in("license" / "deactivate")
      .post
      .out(statusCode(StatusCode.NoContent))

  /**
   * DELETE license/{licenseId} uses the same EntityIdOrName path decoding as get, without the
   * parameter description. Success is a bodyless 204.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Remove License")
      .description(
        """Permanently remove a license from TheHive.
        |
        |Use `GET /api/v1/license` to retrieve available licenses and
        |their IDs.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePlatform)
      .in("license" / path[EntityIdOrName]("licenseId"))
      .delete
      .out(statusCode(StatusCode.NoContent))

  /**
   * PUT license/{licenseId}/activate identifies the license the same way as get. The trailing
   * literal activate segment keeps it from colliding with get and delete, which share the
   * license/{licenseId} path.
   */
  val activate: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Activate License")
      .summary("Activate an existing license")
      .description(
        """Activate a license that was previously added to TheHive.
        |
        |Use `GET /api/v1/license` to retrieve available licenses and
        |their IDs.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePlatform)
      .in(
        "license" / path[EntityIdOrName]("licenseId")
          .description("The ID of the license preceded by `~`, or the license file identifier.") / "activate"
      )
      .put
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * GET license has the same path as addAndActivate but a different method. Its output is a raw
   * Pekko byte stream, so the handler must write the JSON array bytes itself. The schema derived
   * from List[OutputLicense] only describes that shape in the documentation and is not checked
   * against the bytes sent.
   */
  val list: AuthenticatedEndpoint[Unit, PekkoStreams.BinaryStream] = secureEndpoint
    .tag(tag)
    .name("List all licenses")
    .summary("List all licenses")
    .description(
      """Returns all licenses stored in TheHive as a JSON array.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.managePlatform)
    .in("license")
    .get
    // licenses are streamed as a JSON array
    .out(streamBody(PekkoStreams)(Schema.derived[List[OutputLicense]], CodecFormat.Json()).description("Success"))

  /**
   * GET license/challenge returns the challenge token as a plain string body rather than JSON. The
   * example value only fills the documentation and plays no part in request handling.
   */
  val getChallenge: AuthenticatedEndpoint[Unit, String] =
    secureEndpoint
      .tag(tag)
      .name("Get Challenge")
      .summary("Get the license challenge token")
      .description(
        """Returns an encrypted challenge token specific to this TheHive
        |instance.
        |
        |Send this challenge token to the
        |[StrangeBee license portal](https://docs.strangebee.com/thehive/installation/licenses/license/#step-2-generate-your-license-key)
        |to obtain a license key for this instance. Use `POST /api/v1/license`
        |to add and activate the license key once received.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePlatform)
      .in("license" / "challenge")
      .get
      .out(
        stringBody
          .description("Success")
          .example("eyJhbGciOiJSU0EtT0FFUC0yNTYiLCJlbmMiOiJBMjU2R0NNIn0.abc123")
      )
}
