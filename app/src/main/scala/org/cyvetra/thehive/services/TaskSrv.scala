/*
 * Creates, updates and deletes tasks and their logs inside the caller's graph transaction, and
 * records an audit for each change against the task's case. TaskSrv shares a new task with the
 * organisations that shareSrv.autoShares picks for the case. It starts an SLA evaluation after a
 * create or an update has fully succeeded. LogSrv links each log and its uploaded files to a task,
 * and the log takes the task's organisation ids. Update and delete first look up the case through
 * the task's shares, so a task reachable from no share fails with a "Case" error before anything
 * changes.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{AuthorizationError, RichSeq}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.{AuditSrv, AuditVisibility}
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import play.api.libs.json.Json

import scala.util.{Failure, Try}

/** The tasks of the cases, shared with the organisations of the case as their rules say */
class TaskSrv(
    override protected val auditSrv: AuditSrv,
    shareSrv: ShareSrv,
    slaEvaluation: => SlaEvaluationSrv,
    override protected val slaRuleSrv: SlaRuleSrv,
    override protected val capabilitySrv: CapabilitySrv,
    backgroundEc: BackgroundExecutionContext,
    override val db: Database
) extends VertexSrv[Task]
    with TheHiveOpsNoDeps
    with HasAssigneeSrv[Task]
    with HasSlaSrv[Task] {
  /**
   * slaEvaluation is a by-name parameter, so the SLA evaluation service is evaluated each time
   * this method is called, not once when TaskSrv is built.
   */
  override protected def slaEvaluationSrv: SlaEvaluationSrv                               = slaEvaluation
  override protected def ec: BackgroundExecutionContext                                   = backgroundEc
  override protected def slaEntityType: SlaEntityType                                     = SlaEntityType.Task
  /**
   * SLA audits of a task are visible to the same organisations as the task itself.
   */
  override protected def slaAuditVisibility(entity: Task with Entity): AuditVisibility = AuditVisibility(entity.organisationIds)

  def createInCase(task: Task, caze: Case with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Task with Entity] = {
    // forTasks = true makes autoShares return only the case shares that should receive tasks. The
    // task's organisationIds are then derived from the organisations of those shares, so they
    // match the organisations that reach the task through ShareTask.
    val shares = shareSrv.autoShares(caze, forTasks = true)
    for {
      created <- createEntity(task.copy(relatedId = caze._id, organisationIds = shares.flatMap(s => shareSrv.get(s).organisation._id.toSeq).toSet))
      // The share edges can only be added once the vertex exists, which is why this step comes
      // after createEntity.
      _       <- shareSrv.addTaskShares(created, shares)
      _       <- auditSrv.task.create(created, caze, Json.obj("title" -> created.title, "group" -> created.group, "mandatory" -> created.mandatory))
    } yield {
      // Inside yield, so the SLA evaluation starts only when creation, sharing and the audit all
      // succeeded.
      triggerSlaEvaluationAsync(created)
      created
    }
  }

  def update(task: Task with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit graph: Graph, authContext: AuthContext): Try[Task with Entity] =
    for {
      caze                 <- get(task).`case`.getOrFail("Case")
      // TaskOpsDefs.can passes only when the user holds manageTask and some share of the current
      // organisation on this task has a profile granting it. Otherwise the for-comprehension stops
      // here and nothing is written.
      _                    <- if (get(task).can(Permissions.manageTask).exists()) Try(()) else Failure(AuthorizationError("You are not allowed to update this task"))
      (traversal, details) <- update(get(task), propertyUpdaters)
      updated              <- traversal.getOrFail("Task")
      _                    <- auditSrv.task.update(updated, caze, details)
    } yield {
      triggerSlaEvaluationAsync(updated)
      updated
    }

  /** Deletes the task with its logs */
  override def delete(task: Task with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      caze <- get(task).`case`.getOrFail("Case")
      _    <- auditSrv.task.delete(task, caze)
    } yield {
      // The logs are removed first because, once the task vertex is gone, its TaskLog edges go
      // with it and get(task).logs could no longer reach them.
      get(task).logs.remove()
      // True when at least one vertex was removed.
      get(task).remove() > 0
    }
}

/** The logs of the tasks, with their attachments */
class LogSrv(auditSrv: AuditSrv, attachmentSrv: AttachmentSrv, taskSrv: TaskSrv) extends VertexSrv[Log] with TheHiveOpsNoDeps {
  val taskLogSrv       = new EdgeSrv[TaskLog, Task, Log]
  val logAttachmentSrv = new EdgeSrv[LogAttachment, Log, Attachment]

  def create(log: Log, task: Task with Entity, files: Seq[FFile])(implicit graph: Graph, authContext: AuthContext): Try[RichLog] =
    for {
      caze        <- taskSrv.get(task).`case`.getOrFail("Case")
      // The log carries the task's id and organisation ids, so it is scoped to the same
      // organisations as its task.
      created     <- createEntity(log.copy(taskId = task._id, organisationIds = task.organisationIds))
      _           <- taskLogSrv.create(TaskLog(), task, created)
      // Each file is stored as an attachment and then linked to the new log with a LogAttachment
      // edge. The attachment names are then written into the audit.
      attachments <- files.toTry(file => attachmentSrv.create(file).flatMap(a => logAttachmentSrv.create(LogAttachment(), created, a).map(_ => a)))
      _           <- auditSrv.log.create(created, caze, Json.obj("message" -> created.message, "attachments" -> attachments.map(_.name)))
    } yield RichLog(created, attachments)

  override def delete(log: Log with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      caze <- get(log).`case`.getOrFail("Case")
      // The attachments are deleted before the audit and before the log vertex is removed, while
      // get(log).attachments can still reach them through LogAttachment.
      _    <- get(log).attachments.toSeq.toTry(attachmentSrv.delete(_))
      _    <- auditSrv.log.delete(log, caze)
    } yield get(log).remove() > 0
}
