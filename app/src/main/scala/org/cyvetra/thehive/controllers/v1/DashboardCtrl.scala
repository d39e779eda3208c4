/*
 * Serves the v1 dashboard API: create, get, update, delete and change of owner, plus the query
 * operations that list and fetch dashboards. Reads go through visible(authContext), so a dashboard
 * the caller can't see is reported as not found. Writes also go through writable, which fails with
 * AuthorizationError when the rich dashboard's writable flag is false. Sharing is held by an
 * OrganisationDashboard edge that setStatus adds or removes, and ownership by a DashboardUser
 * edge. Each write ends with an audit record.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{AuthorizationError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.DashboardEndpoints
import org.cyvetra.thehive.models.{Dashboard, DashboardUser, OrganisationDashboard, RichDashboard}
import org.cyvetra.thehive.services.audits.AuditSrv
import org.cyvetra.thehive.services.{CapabilitySrv, DashboardSrv, OrganisationSrv, TheHiveOpsNoDeps, UserSrv}
import play.api.libs.json.Json

import scala.util.{Failure, Success, Try}

/**
 * The dashboards of the users. A private dashboard is seen by its owner only; a shared one by its
 * organisation. Only the owner, or the organisation of a writable share, may change it.
 */
class DashboardCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    dashboardSrv: DashboardSrv,
    organisationSrv: OrganisationSrv,
    userSrv: UserSrv,
    capabilitySrv: CapabilitySrv,
    auditSrv: AuditSrv
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * Lazy since the actions below are vals not yet initialised when the class body reaches this
   * line.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, get, update, delete, changeOwnership)

  override val entityName: String = "dashboard"
  override val initialQuery: Query =
    Query.init[Traversal.V[Dashboard]]("listDashboard", (graph, authContext) => dashboardSrv.startTraversal(graph).visible(authContext))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Dashboard]] {
      case OutputParam(from, to, extraData) =>
        // The caller's auth context is passed to richDashboard, so page items are built for that
        // caller, as in outputQuery and the actions.
        RangeQuery[Traversal.V[Dashboard]](from, to, extraData.contains("total"))((traversal: Traversal.V[Dashboard], authContext: AuthContext) =>
          traversal.richDashboard(authContext)
        )
    }
  override val outputQuery: Query =
    Query.outputWithContext[RichDashboard, Traversal.V[Dashboard]]((traversal, authContext) => traversal.richDashboard(authContext))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Dashboard]](
    "getDashboard",
    (param, graph, authContext) => dashboardSrv.get(param.idOrName)(graph).visible(authContext)
  )
  override val publicProperties: PublicProperties = properties.dashboard

  private def writable(dashboardId: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[RichDashboard] =
    // The visible filter comes before the writable check, so a dashboard the caller can't see
    // fails in getOrFail and never reaches the AuthorizationError.
    dashboardSrv.get(dashboardId).visible.richDashboard.getOrFail("Dashboard").flatMap { dashboard =>
      if (dashboard.writable) Success(dashboard) else Failure(AuthorizationError(s"You can't change the dashboard ${dashboard.title}"))
    }

  /** A shared dashboard is linked to the current organisation, a private one to no organisation */
  private def setStatus(dashboard: Dashboard with org.cyvetra.scalligraph.models.Entity, status: DashboardStatus)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] =
    status match {
      // An edge is added only when none exists, and it is created with writable = false for the
      // current organisation; a second Shared call finds the edge and leaves its writable flag as
      // it is.
      case DashboardStatus.Shared if !dashboardSrv.get(dashboard).organisation.exists() =>
        organisationSrv.current.getOrFail("Organisation").flatMap(o => dashboardSrv.organisationDashboardSrv.create(OrganisationDashboard(writable = false), o, dashboard)).map(_ => ())
      case DashboardStatus.Shared => Success(())
      // Any other status removes every incoming OrganisationDashboard edge, which makes the
      // dashboard private; with no edge the removal changes nothing.
      case _                      => Try(dashboardSrv.get(dashboard).inE[OrganisationDashboard].remove()).map(_ => ())
    }

  val create: AuthCallableAction[InputCreateDashboard, OutputDashboard] =
    withEndpoint(DashboardEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          // The capability check runs first, so a refused caller creates nothing; the new
          // dashboard is read back as a RichDashboard to build the response.
          _            <- capabilitySrv.canAdd(TheHiveCapabilitiesDefs.dashboards)
          organisation <- organisationSrv.current.getOrFail("Organisation")
          user         <- userSrv.current.getOrFail("User")
          created      <- dashboardSrv.create(request.body.toDashboard, organisation, user)
          _            <- setStatus(created, request.body.status)
          dashboard    <- dashboardSrv.get(created).richDashboard.getOrFail("Dashboard")
        } yield dashboard.toOutput
      }

  val get: AuthCallableAction[EntityIdOrName, OutputDashboard] =
    withEndpoint(DashboardEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        dashboardSrv.get(request.body).visible.richDashboard.getOrFail("Dashboard").map(_.toOutput)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateDashboard), Unit] =
    withEndpoint(DashboardEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (dashboardId, input) = request.body
        writable(dashboardId).flatMap { rich =>
          val dashboard = rich.dashboard
          // A Deleted status deletes the dashboard and ignores every other field of the input.
          if (input.status.contains(DashboardStatus.Deleted)) deleteDashboard(dashboard)
          else {
            // Each field present in the input is written by its own update traversal and absent
            // ones keep their value; markUpdated runs whatever the input holds, so even an empty
            // patch runs it.
            input.title.foreach(t => dashboardSrv.get(dashboard).update(_.title, t.value).iterate())
            input.group.foreach(g => dashboardSrv.get(dashboard).update(_.group, g.value).iterate())
            input.description.foreach(d => dashboardSrv.get(dashboard).update(_.description, d.value).iterate())
            input.definition.foreach(d => dashboardSrv.get(dashboard).update(_.definition, d).iterate())
            input.version.foreach(v => dashboardSrv.get(dashboard).update(_.version, v).iterate())
            dashboardSrv.get(dashboard).markUpdated.iterate()
            for {
              _ <- input.status.fold[Try[Unit]](Success(()))(setStatus(dashboard, _))
              // The audit details carry only title and status, not the other fields that were
              // changed.
              _ <- auditSrv.dashboard.update(dashboard, Json.obj("title" -> input.title.map(_.value), "status" -> input.status.map(_.entryName)))
            } yield ()
          }
        }
      }

  private def deleteDashboard(dashboard: Dashboard with org.cyvetra.scalligraph.models.Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    for {
      // The audit is written before the delete, while the dashboard still exists in the graph.
      _ <- auditSrv.dashboard.delete(dashboard, dashboard)
      _ <- dashboardSrv.delete(dashboard)
    } yield ()

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(DashboardEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        writable(request.body).flatMap(d => deleteDashboard(d.dashboard))
      }

  /** The new owner must be a user of the current organisation */
  val changeOwnership: AuthCallableAction[(EntityIdOrName, InputChangeDashboardOwnership), Unit] =
    withEndpoint(DashboardEndpoints.changeOwnership)
      .authTransaction(db) { implicit request => implicit graph =>
        val (dashboardId, input) = request.body
        for {
          rich  <- writable(dashboardId)
          // The new owner is searched only among the current organisation's users, and this lookup
          // comes before any edge is removed, so an unknown user stops the action with the
          // ownership unchanged.
          owner <- organisationSrv.current.users.get(input.user).getOrFail("User")
          // Every outgoing DashboardUser edge is removed before the new one is created, so the new
          // owner ends as the only DashboardUser link; the `_ =` form runs this plain step between
          // the Try steps.
          _ = dashboardSrv.get(rich.dashboard).outE[DashboardUser].remove()
          _ <- dashboardSrv.dashboardUserSrv.create(DashboardUser(), rich.dashboard, owner)
          _ <- auditSrv.dashboard.update(rich.dashboard, Json.obj("owner" -> owner.login))
        } yield ()
      }
}
