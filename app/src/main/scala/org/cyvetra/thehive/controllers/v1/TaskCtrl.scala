/*
 * Serves tasks through the query language and REST actions. Reads go through visible, and creation
 * and deletion also require the manageTask permission on the case or the task. Single and bulk
 * updates both pass through updateTask and modelUpdater, where status and assignee use custom
 * handlers that also adjust dates, duration and the assignee login. Per-organisation
 * action-required flags are stored on the share records linking tasks to organisations, and are
 * read and set by the isActionRequired and setActionRequired actions.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity, UpdateOrDelete}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam, RichOptionTry, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputCreateTask, InputUpdateTask, OutputTask}
import org.cyvetra.thehive.endpoints.v1.{TaskEndpoints, WithIds}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import play.api.libs.json.{JsObject, Json}

import java.util.Date
import scala.util.{Failure, Success, Try}

class TaskCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    taskSrv: TaskSrv,
    caseSrv: CaseSrv,
    userSrv: UserSrv,
    organisationSrv: OrganisationSrv,
    shareSrv: ShareSrv,
    caseRenderer: CaseRenderer
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * Lazy because the listed actions are vals declared further down.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] =
    Seq(createInCase, get, bulkUpdate, update, isActionRequired, setActionRequired, setActionDone, delete)

  override val entityName: String                 = "task"
  override val publicProperties: PublicProperties = properties.task
  override val initialQuery: Query =
    // Starts from every task the current user may see, including tasks of case templates;
    // listCaseTask keeps case tasks only.
    Query.init[Traversal.V[Task]]("listTask", (graph, authContext) => taskSrv.startTraversal(graph).visible(authContext))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Task]](
      "getTask",
      (param, graph, authContext) => taskSrv.get(param.idOrName)(graph).visible(authContext)
    )
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Task]] {
      case OutputParam(from, to, extraData) =>
        // Task statistics are rendered for the requested extra data with total removed, since
        // total only controls counting here. Each task is then wrapped as a RichTask paired with
        // its stats.
        RangeQuery(from, to, extraData.contains("total")) { (traversal, authContext) =>
          traversal
            .project(_.by.by(caseRenderer.taskStatsRenderer(extraData - "total")(authContext)))
            .domainMap { case (task, stats) => RichTask(task) -> stats }
        }
    }
  override val outputQuery: Query = Query.outputWithContext[RichTask, Traversal.V[Task]]((traversal, authContext) => traversal.richTask(authContext))

  /** The tasks of the cases (those of the case templates are left out) */
  private def inCase(tasks: Traversal.V[Task]): Traversal.V[Task] = tasks.filter(_.in[ShareTask])

  override def extraQueries: Seq[ParamQuery[_]] =
    // myTasks compares the assignee with the caller's user id. assignableUsers walks to every
    // organisation the tasks are shared with and dedups, since a user of several of them would
    // otherwise appear more than once.
    Seq(
      Query.init[Traversal.V[Task]]("listCaseTask", (graph, authContext) => inCase(taskSrv.startTraversal(graph).visible(authContext))),
      Query.init[Traversal.V[Task]](
        "waitingTasks",
        (graph, authContext) => inCase(taskSrv.startTraversal(graph).visible(authContext)).has(_.status, TaskStatus.Waiting)
      ),
      Query.init[Traversal.V[Task]](
        "waitingTask",
        (graph, authContext) => inCase(taskSrv.startTraversal(graph).visible(authContext)).has(_.status, TaskStatus.Waiting)
      ),
      Query.init[Traversal.V[Task]](
        "myTasks",
        (graph, authContext) => inCase(taskSrv.startTraversal(graph).visible(authContext)).hasEq(_.assignee, authContext.userId)
      ),
      Query[Traversal.V[Task], Traversal.V[Task]]("inCase", (tasks, _) => inCase(tasks)),
      Query[Traversal.V[Task], Traversal.V[Case]]("case", (tasks, authContext) => tasks.`case`.visible(authContext)),
      Query[Traversal.V[Task], Traversal.V[CaseTemplate]]("caseTemplate", (tasks, authContext) => tasks.caseTemplate.visible(authContext)),
      Query[Traversal.V[Task], Traversal.V[Log]]("logs", (tasks, _) => tasks.logs),
      Query[Traversal.V[Task], Traversal.V[Share]]("shares", (tasks, _) => tasks.shares),
      Query[Traversal.V[Task], Traversal.V[Organisation]]("organisations", (tasks, _) => tasks.organisations),
      Query[Traversal.V[Task], Traversal.V[User]]("assignableUsers", (tasks, _) => tasks.organisations.users.isNotLocked.dedup)
    )

  val createInCase: AuthCallableAction[(EntityIdOrName, InputCreateTask), OutputTask] =
    withEndpoint(TaskEndpoints.createInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, input) = request.body
        for {
          // The case must grant manageTask. A given assignee must name an existing user and is
          // checked before the task is created; flip turns the optional check into a Try, so a
          // missing assignee passes.
          caze <- caseSrv.get(caseId).can(Permissions.manageTask).getOrFail("Case")
          _    <- input.assignee.map(a => userSrv.getByName(a.value).getOrFail("User")).flip
          task <- taskSrv.createInCase(input.toTask, caze)
        } yield RichTask(task).toOutput
      }

  val get: AuthCallableAction[EntityIdOrName, OutputTask] =
    withEndpoint(TaskEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // Visibility is applied before richTask, so a hidden task fails as not found.
        taskSrv.get(request.body).visible.richTask.getOrFail("Task").map(_.toOutput)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateTask), Unit] =
    withEndpoint(TaskEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (taskId, patch) = request.body
        updateTask(taskId, patch)
      }

  val bulkUpdate: AuthCallableAction[WithIds[InputUpdateTask], Unit] =
    withEndpoint(TaskEndpoints.bulkUpdate)
      .authTransaction(db) { implicit request => implicit graph =>
        // The same patch is applied to each id through updateTask, with the same visibility rule
        // as a single update.
        request.body.ids.toTry(updateTask(_, request.body.value)).map(_ => ())
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(TaskEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // Deletion requires manageTask on the task, whereas update only requires visibility.
        taskSrv.get(request.body).can(Permissions.manageTask).getOrFail("Task").flatMap(taskSrv.delete).map(_ => ())
      }

  /** For each organisation that the task is shared with (all of them for the owner of the case), whether it must act on it */
  val isActionRequired: AuthCallableAction[EntityIdOrName, Map[String, Boolean]] =
    withEndpoint(TaskEndpoints.isActionRequired)
      .authRoTransaction(db) { implicit request => implicit graph =>
        taskSrv.get(request.body).visible.getOrFail("Task").map { task =>
          val shares  = taskSrv.get(task).shares
          // The caller counts as owner when its organisation holds the share flagged owner; the
          // owner sees every share, others only their own. Example: owner A shares with B, flag
          // set for B: A receives A false and B true, while B receives only B true.
          val isOwner = taskSrv.get(task).shares.has(_.owner, true).organisation.current.exists()
          (if (isOwner) shares else shares.filter(_.organisation.current))
            .project(_.by(_.organisation.value(_.name)).byValue(_.actionRequired))
            .toSeq
            .toMap
        }
      }

  val setActionRequired: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    withEndpoint(TaskEndpoints.setActionRequired)
      .authTransaction(db) { implicit request => implicit graph =>
        val (taskId, organisation) = request.body
        setActionRequired(taskId, organisation, required = true)
      }

  val setActionDone: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    withEndpoint(TaskEndpoints.setActionDone)
      .authTransaction(db) { implicit request => implicit graph =>
        val (taskId, organisation) = request.body
        setActionRequired(taskId, organisation, required = false)
      }

  private def setActionRequired(taskId: EntityIdOrName, organisation: EntityIdOrName, required: Boolean)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] =
    for {
      // The organisation is looked up by id or name without a visibility filter, then the task's
      // share with it is updated in place. Any failure of that step, including a missing share, is
      // replaced by a bad request naming the organisation.
      task         <- taskSrv.get(taskId).visible.getOrFail("Task")
      organisation <- organisationSrv.get(organisation).getOrFail("Organisation")
      _ <-
        taskSrv
          .get(task)
          .shares
          .filter(_.organisation.getByIds(organisation._id))
          .update(_.actionRequired, required)
          .getOrFail("Share")
          .recoverWith { case _ => Failure(BadRequestError(s"The task is not shared with organisation ${organisation.name}")) }
    } yield ()

  private def updateTask(taskId: EntityIdOrName, patch: InputUpdateTask)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    for {
      // Only visibility is checked here; modelUpdater splits the patch into plain fields and the
      // status and assignee handlers.
      task <- taskSrv.get(taskId).visible.getOrFail("Task")
      _    <- taskSrv.update(task, modelUpdater.fromPatch(patch))
    } yield ()

  private def mapUpdate[A, B](value: Option[UpdateOrDelete[A]])(f: A => B): Option[UpdateOrDelete[B]] =
    // None stays None and Delete stays Delete; only an Update value is converted, for example by
    // unwrapping the description.
    value.map {
      case UpdateOrDelete.Update(v) => UpdateOrDelete.Update(f(v))
      case UpdateOrDelete.Delete    => UpdateOrDelete.Delete
    }

  /** Starting the task sets its start date, completing (or cancelling) it its end date and the duration of its handling */
  private def setStatus(value: String, task: Task with Entity, graph: Graph, authContext: AuthContext): Try[JsObject] = {
    implicit val g: Graph = graph
    // The status name is matched case-insensitively; an unknown name gives a bad request and
    // nothing is written.
    TaskStatus.withNameInsensitiveOption(value).fold[Try[JsObject]](Failure(BadRequestError(s"Invalid task status $value"))) { status =>
      val now = new Date
      // Starting or completing keeps an existing start date, else uses now. Completing or
      // cancelling keeps an existing end date, else uses now, and any other status clears the end
      // date.
      val startDate = if (status == TaskStatus.InProgress || status == TaskStatus.Completed) task.startDate.orElse(Some(now)) else task.startDate
      val endDate   = if (status == TaskStatus.Completed || status == TaskStatus.Cancel) task.endDate.orElse(Some(now)) else None
      // timeToHandle is end minus start in milliseconds and is cleared unless both dates exist.
      // Example: a task started at 1000 and completed at 61000 gets 60000, and completing a
      // never-started task sets both dates to now and gets 0.
      taskSrv
        .get(task)
        .update(_.status, status)
        .update(_.startDate, startDate)
        .update(_.endDate, endDate)
        .update(_.timeToHandle, for (start <- startDate; end <- endDate) yield end.getTime - start.getTime)
        .getOrFail("Task")
        .map(_ => Json.obj("status" -> status.entryName))
    }
  }

  private def setAssignee(login: Option[String], task: Task with Entity, graph: Graph, authContext: AuthContext): Try[JsObject] = {
    implicit val g: Graph = graph
    // No login clears the assignee. A login must name an existing user, whose stored login is
    // written, while the response echoes the login as given.
    login
      .map(l => userSrv.getByName(l).getOrFail("User"))
      .flip
      .flatMap(user => taskSrv.get(task).update(_.assignee, user.map(_.login)).getOrFail("Task"))
      .map(_ => Json.obj("assignee" -> login))
  }

  private val modelUpdater: ModelUpdater[Task, InputUpdateTask] =
    // Plain fields copy the patch value. Status comes from an optional string handled by
    // setStatus, and assignee from an update-or-delete handled by setAssignee.
    ModelUpdaterBuilder[Task, InputUpdateTask](Task.model)
      .withUpdateField(_.title.map(_.value), _.title)
      .withUpdateField(_.group.map(_.value), _.group)
      .withUpdateField(p => mapUpdate(p.description)(_.value), _.description)
      .withUpdateField(_.flag, _.flag)
      .withUpdateField(_.startDate, _.startDate)
      .withUpdateField(_.endDate, _.endDate)
      .withUpdateField(_.order, _.order)
      .withUpdateField(_.dueDate, _.dueDate)
      .withUpdateField(_.mandatory, _.mandatory)
      .withUpdateCustomFromOption[String](_.status, "status", setStatus)
      .withUpdateCustomFromUpdateOrDelete[String](p => mapUpdate(p.assignee)(_.value), "assignee", setAssignee)
      .build
}
