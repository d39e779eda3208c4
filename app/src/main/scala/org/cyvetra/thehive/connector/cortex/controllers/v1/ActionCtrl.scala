/*
 * Runs Cortex responder actions on request and lists or counts the actions tied to one case or
 * alert. Creation first opens a read-only transaction to check that the caller may manage actions
 * on the target entity and to render that entity as JSON. It then hands the entity, the JSON, the
 * Cortex id, the responder id and the parameters to actionSrv.execute. The single create blocks
 * until execution finishes, while the bulk create runs all executions as futures. Scoped search
 * and count turn a case or alert reference into its id and restrict actions to that relatedId;
 * search then applies the caller's filter, sort and pagination using the limits and default sort
 * in the companion object.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v1

import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{FilterQuery, InputFilter, InputSort, PublicProperties}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{ActionExecutionContext, BadRequestError, EntityId, EntityIdOrName, InvalidJsonError, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.cortex.controllers.v1.Conversion._
import org.cyvetra.thehive.connector.cortex.dto.v0.InputAction
import org.cyvetra.thehive.connector.cortex.dto.v1.{ActionScope, OutputAction}
import org.cyvetra.thehive.connector.cortex.endpoints.v1.{ActionEndpoints, ScopedActionEndpoints}
import org.cyvetra.thehive.connector.cortex.models.{Action, ActionContext, RichAction}
import org.cyvetra.thehive.connector.cortex.services.{ActionSrv, CortexOps}
import org.cyvetra.thehive.controllers.EntityCounter
import org.cyvetra.thehive.controllers.v0.{EntityRenderer, Conversion => ConversionV0}
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.controllers.v1.{CortexFunctionCtrl, Properties}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.InputQuerySort
import org.cyvetra.thehive.services.{AlertSrv, CaseSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}
import org.cyvetra.thehive.utils.EntityHelper
import play.api.Logger
import play.api.libs.json.{JsError, JsObject, JsResultException, JsSuccess, JsValue, Json, Reads}
import shapeless.syntax.std.tuple._

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}
import scala.reflect.runtime.{universe => ru}
import scala.util.{Failure, Success, Try}

class ActionCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    actionSrv: ActionSrv,
    caseSrv: CaseSrv,
    alertSrv: AlertSrv,
    publicActionCtrl: PublicActionCtrl,
    properties: Properties,
    entityHelper: EntityHelper,
    entityRenderer: EntityRenderer,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val actionExecutionContext: ActionExecutionContext,
    implicit val httpContextConfig: HttpContextConfig
) extends TheHiveOps
    with CortexOps
    with CortexFunctionCtrl.ActionFunctionExecutor
    with BaseCtrl
    with EntityCounter {

  override val logger: Logger                             = Logger(getClass)
  /**
   * Reuses the property set of the public action controller, so both controllers expose the same
   * queryable fields.
   */
  override val publicProperties: PublicProperties         = publicActionCtrl.publicProperties
  /**
   * Adds the meta properties so that filters and sorts can also name them; both applyFilter and
   * applySort resolve fields against this set.
   */
  private val filterAndSortProperties: PublicProperties   = publicProperties ++ properties.metaProperties
  /**
   * Parses a JSON filter into an InputFilter typed for Action vertex traversals, checking field
   * names against filterAndSortProperties.
   */
  override val reader: Reads[InputFilter]                 = FilterQuery(filterAndSortProperties).paramReader(ru.typeOf[Traversal.V[Action]])

  /**
   * This is a def, not a val, so searchInScope and countInScope, which are vals declared further
   * down, are already initialised when the list is built.
   */
  override def actions: Seq[ActionWrapper[_, _]] = Seq(create, createBulk, searchInScope, countInScope)

  /**
   * Blocks on execution with no timeout; Try turns an exception thrown by the failed future into a
   * Failure, and a permission or lookup Failure from isAllowed skips execution entirely.
   */
  def create: AuthCallableAction[InputAction, OutputAction] =
    withEndpoint(ActionEndpoints.create)
      .auth { implicit request =>
        val action = request.body
        db.roTransaction(implicit g => isAllowed(action))
          .flatMap {
            case (entity, entityJson) =>
              Try(
                Await
                  .result(
                    actionSrv.execute(
                      entity,
                      entityJson,
                      action.cortexId,
                      action.responderId,
                      action.parameters.getOrElse(JsObject.empty)
                    ),
                    Duration.Inf
                  )
              )
          }
          .map(_.toOutput)
      }

  /**
   * Converts the v0 object type name, fetches the target only if the user holds manageAction on
   * it, and projects it into a pair of the entity and its rendered JSON. getOrFail yields a
   * Failure naming the action and type when nothing matches, which covers both a missing entity
   * and one without the permission.
   */
  private def isAllowed(action: InputAction)(implicit ac: AuthContext, g: Graph): Try[(Product with Entity, JsObject)] = {
    val objectType = ConversionV0.toObjectType(action.objectType)
    entityHelper
      .getWithPermission(objectType, EntityIdOrName(action.objectId), Permissions.manageAction)
      .project(_.by.by(t => entityRenderer.vertexToJson(t.unsetConverter)))
      .getOrFail(s"$action: $objectType")
  }

  /**
   * Unlike create, this stays asynchronous and returns the executions' results in the same order
   * as the input list.
   */
  def createBulk: AuthAction[List[InputAction], List[OutputAction]] =
    withEndpoint(ActionEndpoints.createBulk)
      .asyncAuth { implicit request =>
        val actions = request.body
        // permissions of all targets are checked before any action is executed
        Future(db.roTransaction { implicit g =>
          // The shapeless :+ appends the input action to the (entity, json) pair, giving the
          // triple matched below; .get rethrows a check failure so the Future fails before
          // anything runs.
          actions.toTry(a => isAllowed(a).map(_ :+ a))
        }.get)
          .flatMap { list =>
            // Executions run concurrently, and if any one fails the combined future fails.
            Future
              .traverse(list) {
                case (entity, json, action) =>
                  actionSrv.execute(entity, json, action.cortexId, action.responderId, action.parameters.getOrElse(JsObject.empty))
              }
              .map(res => res.toList.map(_.toOutput))
          }
      }

  val searchInScope: AuthCallableAction[
    (ActionScope, EntityIdOrName, Option[JsObject], Option[Seq[InputQuerySort.FieldDirection]], Option[Int], Option[Int]),
    Seq[OutputAction]
  ] =
    withEndpoint(ScopedActionEndpoints.searchInScope)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (scope, idOrName, filterJs, sortOpt, pageFromOpt, pageToOpt) = request.body
        // A case or alert that cannot be resolved or is not visible stops the request with a
        // Failure before any action query runs.
        scopeToId(scope, idOrName).flatMap { rootId =>
          searchActionsForRoot(rootId, filterJs, sortOpt, pageFromOpt, pageToOpt)
            .map(actions => actions.map(_.toOutput))
        }
      }

  val countInScope: AuthCallableAction[(ActionScope, EntityIdOrName, Option[JsObject]), Int] =
    withEndpoint(ScopedActionEndpoints.countInScope)
      .authRoTransaction(db) { implicit request => implicit graph =>
        val (scope, idOrName, filterJs) = request.body
        scopeToId(scope, idOrName).map { rootId =>
          // The count uses the same relatedId restriction as search, but the user's sort and page
          // arguments do not apply.
          val combinedFilter = composeScopedFilter(rootId, filterJs)
          countEntities(
            request.userId,
            Seq("Action"),
            ru.typeOf[Traversal.V[Action]],
            properties.metaProperties,
            Some(combinedFilter)
          ).value
            .toInt
        }
      }

  private def scopeToId(scope: ActionScope, idOrName: EntityIdOrName)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[EntityId] =
    // visible limits the lookup to entities the current user can see, so the message "Case x" or
    // "Alert x" also appears for items hidden from the caller.
    scope match {
      case ActionScope.Case  => caseSrv.get(idOrName).visible._id.getOrFail(s"Case $idOrName")
      case ActionScope.Alert => alertSrv.get(idOrName).visible._id.getOrFail(s"Alert $idOrName")
    }

  /**
   * Builds a query DSL filter. With no user filter it yields
   * {"_eq":{"_field":"relatedId","_value":id}}; with a user filter such as {"status":"Success"} it
   * yields {"_and":[thatEq, {"status":"Success"}]}.
   */
  private def composeScopedFilter(rootId: EntityId, userFilter: Option[JsObject]): JsValue = {
    val relatedIdFilter = Json.obj(
      "_eq" -> Json.obj(
        "_field" -> "relatedId",
        "_value" -> rootId.value
      )
    )
    userFilter match {
      // An empty object counts as no filter, so {} does not produce an _and with an empty clause.
      case Some(uf) if uf.fields.nonEmpty =>
        Json.obj("_and" -> Json.arr(relatedIdFilter, uf))
      case _ => relatedIdFilter
    }
  }

  private def searchActionsForRoot(
      rootId: EntityId,
      filterJs: Option[JsObject],
      sortOpt: Option[Seq[InputQuerySort.FieldDirection]],
      pageFromOpt: Option[Int],
      pageToOpt: Option[Int]
  )(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[Seq[(RichAction, JsObject)]] = {
    // Visibility is applied to the base traversal, so later steps never see actions outside the
    // user's reach.
    val base       = actionSrv.startTraversal.has(_.relatedId, P.eq(rootId)).visible
    // An absent or empty sort list falls back to startDate descending, showing the newest actions
    // first.
    val sortFields = sortOpt.filter(_.nonEmpty).getOrElse(ActionCtrl.defaultSort)
    for {
      // Each step returns a Try, and the first Failure short-circuits the for-comprehension.
      filtered <- filterJs.fold[Try[Traversal.V[Action]]](Success(base))(applyFilter(_, base))
      sorted   <- applySort(sortFields, filtered)
      paged    <- applyPagination(sorted, pageFromOpt, pageToOpt)
      // Each action is rendered together with the JSON of the entity it points to through
      // ActionContext.
      res <- Try(
        paged
          .richActionWithCustomRenderer(t => entityRenderer.vertexToJson(t.out[ActionContext].unsetConverter))
          .toSeq
      )
    } yield res
  }

  private def applyFilter(filterJs: JsObject, traversal: Traversal.V[Action])(
      implicit authContext: AuthContext
  ): Try[Traversal.V[Action]] =
    // A malformed filter yields InvalidJsonError carrying the JSON errors; exceptions thrown while
    // applying a parsed filter are caught by the Try.
    reader.reads(filterJs) match {
      case JsSuccess(filter, _) =>
        Try(
          filter(filterAndSortProperties, ru.typeOf[Traversal.V[Action]], traversal.cast, authContext)
            .cast[Action, Vertex]
            .v[Action]
        )
      case JsError(errors) => Failure(InvalidJsonError(Some(JsResultException(errors))))
    }

  private def applySort(
      fields: Seq[InputQuerySort.FieldDirection],
      traversal: Traversal.V[Action]
  )(
      implicit authContext: AuthContext
  ): Try[Traversal.V[Action]] = {
    // Maps each direction to Gremlin's Order by its lowercase name, for example Desc to "desc" to
    // Order.desc; a name with no matching Order constant throws inside the map, which is not
    // covered by the Try below.
    val fieldOrderSeq = fields
      .map(fd => fd.field -> Order.valueOf(fd.direction.toString.toLowerCase))
    Try(
      InputSort(fieldOrderSeq: _*)
        .apply(filterAndSortProperties, ru.typeOf[Traversal.V[Action]], traversal.cast, authContext)
        .cast[Action, Vertex]
        .v[Action]
    )
  }

  /**
   * A page size must be between 1 and maxPageSize inclusive, so 300 passes and 0 or 301 fail.
   */
  private def validPages(v: Int): Boolean = v > 0 && v <= ActionCtrl.maxPageSize

  /**
   * Ranges are half-open: from 10 and to 40 returns items 10 to 39, 30 in all.
   */
  private def applyPagination(traversal: Traversal.V[Action], pageFrom: Option[Int], pageTo: Option[Int]): Try[Traversal.V[Action]] =
    (pageFrom, pageTo) match {
      // A negative from, or a to at or below from (for example from 5 and to 3, a size of -2),
      // falls through to the error case.
      case (Some(from), Some(to)) if from >= 0 && validPages(to - from) => Success(traversal.range(from, to))
      case (None, Some(to)) if validPages(to)                           => Success(traversal.range(0, to))
      // With only a start, one default page of 30 is returned, so from 60 gives range(60, 90).
      case (Some(from), None) if from >= 0                              => Success(traversal.range(from, from + ActionCtrl.defaultPageSize))
      case (None, None)                                                 => Success(traversal.limit(ActionCtrl.defaultPageSize))
      // Reached for a negative start, an out-of-range size, or a lone to that is 0 or above 300.
      case _                                                            => Failure(BadRequestError(s"Invalid range from $pageFrom to $pageTo"))
    }

}

object ActionCtrl {
  /**
   * Kept as Long because the traversal range and limit calls receive these values directly.
   */
  private val defaultPageSize: Long                           = 30L
  private val maxPageSize: Long                               = 300L
  private val defaultSort: Seq[InputQuerySort.FieldDirection] = Seq(InputQuerySort.FieldDirection("startDate", InputQuerySort.Direction.Desc))
}
