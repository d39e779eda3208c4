/*
 * Declares the HTTP contract for organisation management: creating, reading and updating
 * organisations, serving avatars, managing links between organisations and listing sharing
 * profiles. Each value starts from secureEndpoint and chains a documentation tag, name, summary
 * and description. It then adds an optional permission or scope requirement, path segments, an
 * HTTP method, an optional body and a status or JSON output. Each input type is the tuple of path
 * captures, headers and bodies, in the order the in calls add them. The values describe request
 * and response shapes only and hold no state.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.{Permissions, Scopes}
import org.cyvetra.thehive.dto.v1.{
  InputCreateOrganisation,
  InputOrganisationBulkLink,
  InputOrganisationLink,
  InputUpdateOrganisation,
  OutputAttachmentContent,
  OutputOrganisation,
  OutputOrganisationLink,
  OutputSharingProfile,
  entityIdOrNameCodec
}
import org.cyvetra.thehive.endpoints.v1.AttachmentEndpoints.outputAttachmentContentBody
import sttp.model.{HeaderNames, StatusCode}

object OrganisationEndpoints extends V1Endpoints {
  /**
   * Every endpoint passes this value to tag, so all of them are grouped under one section in the
   * generated API documentation.
   */
  val tag = "Organization"

  /**
   * The body has two alternatives through oneOfBody. JSON goes through jsonBodyRemoveFileParts. A
   * multipart form is decoded by codecWithOneFile, which puts the part named "avatar" into the
   * input's avatar field with copy. Either form yields the same InputCreateOrganisation. Success
   * answers 201 Created with the new organisation as JSON.
   */
  val create: AuthenticatedEndpoint[InputCreateOrganisation, OutputOrganisation] =
    secureEndpoint
      .tag(tag)
      .name("Create Organisation")
      .summary("Create an organization")
      .description(
        """Create a new organization. An organization is an independent tenant
        |in TheHive with its own users, cases, alerts, and settings. The
        |request body can be sent as JSON or as a multipart form to include
        |an avatar image file.
        |
        |Required permissions: `manageOrganisation`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageOrganisation)
      .in("organisation")
      .post
      .in(
        oneOfBody(
          jsonBodyRemoveFileParts[InputCreateOrganisation],
          multipartBody(MultipartCodecWithJson.codecWithOneFile[InputCreateOrganisation]("avatar", (input, file) => input.copy(avatar = file)))
        )
      )
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputOrganisation].description("Success")))

  /**
   * Unlike create, no requirePermission call is chained here. The orgId segment is decoded into
   * EntityIdOrName by the imported entityIdOrNameCodec. For example, "~42" is the ID form and
   * "soc-team" is a name.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputOrganisation] =
    secureEndpoint
      .tag(tag)
      .name("Get Organisation")
      .summary("Get an organization")
      .description("""Retrieve the details of an organization by ID or name.
        |
        |Use `POST /api/v1/query` with `listOrganisation` to retrieve
        |available organizations, their IDs, and names.
        |""".stripMargin)
      .in("organisation" / path[EntityIdOrName]("orgId").description("The organization ID preceded by `~`, or organization name."))
      .get
      .out(jsonBody[OutputOrganisation].description("Success"))

  /**
   * The input tuple is (orgId, body) because the path capture comes before jsonBody in the chain.
   * Success returns 204 No Content, so callers get no updated organisation back and must call get
   * to see it.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateOrganisation), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update Organisation")
      .summary("Update an organization")
      .description(
        """Update the properties of an organization. Include only the fields
        |you want to change—absent fields are left unchanged.
        |
        |Use `POST /api/v1/query` with `listOrganisation` to retrieve
        |available organizations, their IDs, and names.
        |
        |Required permissions: `manageOrganisation`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageOrganisation)
      .in("organisation" / path[EntityIdOrName]("orgId").description("The organization ID preceded by `~`, or organization name."))
      .patch
      .in(jsonBody[InputUpdateOrganisation])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Access is gated by requireScope with both TheHive and Portal rather than by a permission. The
   * input tuple is (orgId, fileHash, ifNoneMatch). The last element is None when the If-None-Match
   * header is absent. The output body is outputAttachmentContentBody from AttachmentEndpoints, so
   * avatars are encoded the same way as attachment content.
   */
  val avatar: AuthenticatedEndpoint[(EntityIdOrName, String, Option[String]), OutputAttachmentContent] =
    secureEndpoint
      .tag(tag)
      .name("Get Organisation avatar")
      .summary("Get the avatar of an organization")
      .description("""Stream the avatar image of an organization. Supports conditional
        |requests with the `If-None-Match` header: if the avatar hasn't
        |changed since the last request, returns `304 Not Modified` with
        |an empty body.
        |
        |Use `POST /api/v1/query` with `listOrganisation` to retrieve
        |available organizations, their IDs, and names.
        |""".stripMargin)
      .requireScope(Scopes.TheHive, Scopes.Portal)
      .in(
        "organisation" / path[EntityIdOrName]("orgId")
          .description("The organization ID preceded by `~`, or organization name.") / "avatar" / path[String]("fileHash")
          .description("The hash of the avatar file.")
      )
      .in(
        header[Option[String]](HeaderNames.IfNoneMatch)
          .description("ETag from a previous response. If it matches, returns `304 Not Modified` instead of the image content.")
      )
      .get
      .out(outputAttachmentContentBody)

  /**
   * jsonOptionalBody makes the third tuple element None when the request carries no body. For
   * example, PUT organisation/~7/link/partner with an empty body decodes to (ID 7, name "partner",
   * None). The description documents that None selects the default profile both ways. Success
   * returns 201 Created with no body.
   */
  val link: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName, Option[InputOrganisationLink]), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Link Organisations")
      .summary("Link two organizations")
      .description(
        """Create a sharing link between two organizations to enable case sharing. The request body
        |defines the sharing profiles applied in each direction of the link.
        |If no body is provided, the `default` sharing profile is used for
        |both directions.
        |
        |Use `POST /api/v1/query` with `listOrganisation` to retrieve
        |available organizations, their IDs, and names.
        |
        |Required permissions: `manageOrganisation`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageOrganisation)
      .in(
        "organisation" / path[EntityIdOrName]("orgId").description("The organization ID preceded by `~`, or organization name.") / "link" / path[EntityIdOrName](
          "otherOrgId"
        ).description("The ID preceded by `~`, or name of the organization to link with.")
      )
      .put
      .in(jsonOptionalBody[InputOrganisationLink])
      .out(statusCode(StatusCode.Created).description("Success"))

  /**
   * The path ends in the plural "links", which separates it from the single-link route. Here the
   * body is required, unlike link. PUT with a successful replace answers 201 Created with no body.
   */
  val bulkLink: AuthenticatedEndpoint[(EntityIdOrName, InputOrganisationBulkLink), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Bulk link Organisations")
      .summary("Replace all links for an organization")
      .description(
        """Replace the complete set of sharing links for an organization.
        |All existing links are removed and replaced with the provided list.
        |
        |Use `POST /api/v1/query` with `listOrganisation` to retrieve
        |available organizations, their IDs, and names.
        |
        |Required permissions: `manageOrganisation`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageOrganisation)
      .in(
        "organisation" / path[EntityIdOrName]("orgId").description("The organization ID preceded by `~`, or organization name.") / "links"
      )
      .put
      .in(jsonBody[InputOrganisationBulkLink])
      .out(statusCode(StatusCode.Created).description("Success"))

  /**
   * It shares the path pattern of link and differs only by using DELETE. The HTTP method therefore
   * decides whether a link is created or removed. No body is read, and success returns 204 No
   * Content.
   */
  val unlink: AuthenticatedEndpoint[(EntityIdOrName, EntityIdOrName), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Unlink Organisations")
      .summary("Remove a link between two organizations")
      .description(
        """Remove the sharing link between two organizations. After the link
        |is removed, the organizations can no longer share cases with each
        |other.
        |
        |Use `POST /api/v1/query` with `listOrganisation` to retrieve
        |available organizations, their IDs, and names.
        |
        |Required permissions: `manageOrganisation`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.manageOrganisation)
      .in(
        "organisation" / path[EntityIdOrName]("orgId").description("The organization ID preceded by `~`, or organization name.") / "link" / path[EntityIdOrName](
          "otherOrgId"
        ).description("The ID preceded by `~`, or name of the organization to unlink.")
      )
      .delete
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * It shares the path of bulkLink but uses GET, so the method alone separates listing from
   * replacing. No requirePermission call is chained. The response is a JSON array of
   * OutputOrganisationLink, which is empty when the organisation has no links.
   */
  val listLinks: AuthenticatedEndpoint[EntityIdOrName, Seq[OutputOrganisationLink]] =
    secureEndpoint
      .tag(tag)
      .name("List Organisation links")
      .summary("List organization links")
      .description("""Retrieve all organizations linked to a given organization,
        |including the sharing profiles applied in each direction.
        |
        |Use `POST /api/v1/query` with `listOrganisation` to retrieve
        |available organizations, their IDs, and names.
        |""".stripMargin)
      .in(
        "organisation" / path[EntityIdOrName]("orgId").description("The organization ID preceded by `~`, or organization name.") / "links"
      )
      .get
      .out(jsonBody[Seq[OutputOrganisationLink]].description("Success"))

  /**
   * The input type is Unit because there are no path captures, headers or body. The path is the
   * top-level "sharingProfile", not a segment under "organisation", so no organisation identifier
   * is taken.
   */
  val listSharingProfiles: AuthenticatedEndpoint[Unit, Seq[OutputSharingProfile]] =
    secureEndpoint
      .tag(tag)
      .name("List Sharing Profiles")
      .summary("List sharing profiles")
      .description(
        """Retrieve all sharing profiles defined in the platform configuration.
        |Sharing profiles determine the default permission level and
        |task/observable sharing rules applied when an organization shares
        |a case with another.
        |""".stripMargin
      )
      .in("sharingProfile")
      .get
      .out(jsonBody[Seq[OutputSharingProfile]].description("Success"))
}
