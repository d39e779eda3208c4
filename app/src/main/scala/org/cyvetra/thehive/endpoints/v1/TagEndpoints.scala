/*
 * Declares three authenticated endpoint descriptions for tags under the `tag` path: reading one,
 * partially updating one, and deleting one. Each starts from `secureEndpoint`, shares one
 * documentation group, and identifies the tag by an `EntityIdOrName` path segment. Update and
 * delete additionally require the `manageTag` permission and answer 204 with no body, while
 * reading returns the tag as JSON.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.dto.Permissions
import sttp.model.StatusCode

object TagEndpoints extends V1Endpoints {
  /**
   * Shared group label, so all three operations are listed together in the generated API docs.
   */
  val tag: String = "Tag"
  /**
   * GET `/tag/{tagId}`; unlike update and delete, it adds no permission requirement beyond
   * authentication.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputTag] = secureEndpoint
    .tag(tag)
    .name("Get Tag")
    .summary("Get a tag")
    .description(
      """Retrieves a tag by ID. Tags are labels assigned to cases,
        |alerts, and observables in TheHive. Both custom and taxonomy
        |tags are supported.
        |
        |Use `POST /api/v1/query` with `listTag` to retrieve available
        |custom tags and their IDs, and with `listTaxonomy` then `tags`
        |to retrieve available taxonomy tags and their IDs.
        |""".stripMargin
    )
    .in("tag" / path[EntityIdOrName]("tagId").description("The ID of the tag preceded by `~`."))
    .get
    .out(jsonBody[OutputTag].description("Success"))

  /**
   * The input tuple is ordered (path id, JSON body) because the path input is declared before
   * `jsonBody`; handlers must destructure it in that order.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateTag), Unit] = secureEndpoint
    .tag(tag)
    .name("Update Tag")
    .summary("Update a tag")
    .description(
      """Update a custom tag. Taxonomy tags can't be updated.
        |Changes apply to all
        |instances of the tag across cases, alerts, and observables
        |in the organization.
        |
        |Use `POST /api/v1/query` with `listTag` to retrieve available
        |tags, their IDs and names.
        |
        |Required permission: `manageTag`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTag)
    .in("tag" / path[EntityIdOrName]("tagId").description("The ID of the tag to update preceded by `~`, or the tag name."))
    .patch
    .in(jsonBody[InputUpdateTag])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Same path and permission as update, but it takes no body, so the only input is the tag
   * identifier.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete Tag")
    .summary("Delete a tag")
    .description(
      """Delete a custom tag from the organization. Taxonomy
        |tags can't be deleted. Deleting a tag removes it from all
        |cases, alerts, and observables in the organization.
        |
        |Use `POST /api/v1/query` with `listTag` to retrieve available
        |tags, their IDs and names.
        |
        |Required permission: `manageTag`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageTag)
    .in("tag" / path[EntityIdOrName]("tagId").description("The ID of the tag to delete preceded by `~`, or the tag name."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))
}
