/*
 * Declares the tapir endpoint descriptions for the v1 taxonomy HTTP API: the method, path, inputs,
 * outputs, status codes and documentation of each endpoint, with no handler logic. Every value
 * starts from `secureEndpoint`, adds the shared `tag`, its documentation text and, for all but
 * `get`, the `manageTaxonomy` permission, then declares method, path, body and response. Tapir
 * joins the declared inputs into the endpoint's input type in the order they appear. Path
 * parameters become an `EntityIdOrName` and bodies become the DTO types.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode
import sttp.tapir._

/**
 * Each member is a separate immutable endpoint value, so the order of the `val`s doesn't matter.
 */
object TaxonomyEndpoints extends V1Endpoints {

  /**
   * One grouping label shared by every endpoint here, so all of them appear in the same
   * documentation section.
   */
  val tag: String = "Taxonomy"

  /**
   * Maps `POST /taxonomy` with an `InputTaxonomy` JSON body to a 201 response carrying the created
   * `OutputTaxonomy`.
   */
  val create: AuthenticatedEndpoint[InputTaxonomy, OutputTaxonomy] = secureEndpoint
    .tag(tag)
    .name("Create Taxonomy")
    .summary("Create a taxonomy")
    .description(
      """Create a taxonomy in TheHive using the MISP taxonomy format.
        |Taxonomies are inactive by default after creation. Use
        |`PUT /api/v1/taxonomy/{taxonomyId}/activate` to make the
        |taxonomy's tags available.
        |
        |Required permissions: `manageTaxonomy`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTaxonomy)
    .post
    .in("taxonomy")
    .in(jsonBody[InputTaxonomy])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputTaxonomy].description("Success")))

  /**
   * Builds `POST /taxonomy/import-zip` from a multipart form decoded into `InputTaxonomyFile`.
   * Declaring the path before `.post` is equivalent to declaring it after, because tapir merges
   * both into one endpoint. The output is a `oneOf`: tapir picks the variant whose runtime class
   * matches the returned `OutputTaxonomyImport`. For example, an `OkWithErrors` value is sent as
   * 207 with its JSON body, `Ok` is sent as 201 and `Ko` as 400.
   */
  val importZip: AuthenticatedEndpoint[InputTaxonomyFile, OutputTaxonomyImport] = secureEndpoint
    .tag(tag)
    .name("Import from zip file")
    .summary("Import taxonomies from a ZIP archive")
    .description(
      """Import one or more taxonomies from a ZIP archive. The archive
        |must contain at least one file named `machinetag.json` following
        |the [MISP taxonomy JSON schema](https://www.misp-standard.org/rfc/misp-standard-taxonomy-format.html). Existing taxonomies with the same
        |namespace are updated, new ones are created. Imported taxonomies
        |are inactive by default. Use
        |`PUT /api/v1/taxonomy/{taxonomyId}/activate` to make each
        |taxonomy's tags available.
        |
        |Required permissions: `manageTaxonomy`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTaxonomy)
    .in("taxonomy" / "import-zip")
    .post
    .in(multipartBody[InputTaxonomyFile])
    .out(
      oneOf[OutputTaxonomyImport](
        oneOfVariant[OutputTaxonomyImport.Ok](statusCode(StatusCode.Created).and(jsonBody[OutputTaxonomyImport.Ok].description("Success"))),
        oneOfVariant[OutputTaxonomyImport.OkWithErrors](
          statusCode(StatusCode.MultiStatus).and(
            jsonBody[OutputTaxonomyImport.OkWithErrors].description("Partial success—some taxonomies were imported and others failed")
          )
        ),
        oneOfVariant[OutputTaxonomyImport.Ko](statusCode(StatusCode.BadRequest).and(jsonBody[OutputTaxonomyImport.Ko].description("Success")))
      )
    )

  /**
   * Builds `PUT /taxonomy/{taxonomyId}/activate`, whose only input is the decoded path segment. A
   * value such as `~4096` is read as an ID because of the leading `~`, and any other value as a
   * namespace name. The response is an empty 204.
   */
  val activateTaxonomy: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Activate Taxonomy")
    .summary("Activate a taxonomy")
    .description(
      """Activate a taxonomy, making its tags available on cases,
        |alerts, and observables. Activation applies to every
        |organization in TheHive.
        |
        |Use `POST /api/v1/query` with `listTaxonomy` to retrieve
        |available taxonomies, their IDs, and namespaces.
        |
        |Required permissions: `manageTaxonomy`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTaxonomy)
    .in("taxonomy" / path[EntityIdOrName]("taxonomyId").description("The taxonomy ID preceded by `~`, or namespace name.") / "activate")
    .put
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Builds `PUT /taxonomy/{taxonomyId}/deactivate` with the same input and 204 output shape as
   * activation, differing only in the last path segment.
   */
  val deactivateTaxonomy: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Deactivate Taxonomy")
    .summary("Deactivate a taxonomy")
    .description(
      """Deactivate a taxonomy, removing its tags from the available
        |tag catalog. Deactivation applies to every organization in
        |TheHive. The taxonomy data is preserved, you can reactivate
        |it later. Tags already added to cases, alerts, and
        |observables stay attached.
        |
        |Use `POST /api/v1/query` with `listTaxonomy` to retrieve
        |available taxonomies, their IDs, and namespaces.
        |
        |Required permissions: `manageTaxonomy`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTaxonomy)
    .in("taxonomy" / path[EntityIdOrName]("taxonomyId").description("The taxonomy ID preceded by `~`, or namespace name.") / "deactivate")
    .put
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Builds `DELETE /taxonomy/{taxonomyId}` with the same path input as `get`. The HTTP method is
   * what separates the two routes, and a successful deletion returns an empty 204.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Taxonomy")
    .summary("Delete a taxonomy")
    .description(
      """Delete a taxonomy from TheHive permanently. This action can't be
        |undone. The taxonomy's tags are deleted along with it and removed
        |from every case, case template, alert, and observable that uses
        |them.
        |Use `PUT /api/v1/taxonomy/{taxonomyId}/deactivate` instead if you
        |want to preserve the taxonomy for future use.
        |
        |Use `POST /api/v1/query` with `listTaxonomy` to retrieve
        |available taxonomies, their IDs, and namespaces.
        |
        |Required permissions: `manageTaxonomy`. Call it
        |with the `X-Organisation: admin` header to target the `admin`
        |organization.
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTaxonomy)
    .in("taxonomy" / path[EntityIdOrName]("taxonomyId").description("The taxonomy ID preceded by `~`, or namespace name."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Builds `GET /taxonomy/{taxonomyId}`, which returns the `OutputTaxonomy` as JSON with the
   * default status. No `requirePermission` is attached here, unlike every other endpoint in this
   * object, so only the authentication from `secureEndpoint` applies.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputTaxonomy] = secureEndpoint
    .tag(tag)
    .name("Get Taxonomy")
    .summary("Get a taxonomy")
    .description(
      """Retrieve a single taxonomy by its ID or namespace name.
        |
        |Use `POST /api/v1/query` with `listTaxonomy` to retrieve
        |available taxonomies, their IDs, and namespaces.
        |""".stripMargin
    )
    .in("taxonomy" / path[EntityIdOrName]("taxonomyId").description("The taxonomy ID preceded by `~`, or namespace name."))
    .get
    .out(jsonBody[OutputTaxonomy].description("Success"))

  /**
   * Builds `PATCH /taxonomy/tag/{tagId}` and marks it with `.internal`. Its input type is a tuple
   * because two inputs are declared: the path segment comes first, then the
   * `InputUpdateTaxonomyTag` JSON body. Swapping the order of the `.in` calls would change the
   * tuple order the handler receives. The response is an empty 204.
   */
  val updateTaxonomyTag: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateTaxonomyTag), Unit] = secureEndpoint
    .tag(tag)
    .name("Update Taxonomy Tag")
    .summary("Hide or show a taxonomy tag")
    .description(
      """Hide a taxonomy tag to prevent it from being added to
        |cases, alerts, and observables, or unhide a previously
        |hidden one. Hiding a tag doesn't delete it or detach it
        |from entities it's already added to, so no data is lost.
        |
        |Use `POST /api/v1/query` with `listTaxonomy` and the
        |`tags` operation to retrieve available taxonomy tags and
        |their IDs.
        |
        |Required permissions: `manageTaxonomy`. Call it
        |with the `X-Organisation: admin` header to target the
        |`admin` organization.
        |""".stripMargin
    )
    .internal
    .requirePermission(Permissions.manageTaxonomy)
    .in(
      "taxonomy" / "tag" / path[EntityIdOrName]("tagId")
        .description(
          "The `_id` of the taxonomy tag to update. " +
            "Returns a 404 error if it doesn't reference an existing taxonomy tag, for example, a custom tag."
        )
    )
    .patch
    .in(jsonBody[InputUpdateTaxonomyTag])
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
