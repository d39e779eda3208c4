package org.cyvetra.thehive.services.notification.triggers

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models.{Audit, Organisation, User}
import play.api.Configuration
import play.api.libs.json.{JsObject, Json}

import scala.util.{Success, Try}

/** What makes a notification fire: a kind of audit, seen from an organisation or by a user */
trait Trigger {
  val name: String

  def filterForOrg(audit: Audit, contextId: EntityId, contextType: String, organisation: Organisation with Entity, createdBy: Option[User with Entity])(
      implicit graph: Graph
  ): Boolean

  /** By default, what fires for the organisation fires for its users, except for the author of the change */
  def filterForUser(
      audit: Audit,
      contextId: EntityId,
      contextType: String,
      organisation: Organisation with Entity,
      createdBy: Option[User with Entity],
      forUser: User with Entity
  )(implicit graph: Graph): Boolean =
    checkForUser(forUser) && !createdBy.exists(_.login == forUser.login) && filterForOrg(audit, contextId, contextType, organisation, createdBy)

  protected def checkForUser(user: User with Entity): Boolean = !user.locked

  /** The details of the audit, as JSON */
  def details(audit: Audit): Option[JsObject] = audit.details.flatMap(d => Try(Json.parse(d).as[JsObject]).toOption)
}

/** A trigger on an action on a type of entity */
trait GlobalTrigger extends Trigger {
  val entityName: String
  val auditAction: String

  override def filterForOrg(audit: Audit, contextId: EntityId, contextType: String, organisation: Organisation with Entity, createdBy: Option[User with Entity])(
      implicit graph: Graph
  ): Boolean = audit.action == auditAction && audit.objectType.contains(entityName)
}

/** Builds a trigger from its configuration */
trait TriggerProvider {
  val name: String
  def apply(config: Configuration): Try[Trigger]
}

/** An observable created in an alert */
object AlertObservableCreated extends GlobalTrigger {
  override val name: String        = "AlertObservableCreated"
  override val entityName: String  = "Observable"
  override val auditAction: String = Audit.create
  override def filterForOrg(audit: Audit, contextId: EntityId, contextType: String, organisation: Organisation with Entity, createdBy: Option[User with Entity])(
      implicit graph: Graph
  ): Boolean = super.filterForOrg(audit, contextId, contextType, organisation, createdBy) && contextType == "Alert"
}

/** An observable created in a case */
object CaseObservableCreated extends GlobalTrigger {
  override val name: String        = "CaseObservableCreated"
  override val entityName: String  = "Observable"
  override val auditAction: String = Audit.create
  override def filterForOrg(audit: Audit, contextId: EntityId, contextType: String, organisation: Organisation with Entity, createdBy: Option[User with Entity])(
      implicit graph: Graph
  ): Boolean = super.filterForOrg(audit, contextId, contextType, organisation, createdBy) && contextType == "Case"
}

/** An observable created anywhere */
object ObservableCreated extends GlobalTrigger {
  override val name: String        = "ObservableCreated"
  override val entityName: String  = "Observable"
  override val auditAction: String = Audit.create
}

/** An alert whose SLA is at risk */
object AlertSlaAtRisk extends GlobalTrigger {
  override val name: String        = "AlertSlaAtRisk"
  override val entityName: String  = "Alert"
  override val auditAction: String = "slaAtRisk"
}

/** An alert whose SLA is overdue */
object AlertSlaOverdue extends GlobalTrigger {
  override val name: String        = "AlertSlaOverdue"
  override val entityName: String  = "Alert"
  override val auditAction: String = "slaOverdue"
}

/** The providers of the triggers that need no configuration */
class SimpleTriggerProvider(trigger: Trigger) extends TriggerProvider {
  override val name: String                               = trigger.name
  override def apply(config: Configuration): Try[Trigger] = Success(trigger)
}

/** A trigger that never fires */
object NoEvent extends Trigger {
  override val name: String = "NoEvent"
  override def filterForOrg(audit: Audit, contextId: EntityId, contextType: String, organisation: Organisation with Entity, createdBy: Option[User with Entity])(
      implicit graph: Graph
  ): Boolean = false
}

/** A task that is completed */
object TaskClosed extends GlobalTrigger {
  override val name: String        = "TaskClosed"
  override val entityName: String  = "Task"
  override val auditAction: String = Audit.update
  override def filterForOrg(audit: Audit, contextId: EntityId, contextType: String, organisation: Organisation with Entity, createdBy: Option[User with Entity])(
      implicit graph: Graph
  ): Boolean =
    super.filterForOrg(audit, contextId, contextType, organisation, createdBy) && details(audit).exists(d => (d \ "status").asOpt[String].contains("Completed"))
}
