/*
 * Exposes Cortex job creation, action creation, responder listing and analyzer listing by handing
 * each to the first injected executor that implements the matching trait. The controller keeps no
 * state of its own. Each accessor scans the executor sequence in order, so when several executors
 * implement the same trait the earliest one wins. When none does, the accessor throws
 * UnsupportedOperationException instead of returning an action.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.AuthCallableAction
import org.cyvetra.thehive.connector.cortex.dto.v0.{InputAction, InputJob, OutputJob}
import org.cyvetra.thehive.connector.cortex.dto.v1.{AnalyzerOutput, ListRespondersOutput, OutputAction}
import org.cyvetra.thehive.controllers.v1.CortexFunctionCtrl._
import org.cyvetra.thehive.services.{CustomFieldSrv, OrganisationSrv, TheHiveOps}

class CortexFunctionCtrl(
    cortexFunctionExecutors: Seq[CortexFunctionExecutor],
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
) extends TheHiveOps {

  /**
   * Because this is a def, the search and any exception happen each time it is called, not when
   * the controller is constructed.
   */
  def createJob: AuthCallableAction[InputJob, OutputJob] =
    cortexFunctionExecutors
      .collectFirst { case e: JobFunctionExecutor => e.create }
      .getOrElse(throw new UnsupportedOperationException("create job function not yet supported"))

  def createAction: AuthCallableAction[InputAction, OutputAction] =
    cortexFunctionExecutors
      .collectFirst { case e: ActionFunctionExecutor => e.create }
      .getOrElse(throw new UnsupportedOperationException("create action function not yet supported"))

  def listResponders: AuthCallableAction[(String, EntityIdOrName), Seq[ListRespondersOutput]] =
    cortexFunctionExecutors
      .collectFirst { case e: ResponderListFunctionExecutor => e.list }
      .getOrElse(throw new UnsupportedOperationException("list responders function not yet supported"))

  def listAnalyzers: AuthCallableAction[Option[String], Seq[AnalyzerOutput]] =
    cortexFunctionExecutors
      .collectFirst { case e: AnalyzerListFunctionExecutor => e.list }
      .getOrElse(throw new UnsupportedOperationException("list analyzers function not yet supported"))
}

object CortexFunctionCtrl {
  /**
   * Marker supertype with no members, so that one Seq can hold every executor kind for the pattern
   * matches above.
   */
  trait CortexFunctionExecutor
  trait JobFunctionExecutor extends CortexFunctionExecutor {
    def create: AuthCallableAction[InputJob, OutputJob]
  }

  trait ActionFunctionExecutor extends CortexFunctionExecutor {
    def create: AuthCallableAction[InputAction, OutputAction]
  }

  trait ResponderListFunctionExecutor extends CortexFunctionExecutor {
    def list: AuthCallableAction[(String, EntityIdOrName), Seq[ListRespondersOutput]]
  }

  trait AnalyzerListFunctionExecutor extends CortexFunctionExecutor {
    def list: AuthCallableAction[Option[String], Seq[AnalyzerOutput]]
  }
}
