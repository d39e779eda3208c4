/*
 * Serves the v1 API for task logs: create, update and delete of a log, adding and removing its
 * attachments, and the query operations that list and fetch logs and step from them to their
 * attachments. Each action finds its task or log through can(Permissions.manageTask), so for a
 * caller without that permission the lookup fails. Changes to an existing log are audited against
 * the case that holds it, found through logSrv.get(log).`case`.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.TapirUtils.PartOps
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputAddAttachments, InputCreateLog, InputUpdateLog, OutputLog}
import org.cyvetra.thehive.endpoints.v1.LogEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.Json

class LogCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    logSrv: LogSrv,
    taskSrv: TaskSrv,
    attachmentSrv: AttachmentSrv,
    auditSrv: AuditSrv,
    implicit val httpContextConfig: HttpContextConfig
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, update, delete, addAttachments, deleteAttachment)

  override val entityName: String                 = "log"
  override val publicProperties: PublicProperties = properties.log
  override val initialQuery: Query =
    // Only logs visible to the auth context are listed, and getQuery applies the same filter to a
    // single id or name.
    Query.init[Traversal.V[Log]]("listLog", (graph, authContext) => logSrv.startTraversal(graph).visible(authContext))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Log]](
      "getLog",
      (param, graph, authContext) => logSrv.get(param.idOrName)(graph).visible(authContext)
    )
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Log]] {
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal.richLog)
    }
  override val outputQuery: Query = Query.output[RichLog, Traversal.V[Log]](_.richLog)
  override def extraQueries: Seq[ParamQuery[_]] =
    // Lets a query step from a set of logs to their attachments.
    Seq(Query[Traversal.V[Log], Traversal.V[Attachment]]("attachments", (logs, _) => logs.attachments))

  val create: AuthCallableAction[(EntityIdOrName, InputCreateLog), OutputLog] =
    withEndpoint(LogEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val (taskId, input) = request.body
        for {
          task <- taskSrv.get(taskId).can(Permissions.manageTask).getOrFail("Task")
          // The input attachments are converted with toFFile and handed to logSrv.create together
          // with the log and its task.
          log  <- logSrv.create(input.toLog, task, input.attachments.map(_.toFFile))
        } yield log.toOutput
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateLog), Unit] =
    withEndpoint(LogEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (logId, patch) = request.body
        for {
          log                  <- logSrv.get(logId).can(Permissions.manageTask).getOrFail("Log")
          // The case is read before the update so the audit can name it; if no case is found here,
          // the update below does not run.
          caze                 <- logSrv.get(log).`case`.getOrFail("Case")
          (traversal, details) <- logSrv.update(logSrv.get(log), modelUpdater.fromPatch(patch))
          updated              <- traversal.getOrFail("Log")
          _                    <- auditSrv.log.update(updated, caze, details)
        } yield ()
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(LogEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        logSrv.get(request.body).can(Permissions.manageTask).getOrFail("Log").flatMap(logSrv.delete).map(_ => ())
      }

  val addAttachments: AuthCallableAction[(EntityIdOrName, InputAddAttachments), Unit] =
    withEndpoint(LogEndpoints.addAttachments)
      .authTransaction(db) { implicit request => implicit graph =>
        val (logId, input) = request.body
        for {
          log         <- logSrv.get(logId).can(Permissions.manageTask).getOrFail("Log")
          caze        <- logSrv.get(log).`case`.getOrFail("Case")
          // All attachments are created first, then each is linked to the log by a LogAttachment
          // edge, and the audit lists their names.
          attachments <- input.attachments.toTry(part => attachmentSrv.create(part.toFFile))
          _           <- attachments.toTry(logSrv.logAttachmentSrv.create(LogAttachment(), log, _))
          _           <- auditSrv.log.update(log, caze, Json.obj("attachments" -> attachments.map(_.name)))
        } yield ()
      }

  val deleteAttachment: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    withEndpoint(LogEndpoints.deleteAttachment)
      .authTransaction(db) { implicit request => implicit graph =>
        val (logId, attachmentId) = request.body
        for {
          log        <- logSrv.get(logId).can(Permissions.manageTask).getOrFail("Log")
          caze       <- logSrv.get(log).`case`.getOrFail("Case")
          // An id is looked up with getByIds and a name by the name property, both only among this
          // log's attachments, so an attachment of another log is not found.
          attachment <- attachmentId.fold(logSrv.get(log).attachments.getByIds(_), n => logSrv.get(log).attachments.has(_.name, n)).getOrFail("Attachment")
          _          <- attachmentSrv.delete(attachment)
          _          <- auditSrv.log.update(log, caze, Json.obj("attachment" -> attachment.name, "deleted" -> true))
        } yield ()
      }

  /**
   * Only message and includeInTimeline can be changed through a patch.
   */
  private val modelUpdater: ModelUpdater[Log, InputUpdateLog] =
    ModelUpdaterBuilder[Log, InputUpdateLog](Log.model)
      .withUpdateField(_.message.map(_.value), _.message)
      .withUpdateField(_.includeInTimeline, _.includeInTimeline)
      .build
}
