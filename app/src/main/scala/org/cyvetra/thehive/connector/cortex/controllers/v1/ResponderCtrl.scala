/*
 * Serves responder listings for an entity type by asking ResponderSrv for workers and turning them
 * into v1 output sorted by name. getAllRespondersForEntityType returns only id, name and
 * description. list also takes an entity id, runs as a callable action with a 30-second limit, and
 * keeps version, data types and the Cortex ids of each responder.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v1
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

import org.cyvetra.cortex.dto.v0.{OutputWorker => OutputCortexWorker}
import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthAction, AuthCallableAction, BaseCtrl}
import org.cyvetra.thehive.connector.cortex.dto.v1.{ListRespondersOutput, OutputWorker}
import org.cyvetra.thehive.connector.cortex.endpoints.v1.ResponderEndpoints
import org.cyvetra.thehive.connector.cortex.services.ResponderSrv
import org.cyvetra.thehive.controllers.v1.CortexFunctionCtrl
import org.cyvetra.thehive.CapabilityEndpoint

class ResponderCtrl(
    withEndpoint: CapabilityEndpoint,
    responderSrv: ResponderSrv,
    implicit val ex: ExecutionContext
) extends BaseCtrl
    with CortexFunctionCtrl.ResponderListFunctionExecutor {

  /**
   * Only getAllRespondersForEntityType is in this sequence.
   */
  override def actions: Seq[ActionWrapper[_, _]] = Seq(getAllRespondersForEntityType)

  private def convert(worker: OutputCortexWorker): OutputWorker = OutputWorker(worker.id, worker.name, worker.description)

  protected[v1] val getAllRespondersForEntityType: AuthAction[String, List[OutputWorker]] =
    withEndpoint(ResponderEndpoints.getAllRespondersForEntityType).asyncAuth { implicit request =>
      val entityType = request.body
      responderSrv
        .getRespondersByType(entityType)
        .map(_.map { case (worker, _) => convert(worker) }.toList.sortBy(_.name))
    }

  def list: AuthCallableAction[(String, EntityIdOrName), Seq[ListRespondersOutput]] =
    // The body is a pair of entity type and entity id, unpacked on the next line.
    withEndpoint(ResponderEndpoints.getResponders).asyncCallableAuth(30.seconds) { implicit request =>
      val (entityType, entityId) = request.body
      responderSrv.getRespondersByType(entityType, entityId).map { workers =>
        workers.map { case (worker, cortexIds) => ListRespondersOutput(worker.id, worker.name, worker.version, worker.description, worker.dataTypeList, cortexIds) }.toSeq.sortBy(_.name)
      }
    }
}
