/*
 * Serves a case's timeline in two ways: as a "timeline" step in the query API and as a read-only
 * endpoint that fetches one case. Both call timelineSrv.caseToTimeLineEvents with the same alert,
 * procedure, observable, task, log and custom-event renderers, so the two views stay alike.
 */
package org.cyvetra.thehive.controllers.v1

import java.util.{Map => JMap}

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{ParamQuery, Query}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.OutputTimeline
import org.cyvetra.thehive.endpoints.v1.TimelineEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._

class TimelineCtrl(
    withEndpoint: CapabilityEndpoint,
    caseSrv: CaseSrv,
    timelineSrv: TimelineSrv,
    db: Database,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val httpContextConfig: HttpContextConfig
) extends BaseCtrl
    with TheHiveOps
    with WithExtraQueries {

  /**
   * The "timeline" query turns a case traversal into a traversal of TimeLine events, and
   * Query.output lets the query API render those results.
   */
  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query[Traversal.V[Case], Traversal[TimeLine, JMap[String, Any], Converter[TimeLine, JMap[String, Any]]]](
      "timeline",
      (cases, authContext) =>
        timelineSrv.caseToTimeLineEvents(cases)(
          authContext,
          alertOutput,
          procedureOutput,
          observableOutput(httpContextConfig),
          taskOutput,
          logOutput(httpContextConfig),
          customEventOutput
        )
    ),
    Query.output[TimeLine]
  )

  /**
   * It is lazy because forCase is declared below, and a strict val here would capture forCase
   * before it is set.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(
    forCase
  )

  val forCase: AuthCallableAction[EntityIdOrName, OutputTimeline] =
    // Runs in a read-only transaction, and request.body holds the case id or name.
    withEndpoint(TimelineEndpoints.getForCase).authRoTransaction(db) { implicit request => implicit graph =>
      // The lookup is narrowed by visible before the timeline is built, and getOrFail("Case")
      // fails the request when nothing remains.
      timelineSrv
        .caseToTimeLineEvents(
          caseSrv
            .get(request.body)
            .visible
        )(
          request,
          alertOutput,
          procedureOutput,
          observableOutput(httpContextConfig),
          taskOutput,
          logOutput(httpContextConfig),
          customEventOutput
        )
        .getOrFail("Case")
        .map(timeline => timeline.toOutput)
    }
}
