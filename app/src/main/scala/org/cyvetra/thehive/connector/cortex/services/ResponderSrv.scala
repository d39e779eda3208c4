package org.cyvetra.thehive.connector.cortex.services

import org.cyvetra.cortex.dto.v0.OutputWorker
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.{EntityIdOrName, NotFoundError}
import org.cyvetra.thehive.utils.EntityHelper

import scala.concurrent.{ExecutionContext, Future}

/**
 * The responders of the Cortex servers for an entity type (`case`, `case_task`, `case_task_log`,
 * `case_artifact`, `alert`: data type `thehive:<entityType>`), each with the servers that have it.
 * A server that doesn't answer is left out.
 */
class ResponderSrv(cortexClientsSrv: CortexClientsSrv, entityHelper: EntityHelper, db: Database, implicit val ec: ExecutionContext) {

  def getRespondersByType(entityType: String): Future[Map[OutputWorker, Seq[String]]] =
    Future
      .traverse(cortexClientsSrv.get) { client =>
        client.getRespondersByType(s"thehive:$entityType").map(_.map(_ -> client.name)).recover { case _ => Nil }
      }
      .map(_.flatten.groupBy(_._1.name).values.map(workers => workers.head._1 -> workers.map(_._2).distinct).toMap)

  /** The responders for that entity, which the user must see */
  def getRespondersByType(entityType: String, entityId: EntityIdOrName)(implicit authContext: AuthContext): Future[Map[OutputWorker, Seq[String]]] =
    if (db.roTransaction(implicit graph => entityHelper.getVisible(ResponderSrv.entityLabel(entityType), entityId).exists()))
      getRespondersByType(entityType)
    else Future.failed(NotFoundError(s"$entityType $entityId not found"))
}

object ResponderSrv {

  /** The model of an entity type of the responders */
  def entityLabel(entityType: String): String =
    entityType match {
      case "case_task"     => "Task"
      case "case_task_log" => "Log"
      case "case_artifact" => "Observable"
      case other           => other.capitalize
    }
}
