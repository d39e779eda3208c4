/*
 * Runs Cortex responders on cases, alerts, tasks, logs or observables and records each run as an
 * Action vertex. execute picks a Cortex client, sends the entity JSON as an artifact, then creates
 * the action and its ActionContext edge in one transaction. A commit listener then waits for the
 * Cortex report in the background and calls finish in a fresh, retried transaction under the
 * system auth context. finish stores the status, end date and report, and passes each operation of
 * a successful report to applyOperation, which writes the outcome back into that operation.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.apache.tinkerpop.gremlin.structure.Transaction
import org.cyvetra.cortex.client.CortexClient
import org.cyvetra.cortex.dto.v0.{InputArtifact, OutputJob => CortexJob}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.ConfigItem
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{BadRequestError, EntityId, NotFoundError}
import org.cyvetra.thehive.connector.cortex.models.{Action, ActionContext, JobStatus, RichAction}
import org.cyvetra.thehive.dto.{Pap, Tlp2}
import org.cyvetra.thehive.models.{Alert, Case, HasOrganisationIds, Observable}
import org.cyvetra.thehive.services.LocalUserSrv
import org.cyvetra.thehive.utils.EntityHelper
import play.api.libs.json.{JsObject, Json}

import java.util.Date
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The actions of the responders: `execute` runs the responder on the entity (given as its JSON) on the
 * Cortex server `cortexId`, or on the first server that has the responder, and records the action on
 * the entity; once the job has ended (at most `cortex.jobTimeout`), its status, report and the
 * operations the responder asks for are stored in the action.
 */
