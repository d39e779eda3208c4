/*
 * Serves HTTP actions that create, bulk-create, read, update, delete and list saved list views,
 * each inside a database transaction opened through the capability endpoint wrapper. Creation
 * builds a view owned by the calling user, optionally shared with the current organisation, and
 * rejects it when the caller's permissions or the organisation's admin status do not allow the
 * view's entity. Read, update and delete first narrow the traversal to views that are visible and
 * allowed for the caller. Updates turn the optional isShared flag into sharing fields and merge
 * patched parts into the stored JSON definition through a model updater.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.{AuthContext, Permission}
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, ModelUpdater, ModelUpdaterBuilder, OutputList}
import org.cyvetra.scalligraph.controllers.endpoint.InputList
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.traversal.TraversalOps._
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.{ListViewShowColumns, ListViewSortList}
import org.cyvetra.thehive.dto.v1.{InputCreateListView, InputUpdateListView, ListOptions, OutputListView}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.endpoints.v1.{GenericError, ListViewEndpoints}
import org.cyvetra.thehive.models.ListView
import org.cyvetra.thehive.services.{ListViewOps, ListViewSrv, OrganisationSrv}
import play.api.libs.json.{JsObject, JsValue, Json}

import scala.util.Try

class ListViewCtrl(
    withEndpoint: CapabilityEndpoint,
    listViewSrv: ListViewSrv,
    val organisationSrv: OrganisationSrv,
    db: Database,
    properties: Properties
) extends BaseCtrl
    with ListViewOps {
  import cats.implicits._

  /**
   * Keys of the stored definition object; Description is also the key of the JSON the custom
   * updater returns.
   */
  private val Filter: String         = "filter"
  private val ListOptions: String    = "listOptions"
  private val SortList: String       = "sortList"
  private val ShowColumns: String    = "showColumns"
  private val Description: String    = "description"

  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(
    create, bulkCreate, get, update, delete, list
  )

  /**
   * The organisation is fetched first because both the view's sharing and the admin check depend
   * on it; each Either.cond becomes a failed Try carrying the given error, so later steps are
   * skipped and nothing is created.
   */
  private def createView(input: InputCreateListView, userId: String, permissions: Set[Permission])(implicit
      graph: Graph,
      authContext: AuthContext
  ) =
    for {
      organization <- organisationSrv.current.getOrFail("Organization")
      // With isShared false the sharing argument is None; with true it is the organisation id.
      view         = input.toListView(Option.when(input.isShared)(organization._id), userId, organization._id)
      _            <- Either.cond(ListViewSrv.isAllowed(permissions)(view.entity), (), GenericError.ViewError.Forbidden).toTry
      _            <- Either.cond(ListViewSrv.isAllowedForOrganisation(organization.isAdmin, view.entity), (), GenericError.ViewError.BadOrganisation).toTry
      created      <- listViewSrv.create(view).map(_.toOutput)
    } yield created

  val create: AuthCallableAction[InputCreateListView, OutputListView] =
    withEndpoint(ListViewEndpoints.create).authTransaction(db) { implicit request => implicit graph =>
      createView(request.body, request.userId, request.permissions)
    }

  val bulkCreate: AuthCallableAction[List[InputCreateListView], List[OutputListView]] =
    withEndpoint(ListViewEndpoints.bulkCreate).authTransaction(db) { implicit request => implicit graph =>
      // Traverse over Try stops at the first view that fails and returns that failure instead of a
      // list.
      request.body.traverse(createView(_, request.userId, request.permissions))
    }

  val get: AuthCallableAction[EntityId, OutputListView] =
    // Read-only transaction; a view that is not visible or not allowed fails exactly like an
    // unknown id.
    withEndpoint(ListViewEndpoints.get).authRoTransaction(db) { implicit request => implicit graph =>
      listViewSrv
        .getByIds(request.body)
        .isAllowed
        .visible
        .getOrFail(s"Views ${request.body.value}")
        .map(_.toOutput)
    }

  /**
   * Only a Private sharing yields an owner; Shared and null yield None.
   */
  private def ownerId(sharing: ViewSharing): Option[String] = Option(sharing).collect { case ViewSharing.Private(userId) => userId }

  /**
   * Shared gives a one-element set; Private gives an empty set.
   */
  private def organizationIds(sharing: ViewSharing): Set[EntityId] =
    Option(sharing).collect { case ViewSharing.Shared(organizationId) => Set(organizationId) }.getOrElse(Set.empty)

  /**
   * The input pairs the patch with the sharing from computeViewSharing. With sharing None, neither
   * sharing field is changed. Private(u) sets organisationIds to an empty set, and Shared(o) sets
   * it to Set(o).
   */
  private val modelUpdater: ModelUpdater[ListView, (InputUpdateListView, Option[ViewSharing])] =
    ModelUpdaterBuilder[ListView, (InputUpdateListView, Option[ViewSharing])]()(ListView.model)
      .withUpdateField({ case (v, _) => v.name }, _.name)
      .withUpdateField({ case (_, sharing) => sharing.flatMap(ownerId) }, _.ownerId)
      .withUpdateField({ case (_, sharing) => sharing.map(organizationIds) }, _.organisationIds)
      .withUpdateCustomFromOption(
        { case (v, _) => Some((v.filter, v.listOptions, v.sortList, v.showColumns)) },
        Description,
        (value: (Option[JsObject], Option[ListOptions], Option[ListViewSortList], Option[ListViewShowColumns]), view, graph, _) =>
          value match {
            // The extractor always returns Some, so this rebuild runs on every patch. Example: a
            // patch with only filter keeps listOptions, sortList and showColumns from the stored
            // definition, and drops any key absent from both.
            case (filter, listOptions, sortList, showColumns) =>
              // fields absent from the patch keep their current value from the definition
              val fields = List(
                filter.map(_.toJson).orElse((view.definition \ Filter).asOpt[JsValue]).map(Filter                    -> _),
                listOptions.map(_.toJson).orElse((view.definition \ ListOptions).asOpt[JsValue]).map(ListOptions     -> _),
                sortList.map(_.value.toJson).orElse((view.definition \ SortList).asOpt[JsValue]).map(SortList        -> _),
                showColumns.map(_.value.toJson).orElse((view.definition \ ShowColumns).asOpt[JsValue]).map(ShowColumns -> _)
              ).flatten
              // The whole rebuilt definition replaces the stored one.
              listViewSrv
                .get(view)(graph)
                .update(_.definition, JsObject(fields))
                .getOrFail(s"Views ${view._id}")
                .map(_ => Json.obj(Description -> JsObject(fields)))
          }
      )
      .build

  /**
   * Some(true) needs the current organisation and fails if it is missing; Some(false) makes the
   * caller the private owner; None leaves sharing unchanged.
   */
  private def computeViewSharing(isShared: Option[Boolean])(implicit graph: Graph, authContext: AuthContext): Try[Option[ViewSharing]] =
    isShared match {
      case Some(true)  => organisationSrv.current.getOrFail("Organization").map(_._id).map(ViewSharing.Shared(_).pure[Option])
      case Some(false) => ViewSharing.Private(authContext.userId).pure[Option].pure[Try]
      case None        => Option.empty[ViewSharing].pure[Try]
    }

  val update: AuthCallableAction[(EntityId, InputUpdateListView), Unit] =
    withEndpoint(ListViewEndpoints.update).authTransaction(db) { implicit request => implicit graph =>
      val (viewId, viewUpdate) = request.body
      for {
        sharing          <- computeViewSharing(viewUpdate.isShared)
        propertyUpdaters <- modelUpdater.fromPatch((viewUpdate, sharing)).pure[Try]
        // The patch is applied only to views that pass visible and isAllowed.
        _ <- listViewSrv
          .update(_.getByIds(viewId).visible.isAllowed, propertyUpdaters)
          .void
      } yield ()
    }

  val delete: AuthCallableAction[EntityId, Unit] =
    // Same lookup chain as get, so a caller can only delete views it could read.
    withEndpoint(ListViewEndpoints.delete).authTransaction(db) { implicit request => implicit graph =>
      listViewSrv
        .getByIds(request.body)
        .isAllowed
        .visible
        .getOrFail(s"Views ${request.body.value}")
        .flatMap(listViewSrv.delete(_))
        .void
    }

  /**
   * Visibility is applied when the traversal starts, while isAllowed and the mapping to output run
   * on the traversal that serves each list request.
   */
  private val openApiList
  : EndpointActionBuilder[ListView, OutputListView] =
    new EndpointActionBuilder[ListView, OutputListView](
      withEndpoint,
      ListViewEndpoints.endpointBuilder,
      db,
      properties.listView,
      (graph, authContext) => listViewSrv.startTraversal(graph).visible(authContext),
      (traversal, authContext) => traversal.isAllowed(authContext).domainMap(_.toOutput))

  val list: AuthCallableAction[InputList, OutputList[OutputListView]] = openApiList.list()
}
