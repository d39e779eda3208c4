/*
 * Serves an authenticated endpoint that submits an analysis job for an observable and returns the
 * job in output form. Within one graph transaction it reads the request body and loads the
 * observable only if the caller may manage analyses on it. It then finds the observable's case or
 * alert to build the job message and hands everything to the job service. Observables in neither a
 * case nor an alert are rejected as bad requests.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v1

import org.cyvetra.scalligraph.controllers.AuthCallableAction
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.cortex.controllers.v0.Conversion._
import org.cyvetra.thehive.connector.cortex.dto.v0.{InputJob, OutputJob}
import org.cyvetra.thehive.connector.cortex.endpoints.v1.JobEndpoints
import org.cyvetra.thehive.connector.cortex.services.JobSrv
import org.cyvetra.thehive.controllers.v1.CortexFunctionCtrl
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.services.{CustomFieldSrv, ObservableSrv, OrganisationSrv, TheHiveOps}
import play.api.libs.json.JsObject

import scala.concurrent.ExecutionContext
import scala.util.Failure

class JobCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    jobSrv: JobSrv,
    observableSrv: ObservableSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val ec: ExecutionContext
) extends TheHiveOps
    with CortexFunctionCtrl.JobFunctionExecutor {

  import org.cyvetra.thehive.controllers.v1.Conversion._

  /**
   * Runs inside an authenticated database transaction, so the lookups and the submission share one
   * graph, and the Try result is mapped to OutputJob.
   */
  def create: AuthCallableAction[InputJob, OutputJob] =
    withEndpoint(JobEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val analyzerId: String               = request.body.analyzerId
        val cortexId: String                 = request.body.cortexId
        val parameters: Option[JsObject]     = request.body.parameters
        val artifactId: String               = request.body.artifactId
        // The permission filter drops the observable when the caller may not manage analyses, so
        // getOrFail then fails the same way as for an unknown id.
        observableSrv
          .get(EntityIdOrName(artifactId))
          .can(Permissions.manageAnalyse)
          .richObservable
          .getOrFail("Observable")
          .flatMap { richObs =>
            val caseOpt  = observableSrv.get(richObs.observable).case_.headOption
            val alertOpt = observableSrv.get(richObs.observable).alert.headOption
            // the job message is the case number, or the alert name if the observable is in an alert
            val messageOpt = caseOpt.map(_.number.toString).orElse(alertOpt.map(_.title))
            messageOpt match {
              // Absent parameters are sent as an empty JSON object.
              case Some(message) => jobSrv.submit(cortexId, analyzerId, richObs, message, parameters.getOrElse(JsObject.empty))
              case None          => Failure(BadRequestError("Job creation not allowed on a report observable"))
            }
          }
          .map(_.toOutput)
      }
}
