/*
 * HTTP controller for case statuses. It exposes create, update and delete actions, each run inside
 * an authenticated database transaction. It also defines the queries used to list, page, fetch by
 * id or name, and render statuses. Updates go through a field-by-field model updater, after two
 * business-rule checks on the `requiresImpact` flag.
 */
package org.cyvetra.thehive.controllers.v1

import cats.implicits._
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.dto.v1.{InputCreateCaseStatus, InputUpdateCaseStatus, OutputCaseStatus}
import org.cyvetra.thehive.endpoints.v1.CaseStatusEndpoints
import org.cyvetra.thehive.models.{CaseStage, CaseStatus}
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.CapabilityEndpoint

class CaseStatusCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    caseStatusSrv: CaseStatusSrv
) extends BaseCtrl
    with QueryableCtrl
    with CaseStatusRenderer
    with TheHiveOpsNoDeps {

  import org.cyvetra.thehive.controllers.v1.Conversion._

  /**
   * This is lazy because `create`, `update` and `delete` are vals declared further down; a strict
   * val here would capture them before initialisation, as nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, update, delete)

  override val entityName: String  = "caseStatus"
  override val initialQuery: Query = Query.init[CaseStatus](caseStatusSrv)
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[CaseStatus]] {
      case OutputParam(from, to, extraData) =>
        // The "total" key only makes the range query count the total; it is removed before
        // `extraData` reaches the renderer.
        RangeQuery(from, to, extraData.contains("total")) { (traversal, _) =>
          traversal.caseStatusWithCustomRenderer(caseStatusRenderer(extraData - "total"))
        }
    }
  override val outputQuery: Query = Query.output[CaseStatus with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[CaseStatus]](
      "getCaseStatus",
      (idOrNameParam, graph, _) => caseStatusSrv.get(idOrNameParam.idOrName)(graph)
    )
  override val publicProperties: PublicProperties = properties.caseStatus

  val create: AuthCallableAction[InputCreateCaseStatus, OutputCaseStatus] =
    withEndpoint(CaseStatusEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val input: InputCreateCaseStatus = request.body
        caseStatusSrv
          .create(input.toCaseStatus)
          .map(created => created.toOutput)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateCaseStatus), Unit] =
    withEndpoint(CaseStatusEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (id, patch)      = request.body
        // `modelUpdater` is declared later but only read here at request time, so it is already
        // initialised by then.
        val propertyUpdaters = modelUpdater.fromPatch(patch)
        val baseTraversal    = caseStatusSrv.get(id)

        // The lookup works on a clone so that `baseTraversal` stays unconsumed and can still be
        // handed to `update` below.
        baseTraversal
          .clone()
          .getOrFail("CaseStatus")
          .ensure(BadRequestError("Only 'Closed' statuses can set 'requiresImpact' to 'true'"))(current =>
            if (patch.requiresImpact.contains(true)) current.stage == CaseStage.Closed
            else true
          )
          .ensure(BadRequestError("Cannot set 'requiresImpact=false' on built-in status 'TruePositive'"))(current =>
            if (patch.requiresImpact.contains(false)) current.value != CaseStatus.truePositive.value
            else true
          )
          .flatMap(_ => caseStatusSrv.update(baseTraversal, propertyUpdaters))
          .map(_ => ())
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(CaseStatusEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        caseStatusSrv
          .getOrFail(request.body)
          .flatMap(entity => caseStatusSrv.delete(entity).map(_ => ()))
      }

  /**
   * Only these five patch fields are mapped onto the model; other fields in the input are not
   * applied by this updater.
   */
  private val modelUpdater: ModelUpdater[CaseStatus, InputUpdateCaseStatus] =
    ModelUpdaterBuilder[CaseStatus, InputUpdateCaseStatus](model = CaseStatus.model)
      .withUpdateField(_.order, _.order)
      .withUpdateField(_.description, _.description)
      .withUpdateField(_.colour, _.colour)
      .withUpdateField(_.hidden, _.hidden)
      .withUpdateField(_.requiresImpact, _.requiresImpact)
      .build
}
