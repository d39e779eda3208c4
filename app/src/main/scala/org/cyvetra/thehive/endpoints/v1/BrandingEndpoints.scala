/*
 * Declares four authenticated HTTP endpoint descriptions under the "branding" path, all grouped
 * under one documentation tag. They are a multipart POST that sets branding, a GET that returns
 * the current branding, and a DELETE and a GET that address one asset by a "kind" path segment.
 * Only the POST and the DELETE add a capability and a managePlatform permission requirement; the
 * two GETs add neither.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs.branding
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputBranding, OutputAttachmentContent, OutputBranding}
import sttp.model.{HeaderNames, StatusCode}

object BrandingEndpoints extends V1Endpoints {
  /**
   * Shared by all four endpoints so they appear together in the generated documentation.
   */
  val tag = "Branding"
  /**
   * The capability and permission requirements are attached before the path and method. The
   * branding data is decoded from a multipart form rather than JSON, so files and text fields
   * arrive in one request.
   */
  val set: AuthenticatedEndpoint[InputBranding, OutputBranding] = secureEndpoint
    .tag(tag)
    .name("Set branding")
    .summary("Set branding")
    .description(
      """Set the browser tab title, login page logo, navigation bar logo,
        |and favicon.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Platinum or One
        |""".stripMargin
    )
    .requireCapability(new Capability(branding))
    .requirePermission(Permissions.managePlatform)
    .in("branding")
    .post
    .in(multipartBody[InputBranding])
    .out(jsonBody[OutputBranding].description("Success"))

  val get: AuthenticatedEndpoint[Unit, OutputBranding] = secureEndpoint
    .tag(tag)
    .name("Get branding")
    .summary("Get branding")
    .description(
      """Returns the title and logo URLs currently configured for TheHive."""
    )
    .in("branding")
    .get
    .out(jsonBody[OutputBranding].description("Success"))

  /**
   * The String input is the raw "kind" segment. Nothing here limits it to the three documented
   * values, so any other value reaches the handler. Success is an empty 204 response.
   */
  val deleteAttachment: AuthenticatedEndpoint[String, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete branding attachment")
    .summary("Delete a branding asset")
    .description(
      """Remove a login logo, navigation bar logo, or favicon, reverting
        |to the default TheHive branding for that asset.
        |
        |Required permissions: `managePlatform`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Required license: Platinum or One
        |""".stripMargin
    )
    .requireCapability(new Capability(branding))
    .requirePermission(Permissions.managePlatform)
    .in("branding" / "assets" / path[String]("kind").description("Enum: `loginLogo` `menuLogo` `favicon`<br>Branding asset to delete."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The input tuple follows declaration order, (kind, If-None-Match), and an absent header gives
   * None. The response body definition is reused from AttachmentEndpoints.
   */
  val getAttachment: AuthenticatedEndpoint[(String, Option[String]), OutputAttachmentContent] = secureEndpoint
    .tag(tag)
    .name("Get branding attachment")
    .summary("Get a branding asset")
    .description(
      """Returns the image file for a login logo, navigation bar logo, or favicon."""
    )
    .in("branding" / "assets" / path[String]("kind").description("Enum: `loginLogo` `menuLogo` `favicon`<br>Branding asset to retrieve."))
    .in(
      header[Option[String]](HeaderNames.IfNoneMatch)
        .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the file content.")
    )
    .get
    .out(AttachmentEndpoints.outputAttachmentContentBody)
}
