/*
 * Exposes the create, update and delete actions and the query entry points for alert statuses.
 * Each write action runs inside an authenticated transaction on the database and hands the work to
 * the alert status service, converting request and response objects through the Conversion
 * helpers. The query members let the shared queryable controller start from all statuses, fetch
 * one by id or name, page through results and render them. Updates first turn the patch body into
 * per-field updaters.
 */
package org.cyvetra.thehive.controllers.v1

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, ModelUpdater, ModelUpdaterBuilder}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.{InputCreateAlertStatus, InputUpdateAlertStatus, OutputAlertStatus}
import org.cyvetra.thehive.endpoints.v1.AlertStatusEndpoints
import org.cyvetra.thehive.models.AlertStatus
import org.cyvetra.thehive.services.{AlertStatusSrv, TheHiveOpsNoDeps}

class AlertStatusCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    alertStatusSrv: AlertStatusSrv
) extends BaseCtrl
    with QueryableCtrl
    with AlertStatusRenderer
    with TheHiveOpsNoDeps {

  /**
   * Lazy because create, update and delete are declared further down; a strict val here would
   * build the sequence before those vals are set, so it would hold nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, update, delete)

  override val entityName: String  = "alertStatus"
  override val initialQuery: Query = Query.init(alertStatusSrv)
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[AlertStatus]] {
      case OutputParam(from, to, extraData) =>
        // A "total" key in extraData sets the range's boolean flag and is then removed before
        // rendering, so {"total", "x"} asks for the total while the renderer only gets {"x"}.
        RangeQuery(from, to, extraData.contains("total")) { (traversal, _) =>
          traversal.alertStatusWithCustomRenderer(alertStatusRenderer(extraData - "total"))
        }
    }
  override val outputQuery: Query = Query.output[AlertStatus with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[AlertStatus]](
    "getAlertStatus",
    (idOrNameParam, graph, _) => alertStatusSrv.get(idOrNameParam.idOrName)(graph)
  )
  override val publicProperties: PublicProperties = properties.alertStatus

  val create: AuthCallableAction[InputCreateAlertStatus, OutputAlertStatus] =
    withEndpoint(AlertStatusEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        alertStatusSrv
          .create(request.body.toAlertStatus)
          .map(created => created.toOutput)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateAlertStatus), Unit] =
    withEndpoint(AlertStatusEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (id, patch)      = request.body
        val propertyUpdaters = modelUpdater.fromPatch(patch)
        // Passes an unevaluated lookup traversal rather than a resolved entity, unlike delete
        // below.
        alertStatusSrv
          .update(alertStatusSrv.get(id), propertyUpdaters)
          .map(_ => ())
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(AlertStatusEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // getOrFail resolves the status first, so delete runs only on a found entity.
        alertStatusSrv
          .getOrFail(request.body)
          .flatMap(alertStatus => alertStatusSrv.delete(alertStatus).map(_ => ()))
      }

  /**
   * Only description, colour, order and hidden can be changed through update.
   */
  private val modelUpdater: ModelUpdater[AlertStatus, InputUpdateAlertStatus] =
    ModelUpdaterBuilder[AlertStatus, InputUpdateAlertStatus]()
      .withUpdateField(_.description, _.description)
      .withUpdateField(_.colour, _.colour)
      .withUpdateField(_.order, _.order)
      .withUpdateField(_.hidden, _.hidden)
      .build

}
