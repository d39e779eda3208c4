/*
 * Defines the graph models for tasks and their logs: a task vertex with its status enumeration, a
 * log vertex, and the property-less edge types that join logs to tasks and tasks to shares.
 * RichTask and RichLog wrap a stored entity, forwarding a chosen subset of its fields together
 * with the entity metadata such as _id and _createdAt. Each companion object that extends HasModel
 * carries the model built for its case class.
 */
package org.cyvetra.thehive.models

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models._
import org.cyvetra.thehive.services.{HasAccess, HasAccessWithAudit, HasAssignee}

import java.util.Date

sealed trait TaskStatus extends EnumEntry

/**
 * JSON reads the status names case-insensitively through PlayInsensitiveJsonEnum, and the implicit
 * mapping stores them as strings.
 */
object TaskStatus extends Enum[TaskStatus] with PlayInsensitiveJsonEnum[TaskStatus] {
  case object Waiting    extends TaskStatus
  case object InProgress extends TaskStatus
  case object Completed  extends TaskStatus
  case object Cancel     extends TaskStatus

  /**
   * findValues gathers the case objects in declaration order, so values is Waiting, InProgress,
   * Completed, Cancel.
   */
  val values: IndexedSeq[TaskStatus] = findValues

  implicit val mapping: SingleMapping[TaskStatus, String] = UMapping.enumeratum(TaskStatus, Waiting)
}

/**
 * A task built with only a title is Waiting, unflagged and not mandatory, in group "default" with
 * order 0, and has no dates, no assignee and an empty relatedId.
 */
case class Task(
    @FullTextIndex title: String,
    group: String = "default",
    @FullTextOnlyIndex description: Option[String] = None,
    status: TaskStatus = TaskStatus.Waiting,
    flag: Boolean = false,
    startDate: Option[Date] = None,
    endDate: Option[Date] = None,
    order: Int = 0,
    dueDate: Option[Date] = None,
    assignee: Option[String] = None,
    mandatory: Boolean = false,
    relatedId: EntityId = EntityId.empty,
    organisationIds: Set[EntityId] = Set.empty,
    slaStates: Set[SlaState] = Set.empty,
    timeToHandle: Option[Long] = None,
    access: Option[Access] = Some(HasAccess.defaultAccess),
    accessUsers: Set[String] = HasAccess.defaultAccessUsers
) extends HasAssignee
    with HasSla
    with HasAccessWithAudit

object Task extends HasModel {
  val model: Model.Vertex[Task] = Model.vertex[Task]
}

/**
 * RichTask forwards neither relatedId, organisationIds, timeToHandle nor the access fields; code
 * that needs them must read task directly.
 */
case class RichTask(task: Task with Entity) {
  def _id: EntityId              = task._id
  def _createdBy: String         = task._createdBy
  def _updatedBy: Option[String] = task._updatedBy
  def _createdAt: Date           = task._createdAt
  def _updatedAt: Option[Date]   = task._updatedAt
  def title: String              = task.title
  def group: String              = task.group
  def description: Option[String] = task.description
  def status: TaskStatus         = task.status
  def flag: Boolean              = task.flag
  def startDate: Option[Date]    = task.startDate
  def endDate: Option[Date]      = task.endDate
  def order: Int                 = task.order
  def dueDate: Option[Date]      = task.dueDate
  def assignee: Option[String]   = task.assignee
  def mandatory: Boolean         = task.mandatory
  def slaStates: Set[SlaState]   = task.slaStates
}

case class Log(
    @FullTextOnlyIndex message: String,
    date: Date,
    includeInTimeline: Option[Date],
    taskId: EntityId = EntityId.empty,
    organisationIds: Set[EntityId] = Set.empty
) extends HasOrganisationIds

object Log extends HasModel {
  val model: Model.Vertex[Log] = Model.vertex[Log]
}

/**
 * The attachments stay a plain field; only the log's message, dates and metadata are forwarded,
 * not taskId or organisationIds.
 */
case class RichLog(log: Log with Entity, attachments: Seq[Attachment with Entity]) {
  def _id: EntityId                    = log._id
  def _createdBy: String               = log._createdBy
  def _updatedBy: Option[String]       = log._updatedBy
  def _createdAt: Date                 = log._createdAt
  def _updatedAt: Option[Date]         = log._updatedAt
  def message: String                  = log.message
  def date: Date                       = log.date
  def includeInTimeline: Option[Date]  = log.includeInTimeline
}

/**
 * TaskLog and ShareTask carry no properties; only the edge models on their companions matter.
 */
case class TaskLog()
object TaskLog extends HasModel { val model: Model.Edge[TaskLog] = Model.edge[TaskLog] }


case class ShareTask()
object ShareTask extends HasModel { val model: Model.Edge[ShareTask] = Model.edge[ShareTask] }