class ActionSrv(
    cortexClientsSrv: CortexClientsSrv,
    responderSrv: ResponderSrv,
    entityHelper: EntityHelper,
    jobTimeout: ConfigItem[FiniteDuration, FiniteDuration],
    db: Database,
    implicit val ec: ExecutionContext
) extends VertexSrv[Action]
    with CortexOpsNoDeps {
  private val actionContextSrv = new EdgeSrv[ActionContext, Action, Product]

  /** The entity types of the responders, by model */
  private def entityType(label: String): String =
    // Turns a model label into the type name Cortex expects: Task gives case_task, while Case and
    // Alert are just lower-cased to case and alert.
    label match {
      case "Task"       => "case_task"
      case "Log"        => "case_task_log"
      case "Observable" => "case_artifact"
      case other        => other.toLowerCase
    }

  private def client(cortexId: Option[String], responderId: String, objectType: String): Future[CortexClient] =
    // With an explicit id, the server is looked up by name. Otherwise the responders for the
    // object type are fetched, and the first server listed for the worker with this id is used.
    // Both paths fail with NotFoundError when nothing matches.
    cortexId match {
      case Some(id) => cortexClientsSrv.get.find(_.name == id).fold[Future[CortexClient]](Future.failed(NotFoundError(s"Cortex server $id not found")))(Future.successful)
      case None =>
        responderSrv
          .getRespondersByType(objectType)
          .map(_.collectFirst { case (worker, ids) if worker.id == responderId => ids }.flatMap(_.headOption).flatMap(id => cortexClientsSrv.get.find(_.name == id)))
          .flatMap(_.fold[Future[CortexClient]](Future.failed(NotFoundError(s"Responder $responderId not found")))(Future.successful))
    }

  /** The case or the alert of the entity */
  private def related(entity: Product with Entity)(implicit graph: Graph): EntityId =
    // A case or alert is its own related entity, and an observable carries relatedId. Any other
    // entity resolves its parent case, or gets EntityId.empty when it has none.
    entity match {
      case _ if entity._label == "Case" || entity._label == "Alert" => entity._id
      case o: Observable                                            => o.relatedId
      case _                                                        => entityHelper.parentCase(entity).fold(EntityId.empty)(_._id)
    }

  def execute(entity: Product with Entity, entityJson: JsObject, cortexId: Option[String], responderId: String, parameters: JsObject)(implicit
      authContext: AuthContext
  ): Future[RichAction] = {
    val objectType = entityType(entity._label)
    for {
      cortex <- client(cortexId, responderId, objectType)
      // TLP and PAP are taken from integer tlp and pap fields of the entity JSON, falling back to
      // the Amber value. The data type is thehive:<objectType>, for example thehive:case_task for
      // a task.
      artifact = InputArtifact(
        s"thehive:$objectType",
        entityJson,
        (entityJson \ "tlp").asOpt[Int].getOrElse(Tlp2.Amber.value),
        (entityJson \ "pap").asOpt[Int].getOrElse(Pap.Amber.value),
        s"$objectType ${entity._id}",
        parameters
      )
      // The responder is started on Cortex before any graph write, so the Cortex job id and worker
      // names are known when the action is built.
      cortexJob <- cortex.runResponder(responderId, artifact)
      action <- Future.fromTry(db.tryTransaction { implicit graph =>
        for {
          // JobStatus.withName throws when a Cortex status has no local entry of the same name,
          // which fails the transaction. Organisation ids are copied only from entities that have
          // them.
          action <- createEntity(
            Action(
              responderId = responderId,
              responderName = Some(cortexJob.workerName),
              responderDefinition = Some(cortexJob.workerDefinitionId),
              status = JobStatus.withName(cortexJob.status.entryName),
              parameters = parameters,
              startDate = new Date,
              cortexId = Some(cortex.name),
              cortexJobId = Some(cortexJob.id),
              objectType = entity._label,
              objectId = entity._id.toString,
              relatedId = related(entity),
              organisationIds = entity match {
                case e: HasOrganisationIds => e.organisationIds
                case _                     => Set.empty
              }
            )
          )
          _ <- actionContextSrv.create(ActionContext(), action, entity)
        } yield {
          // The report is fetched only after commit, because finish runs in another transaction
          // and looks the action up by id. On rollback nothing is scheduled.
          graph.addTransactionListener {
            case Transaction.Status.COMMIT =>
              // The wait is bounded by cortex.jobTimeout, and finish is tried up to five times. A
              // timeout or a final failure is only logged, so the action keeps the status it had
              // at submission.
              cortex
                .waitReport(cortexJob.id, jobTimeout.get)
                .map(job => JobSrv.retried(db.tryTransaction(implicit graph => LocalUserSrv.systemAuthContext(implicit authContext => finish(action._id, job)))).get)
                .failed
                .foreach(error => logger.warn(s"The report of action ${action._id} can't be imported", error))
            case _ => ()
          }
          RichAction(action, entity)
        }
      })
    } yield action
  }

  /**
   * Stores the state of the Cortex job in the action and applies the operations the responder asks for
   * to the entity it ran on; each stored operation gets its `status` (Success or Failure) and `message`.
   */
  def finish(actionId: EntityId, cortexJob: CortexJob)(implicit graph: Graph, authContext: AuthContext): Try[Action with Entity] =
    getOrFail(actionId).flatMap { action =>
      val entity     = get(action).context.headOption
      // Operations are applied only for a successful report, so a failed or missing report stores
      // an empty list.
      val operations = cortexJob.report.filter(_.success).toSeq.flatMap(_.operations).map(applyOperation(entity, _))
      // The end date is the one Cortex gives, or now when Cortex gave none but a report exists.
      // The action is then read again, so the result holds the updated values.
      get(action)
        .update(_.status, JobStatus.withName(cortexJob.status.entryName))
        .update(_.endDate, cortexJob.endDate.orElse(Some(new Date).filter(_ => cortexJob.report.isDefined)))
        .update(_.report, cortexJob.report.map(r => Json.obj("success" -> r.success, "full" -> r.full, "errorMessage" -> r.errorMessage)))
        .update(_.operations, operations)
        .iterate()
      getOrFail(actionId)
    }

  /** The tag operations: AddTagToCase (the case of the entity), AddTagToAlert and AddTagToArtifact (the entity itself) */
  private def applyOperation(entity: Option[Product with Entity], operation: JsObject)(implicit graph: Graph): JsObject = {
    // Appends the tag and drops duplicates: tags a, b plus a stay a, b, and plus c give a, b, c.
    def withTag(tags: Seq[String], tag: String): Seq[String] = (tags :+ tag).distinct
    // Cases are tried in order, so a missing tag fails before the type is even read. An alert or
    // artifact operation on an entity of another model falls to the last case.
    val result: Try[Unit] = ((operation \ "type").asOpt[String], entity, (operation \ "tag").asOpt[String]) match {
      case (_, _, None) => Failure(BadRequestError("The operation has no tag"))
      case (Some("AddTagToCase"), Some(e), Some(tag)) =>
        entityHelper.parentCase(e).fold[Try[Unit]](Failure(NotFoundError("The case of the action is not found")))(c =>
          Try(graph.V[Case](c._id).update(_.tags, withTag(c.tags, tag)).iterate())
        )
      case (Some("AddTagToAlert"), Some(a: Alert with Entity @unchecked), Some(tag)) => Try(graph.V[Alert](a._id).update(_.tags, withTag(a.tags, tag)).iterate())
      case (Some("AddTagToArtifact"), Some(o: Observable with Entity @unchecked), Some(tag)) =>
        Try(graph.V[Observable](o._id).update(_.tags, withTag(o.tags, tag)).iterate())
      case (other, _, _) => Failure(BadRequestError(s"The operation ${other.getOrElse("")} is not supported on the ${entity.fold("missing entity")(_._label)}"))
    }
    // The outcome is merged into the operation and replaces any status or message it had. For
    // example, {type: AddTagToAlert, tag: x} on an alert gains status Success and message Success.
    operation ++ result.fold(
      error => Json.obj("status" -> "Failure", "message" -> error.getMessage),
      _ => Json.obj("status" -> "Success", "message" -> "Success")
    )
  }
}
