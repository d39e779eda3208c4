/*
 * Exposes custom events through a query API and three authenticated actions: creating an event
 * attached to a case, patching one, and deleting one. Queries start either from every event
 * visible to the caller or from the events of a case traversal, and pages wrap a range step. Each
 * action runs in a database transaction, loads its target through the manageCustomEvent permission
 * filter, and stops with getOrFail's error when nothing matches. Only then does it delegate to the
 * service. Patches pass through the model updater, which turns them into per-field writers.
 */
package org.cyvetra.thehive.controllers.v1

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, ModelUpdater, ModelUpdaterBuilder}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputCustomEvent, InputUpdateCustomEvent, OutputCustomEvent}
import org.cyvetra.thehive.endpoints.v1.CustomEventEndpoint
import org.cyvetra.thehive.models.{Case, CustomEvent}
import org.cyvetra.thehive.services.{CaseSrv, CustomEventSrv, CustomFieldSrv, OrganisationSrv, TheHiveOps}
import play.api.libs.json.Json

import java.util.Date

class CustomEventCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    customEventSrv: CustomEventSrv,
    caseSrv: CaseSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOps {

  /**
   * Lazy because the three actions are vals declared further down; a strict val here would read
   * them before initialization and hold nulls.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = List(createInCase, update, delete)

  override val entityName: String                 = "customEvent"
  override val publicProperties: PublicProperties = properties.customEvent
  override val initialQuery: Query =
    Query.init[Traversal.V[CustomEvent]]("listCustomEvent", (graph, authContext) => customEventSrv.startTraversal(graph).visible(authContext))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[CustomEvent]] {
      case OutputParam(from, to, extraData) =>
        // Counting the total is requested only when extraData contains "total"; the traversal
        // itself passes through unchanged.
        RangeQuery(from, to, extraData.contains("total"))((traversal: Traversal.V[CustomEvent], _: AuthContext) => traversal)
    }
  override val outputQuery: Query = Query.output[CustomEvent with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[CustomEvent]](
    "getCustomEvent",
    (idOrNameParam, graph, authContext) => customEventSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  /**
   * Lets a query chain from a case traversal to that case's events, keeping only those visible to
   * the caller.
   */
  override val extraQueries: Seq[ParamQuery[_]] = List(
    Query[Traversal.V[Case], Traversal.V[CustomEvent]]("customEvents", (caseSteps, authContext) => caseSteps.customEvents.visible(authContext))
  )

  val createInCase: AuthCallableAction[(EntityIdOrName, InputCustomEvent), OutputCustomEvent] =
    withEndpoint(CustomEventEndpoint.createInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input) = request.body
        for {
          // The case must pass the manageCustomEvent filter; otherwise getOrFail fails with "Case"
          // and no event is created.
          caze    <- caseSrv.get(caseId).can(Permissions.manageCustomEvent).getOrFail("Case")
          created <- customEventSrv.createInCase(input.toCustomEvent, caze)
        } yield created.toOutput
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateCustomEvent), Unit] =
    withEndpoint(CustomEventEndpoint.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (eventId, patch) = request.body
        // Updaters are built from the patch before the event is loaded, then applied to it by the
        // service update below.
        val propertyUpdaters = modelUpdater.fromPatch(patch)
        for {
          customEvent <- customEventSrv
            .get(eventId)
            .can(Permissions.manageCustomEvent)
            .getOrFail("CustomEvent")
          _ <- customEventSrv.update(customEvent, propertyUpdaters)
        } yield ()
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(CustomEventEndpoint.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          // The same permission filter as in update, so an event the caller cannot manage fails as
          // not found.
          customEvent <- customEventSrv
            .get(request.body)
            .can(Permissions.manageCustomEvent)
            .getOrFail("CustomEvent")
          _ <- customEventSrv.delete(customEvent)
        } yield ()
      }

  /**
   * Declared after the actions that use it, which is fine because it is read only inside their
   * closures at request time. Date, title and description are copied field to field. The endDate
   * writer takes an Option[Date], so one closure serves both setting and clearing it.
   */
  private val modelUpdater: ModelUpdater[CustomEvent, InputUpdateCustomEvent] =
    ModelUpdaterBuilder[CustomEvent, InputUpdateCustomEvent]()(CustomEvent.model)
      .withUpdateField(_.date, _.date)
      // endDate is written directly on the vertex and the new value is returned as JSON
      .withUpdateCustomFromUpdateOrDelete(
        _.endDate,
        "endDate",
        (endDate: Option[Date], customEvent: CustomEvent, graph: Graph, _: AuthContext) =>
          customEventSrv
            .get(customEvent)(graph)
            .update(_.endDate, endDate)
            .getOrFail("CustomEvent")
            .map(_ => Json.obj("endDate" -> endDate))
      )
      .withUpdateField(_.title, _.title)
      .withUpdateField(_.description, _.description)
      .build

}
