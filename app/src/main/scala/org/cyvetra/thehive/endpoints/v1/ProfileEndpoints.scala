/*
 * Describes four HTTP endpoints for permission profiles (create, get, update and delete) as
 * chained tapir-style builders that start from a shared `secureEndpoint` base. Each value only
 * declares a path, a method, inputs, outputs and documentation text, and holds no handling logic.
 * Create, update and delete attach the same capability and permission requirements, while get
 * attaches neither. Get, update and delete share the `profile/{profileId}` path and differ only by
 * HTTP method. That path segment is decoded into an `EntityIdOrName` through the imported codec.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{entityIdOrNameCodec, InputCreateProfile, InputUpdateProfile, OutputProfile}
import sttp.model.StatusCode

object ProfileEndpoints extends V1Endpoints {
  /**
   * Every endpoint below passes this value to `.tag`, so all four appear under a single heading in
   * the generated docs.
   */
  val tag: String = "Profile"

  /**
   * The literal "profile" segment adds no input value, so the JSON body alone becomes the input
   * type. Success is a 201 status together with an `OutputProfile` body.
   */
  val create: AuthenticatedEndpoint[InputCreateProfile, OutputProfile] =
    secureEndpoint
      .tag(tag)
      .name("Create Profile")
      .summary("Create a profile")
      .description(
        "Create a custom permission profile in TheHive. Profiles define the\n" +
          "permissions available to a user within an organization and are assigned\n" +
          "per user-organization pair.\n" +
          "\n" +
          "Required permissions: `manageProfile`. Call it\n" +
          "with the `X-Organisation: admin` header to target the `admin`\n" +
          "organization.\n" +
          "\n" +
          "Required license: Gold, Platinum, or One\n"
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.customProfiles))
      .requirePermission(Permissions.manageProfile)
      .in("profile")
      .post
      .in(jsonBody[InputCreateProfile])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputProfile].description("Success")))

  /**
   * The path parameter is the only input that produces a value, which makes the input type a bare
   * `EntityIdOrName`. No capability or permission requirement is added here, so only what
   * `secureEndpoint` carries applies.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputProfile] =
    secureEndpoint
      .tag(tag)
      .name("Get Profile")
      .summary("Get a profile")
      .description(
        "Returns a profile by ID or name.\n" +
          "\n" +
          "Use `POST /api/v1/query` with `listProfile` to retrieve available profiles, their IDs, and names.\n"
      )
      .in("profile" / path[EntityIdOrName]("profileId").description("The profile ID preceded by `~`, or profile name."))
      .get
      .out(jsonBody[OutputProfile].description("Success"))

  /**
   * Inputs are collected in declaration order: the path parameter first, then the JSON body. That
   * order produces the tuple `(EntityIdOrName, InputUpdateProfile)`, and swapping the two `.in`
   * calls would no longer match this type. A 204 status with no body gives an output of `Unit`.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateProfile), Unit] =
    secureEndpoint
      .tag(tag)
      .name("Update Profile")
      .summary("Update a profile")
      .description(
        "Update a custom permission profile in TheHive. Predefined profiles\n" +
          "Admin, Org-Admin, Read-Only, External-Reader, and External-Actor can't\n" +
          "be modified, except the Analyst profile.\n" +
          "\n" +
          "Use `POST /api/v1/query` with `listProfile` to retrieve available profiles, their IDs, and names.\n" +
          "\n" +
          "Required permissions: `manageProfile`. Call it\n" +
          "with the `X-Organisation: admin` header to target the `admin`\n" +
          "organization.\n" +
          "\n" +
          "Required license: Gold, Platinum, or One\n"
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.customProfiles))
      .requirePermission(Permissions.manageProfile)
      .in("profile" / path[EntityIdOrName]("profileId").description("The profile ID preceded by `~`, or profile name."))
      .patch
      .in(jsonBody[InputUpdateProfile])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * This endpoint uses the same path parameter as update, but has no body and uses the DELETE
   * method. Success is a bodiless 204, so the output type is `Unit`.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .name("Delete Profile")
      .summary("Delete a profile")
      .description(
        "Delete a custom permission profile from TheHive. You can't delete a\n" +
          "profile that's assigned to a user account, or the predefined Admin,\n" +
          "Org-Admin, Read-Only, External-Reader, or External-Actor profiles.\n" +
          "\n" +
          "Use `POST /api/v1/query` with `listProfile` to retrieve available profiles, their IDs, and names.\n" +
          "\n" +
          "Required permissions: `manageProfile`. Call it\n" +
          "with the `X-Organisation: admin` header to target the `admin`\n" +
          "organization.\n" +
          "\n" +
          "Required license: Gold, Platinum, or One\n"
      )
      .requireCapability(Capability(TheHiveCapabilitiesDefs.customProfiles))
      .requirePermission(Permissions.manageProfile)
      .in("profile" / path[EntityIdOrName]("profileId").description("The profile ID preceded by `~`, or profile name."))
      .delete
      .out(statusCode(StatusCode.NoContent).description("Success"))
}
