/*
 * Declares the HTTP contract for saved list views: authenticated endpoints to create one or many,
 * read, partially update and delete a view, plus a query builder over views. Each value starts
 * from secureEndpoint and chains tag, name, documentation, path, method, body and status, so the
 * type parameters show what a request decodes to and what a response encodes. No request handling
 * lives here. The values only describe inputs and outputs, with tuple inputs ordered path first,
 * then body.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.endpoint.EndpointBuilder
import org.cyvetra.scalligraph.controllers.endpoint.MandatoryStringPredicate
import org.cyvetra.scalligraph.controllers.endpoint.OpenApiEnum
import org.cyvetra.thehive.dto.v1
import org.cyvetra.thehive.dto.v1.entityIdCodec
import sttp.model.StatusCode

import scala.reflect.ClassTag

object ListViewEndpoints extends V1Endpoints {

  /**
   * Shared by every endpoint here and by the query builder, so they are grouped under one heading
   * in generated API docs.
   */
  val tag: String = "Views"

  /**
   * Takes only the JSON body as input and answers 201 Created, not the default 200, with the
   * stored view. The 1 MB limit and admin-header rule appear only in the description text; nothing
   * in this chain checks them.
   */
  val create: AuthenticatedEndpoint[v1.InputCreateListView, v1.OutputListView] = secureEndpoint
    .tag(tag)
    .name("Create views")
    .summary("Create a view")
    .description(
      """Create a view to save the filters, sort order,
        |displayed columns, and display options currently
        |applied to a list, so you can reapply them without
        |rebuilding them each time.
        |
        |A view applies to a single list, identified by the
        |`entity` field, and is either private to you or
        |shared with your entire organization.
        |
        |For `entity` values `User`, `Organisation`, `Profiles`,
        |`CustomFields`, `ObservableTypes`, `Taxonomies`, or
        |`AttackPatterns`, call this endpoint with the
        |`X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |The request body must not exceed 1 MB.
        |""".stripMargin
    )
    .in("views")
    .post
    .in(jsonBody[v1.InputCreateListView])
    .out(statusCode(StatusCode.Created).and(jsonBody[v1.OutputListView].description("Success")))

  /**
   * Same shape as create but takes and returns JSON arrays. It is the only endpoint in this object
   * flagged with internal.
   */
  val bulkCreate: AuthenticatedEndpoint[List[v1.InputCreateListView], List[v1.OutputListView]] = secureEndpoint
    .tag(tag)
    .name("Bulk create views")
    .summary("Create multiple views")
    .description(
      """Create multiple views in a single request, each one
        |saving the filters, sort order, displayed columns,
        |and display options currently applied to a list, so
        |you can reapply them without rebuilding them each
        |time.
        |
        |A view applies to a single list, identified by the
        |`entity` field, and is either private to you or
        |shared with your entire organization.
        |
        |For `entity` values `User`, `Organisation`, `Profiles`,
        |`CustomFields`, `ObservableTypes`, `Taxonomies`, or
        |`AttackPatterns`, call this endpoint with the
        |`X-Organisation: admin` header to target the `admin`
        |organization.
        |
        |Each view object in the request body must not exceed 1 MB.
        |""".stripMargin
    )
    .in("views" / "_bulk")
    .post
    .internal
    .in(jsonBody[List[v1.InputCreateListView]])
    .out(statusCode(StatusCode.Created).and(jsonBody[List[v1.OutputListView]].description("Success")))

  /**
   * The path segment is decoded into an EntityId through the imported entityIdCodec. Per the
   * description, an ID with or without a leading `~` is accepted.
   */
  val get: AuthenticatedEndpoint[EntityId, v1.OutputListView] = secureEndpoint
    .tag(tag)
    .name("Get views")
    .summary("Get a view")
    .description("Returns the view with the given ID.")
    .in("views" / path[EntityId]("viewsId").description("The view ID, with or without being preceded by `~`."))
    .get
    .out(jsonBody[v1.OutputListView].description("Success"))

  /**
   * Inputs arrive as a tuple (view ID from the path, patch from the body). Success is 204 No
   * Content, so a caller wanting the updated view must fetch it with get.
   */
  val update: AuthenticatedEndpoint[(EntityId, v1.InputUpdateListView), Unit] = secureEndpoint
    .tag(tag)
    .name("Update views")
    .summary("Update a view")
    .description(
      """Update the name, filters, sort order, displayed
        |columns, display options, or visibility saved in a
        |view.
        |
        |Only the fields you provide are updated. Fields
        |you leave unset keep their current value.
        |
        |You can't update the *Default* view.
        |
        |If you update a view shared with your
        |organization, your changes affect all users in
        |the organization.
        |""".stripMargin
    )
    .in("views" / path[EntityId]("viewsId").description("The view ID, with or without being preceded by `~`."))
    .patch
    .in(jsonBody[v1.InputUpdateListView])
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Takes only the path ID and answers 204 No Content with no body.
   */
  val delete: AuthenticatedEndpoint[EntityId, Unit] = secureEndpoint
    .tag(tag)
    .name("Delete views")
    .summary("Delete a view")
    .description(
      """Delete a view when you no longer need it.
        |
        |You can't delete the *Default* view.
        |
        |If you delete a view shared with your
        |organization, it's permanently removed for all
        |users in the organization.
        |""".stripMargin
    )
    .in("views" / path[EntityId]("viewsId").description("The view ID, with or without being preceded by `~`."))
    .delete
    .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Builds the query endpoints over views. The fields map names which properties can be filtered:
   * keyword and name take required strings, and entity takes a required value of the view-entity
   * enum.
   */
  val endpointBuilder: EndpointBuilder[v1.OutputListView] = {
    // format: off
    val listViewEntity =
      // Wraps the entity enum with an implicitly resolved instance and its ClassTag. This yields
      // the MandatoryEnumPredicate used for the entity filter below.
      new OpenApiEnum(
        v1.InputListViewEntity,
        implicitly,
        implicitly[ClassTag[v1.InputListViewEntity]]
      )
    // format: on
    val fields = Map(
      "keyword" -> MandatoryStringPredicate,
      "name"    -> MandatoryStringPredicate,
      "entity"  -> listViewEntity.MandatoryEnumPredicate
    )
    // provides the schema of the streamed output list
    import v1.CustomSchemaImplicits._
    // The CustomSchemaImplicits import just above must stay in scope here, since it supplies the
    // schema for the streamed output list.
    new EndpointBuilder[v1.OutputListView](secureEndpoint, tag, fields)
  }
}
