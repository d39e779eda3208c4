/*
 * Lists the analyzers of every Cortex client that CortexClientsSrv gives, by querying all clients
 * in parallel and merging their answers. The list, listByType and getById actions differ only in
 * the client call they pass to analyzers. That method tags each worker with its server's name,
 * drops any server whose call fails, merges the answers by analyzer name and sorts them by name.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v0

import org.cyvetra.cortex.client.CortexClient
import org.cyvetra.cortex.dto.v0.OutputWorker
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthAction, AuthCallableAction, BaseCtrl}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.cortex.dto.v1.AnalyzerOutput
import org.cyvetra.thehive.connector.cortex.endpoints.v1.AnalyzerEndpoints
import org.cyvetra.thehive.connector.cortex.services.CortexClientsSrv
import org.cyvetra.thehive.controllers.v1.CortexFunctionCtrl

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}

/**
 * The analyzers of the Cortex servers the licence allows: one entry per analyzer name, with the
 * servers that have it. A server that doesn't answer is left out.
 */
class AnalyzerCtrl(withEndpoint: CapabilityEndpoint, cortexClientsSrv: CortexClientsSrv, implicit val ec: ExecutionContext)
    extends BaseCtrl
    with CortexFunctionCtrl.AnalyzerListFunctionExecutor {

  override def actions: Seq[ActionWrapper[_, _]] = Seq(list, listByType, getById)

  /**
   * Merges the workers by name and fills id, version, description and data types from the first
   * worker of each group. Client order is kept, so that first worker comes from the earliest
   * client that has it; another server's differing version is lost. Example: Cortex1 and Cortex2
   * both return "A", so there is one output whose server list is Seq("Cortex1", "Cortex2"). A
   * failing server yields Nil and adds nothing.
   */
  private def analyzers(query: CortexClient => Future[Seq[OutputWorker]]): Future[Seq[AnalyzerOutput]] =
    Future
      .traverse(cortexClientsSrv.get)(client => query(client).map(_.map(_ -> client.name)).recover { case _ => Nil })
      .map(_.flatten.groupBy(_._1.name).values.toSeq.map { workers =>
        val worker = workers.head._1
        AnalyzerOutput(worker.id, worker.name, worker.version, worker.description, worker.dataTypeList, workers.map(_._2).distinct)
      }.sortBy(_.name))

  def list: AuthCallableAction[Option[String], Seq[AnalyzerOutput]] =
    withEndpoint(AnalyzerEndpoints.list).asyncCallableAuth(30.seconds) { request =>
      // A missing dataType query lists every analyzer; a given one makes the same call as
      // listByType. The call is limited to 30 seconds.
      request.body.fold(analyzers(_.listAnalyzers()))(dataType => analyzers(_.getAnalyzersByType(dataType)))
    }

  val listByType: AuthAction[String, Seq[AnalyzerOutput]] =
    withEndpoint(AnalyzerEndpoints.listByType).asyncAuth(request => analyzers(_.getAnalyzersByType(request.body)))

  val getById: AuthAction[String, AnalyzerOutput] =
    withEndpoint(AnalyzerEndpoints.getById).asyncAuth { request =>
      // Each server answers with one analyzer or fails; a failing server is dropped by the recover
      // in analyzers. An empty merge therefore means no server answered with it, which becomes
      // NotFoundError.
      analyzers(client => client.getAnalyzer(request.body).map(Seq(_))).flatMap {
        _.headOption.fold[Future[AnalyzerOutput]](Future.failed(NotFoundError(s"Analyzer ${request.body} not found")))(Future.successful)
      }
    }
}
