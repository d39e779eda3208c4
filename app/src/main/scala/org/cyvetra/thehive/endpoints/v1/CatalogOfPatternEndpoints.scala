/*
 * Describes three authenticated HTTP endpoints for catalogs of attack patterns: create with POST
 * on `catalog`, and update with PATCH or delete with DELETE on `catalog/{catalogId}`. Each chain
 * starts from `secureEndpoint`, reuses the pattern endpoints' tag, attaches documentation text and
 * requires `managePattern` before adding the path, method, body and response status. The values
 * only declare inputs and outputs, and the type parameters show what a server handler receives and
 * returns.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

/**
 * Uses `PatternEndpoints.tag` for every endpoint, so catalog routes are grouped with pattern
 * routes in generated documentation.
 */
object CatalogOfPatternEndpoints extends V1Endpoints {

  /**
   * Takes only the JSON body as input, and success answers 201 Created with the resulting catalog
   * as JSON.
   */
  val create: AuthenticatedEndpoint[InputCatalogOfPattern, OutputCatalogOfPattern] =
    secureEndpoint
      .tag(PatternEndpoints.tag)
      .name("Create Catalog of TTP")
      .summary("Create an attack technique catalog")
      .description(
        """Create a new attack technique catalog to group patterns.
        |TheHive includes the [MITRE ATT&CK Enterprise Matrix](https://attack.mitre.org/matrices/enterprise/) by default.
        |Use this endpoint to add custom catalogs alongside it.
        |
        |Required permissions: `managePattern`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePattern)
      .in("catalog")
      .post
      .in(jsonBody[InputCatalogOfPattern])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputCatalogOfPattern].description("Success")))

  /**
   * The input tuple follows the order of the `.in` calls: the path identifier first, then the JSON
   * body. Success is 204 No Content, hence `Unit`.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateCatalogOfPattern), Unit] =
    // Per the path description, a `catalogId` such as `~123` selects by ID, and a plain value
    // selects by catalog name.
    secureEndpoint
      .tag(PatternEndpoints.tag)
      .name("Update Catalog of TTP")
      .summary("Update an attack technique catalog")
      .description(
        """Update the name, description, or variant of an existing
        |attack technique catalog.
        |
        |Use `POST /api/v1/query` with `listCatalog` to retrieve
        |available catalogs, their IDs, and names.
        |
        |Required permissions: `managePattern`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePattern)
      .in("catalog" / path[EntityIdOrName]("catalogId").description("The catalog ID preceded by `~`, or the catalog name."))
      .patch
      .in(jsonBody[InputUpdateCatalogOfPattern])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * With no request body, the path identifier alone is the input, and success again returns 204
   * with no body.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(PatternEndpoints.tag)
      .name("Delete a Catalog of TTP")
      .summary("Delete an attack technique catalog")
      .description(
        """Delete an attack technique catalog.
        |
        |Use `POST /api/v1/query` with `listCatalog` to retrieve
        |available catalogs, their IDs, and names.
        |
        |Required permissions: `managePattern`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
      )
      .requirePermission(Permissions.managePattern)
      .in("catalog" / path[EntityIdOrName]("catalogId").description("The catalog ID preceded by `~`, or the catalog name."))
      .delete
      .out(statusCode(StatusCode.NoContent).description("Success"))
}
