/*
 * Resolves an entity type name, or an already loaded entity, to graph traversals over logs, cases,
 * tasks, alerts and observables by handing each lookup to the matching service. The name-based
 * lookups return a traversal typed as Product. They can also narrow it by permission or by
 * visibility. An unknown name is logged and yields an empty traversal rather than an error. The
 * parent methods walk from an entity to its case, task or alert by matching its vertex label.
 * entityInfo builds a display string together with tlp and pap values for an entity the caller can
 * see.
 */
package org.cyvetra.thehive.utils

import org.cyvetra.scalligraph.auth.{AuthContext, Permission}
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityIdOrName, InternalError}
import org.cyvetra.thehive.models.{Alert, Case, Log, Observable, Task}
import org.cyvetra.thehive.services._
import play.api.Logger

import scala.util.{Failure, Try}

/**
 * Takes the five entity services it dispatches to, and overrides organisationSrv and
 * customFieldSrv as declared by TheHiveOps.
 */
class EntityHelper(
    taskSrv: TaskSrv,
    caseSrv: CaseSrv,
    alertSrv: AlertSrv,
    observableSrv: ObservableSrv,
    logSrv: LogSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
) extends TheHiveOps {

  lazy val logger: Logger = Logger(getClass)

  def getWithPermission(objectType: String, objectId: EntityIdOrName, permission: Permission)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Traversal.V[Product] =
    // The match is exact and case-sensitive, so "case" or "CASE" falls to the default branch and
    // returns graph.empty. The casts give the five differently typed service traversals one common
    // result type.
    objectType match {
      case "Log"        => logSrv.get(objectId).can(permission).asInstanceOf[Traversal.V[Product]]
      case "Case"       => caseSrv.get(objectId).can(permission).asInstanceOf[Traversal.V[Product]]
      case "Task"       => taskSrv.get(objectId).can(permission).asInstanceOf[Traversal.V[Product]]
      case "Alert"      => alertSrv.get(objectId).can(permission).asInstanceOf[Traversal.V[Product]]
      case "Observable" => observableSrv.get(objectId).can(permission).asInstanceOf[Traversal.V[Product]]
      case other =>
        logger.warn(s"Unexpected entity ($other) (getWithPermission)")
        graph.empty
    }

  def getVisible(objectType: String, entityIdOrName: EntityIdOrName)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Traversal.V[Product] =
    // The name is lowercased first, so "Case", "CASE" and "case" all select the case service,
    // unlike in get and getWithPermission.
    objectType.toLowerCase match {
      case "log"        => logSrv.get(entityIdOrName).visible.asInstanceOf[Traversal.V[Product]]
      case "case"       => caseSrv.get(entityIdOrName).visible.asInstanceOf[Traversal.V[Product]]
      case "task"       => taskSrv.get(entityIdOrName).visible.asInstanceOf[Traversal.V[Product]]
      case "observable" => observableSrv.get(entityIdOrName).visible.asInstanceOf[Traversal.V[Product]]
      case "alert"      => alertSrv.get(entityIdOrName).visible.asInstanceOf[Traversal.V[Product]]
      case other =>
        logger.warn(s"Unexpected entity ($other) (getVisible)")
        graph.empty
    }

  /**
   * No permission or visibility filter is applied here, so the result can include entities the
   * current user may not see.
   */
  def get(objectType: String, objectId: EntityIdOrName)(implicit graph: Graph): Traversal.V[Product] =
    objectType match {
      case "Log"        => logSrv.get(objectId).asInstanceOf[Traversal.V[Product]]
      case "Case"       => caseSrv.get(objectId).asInstanceOf[Traversal.V[Product]]
      case "Task"       => taskSrv.get(objectId).asInstanceOf[Traversal.V[Product]]
      case "Alert"      => alertSrv.get(objectId).asInstanceOf[Traversal.V[Product]]
      case "Observable" => observableSrv.get(objectId).asInstanceOf[Traversal.V[Product]]
      case other =>
        logger.warn(s"Unexpected entity ($other) (get)")
        graph.empty
    }

  def parentCase(entity: Entity)(implicit graph: Graph): Option[Case with Entity] =
    // Dispatches on the stored label, not the Scala type. Alerts never yield a case. For a Task,
    // it walks task to case and takes the first case found, if any.
    entity._label match {
      case "Log"        => logSrv.get(entity).`case`.headOption
      case "Case"       => caseSrv.get(entity).headOption
      case "Task"       => taskSrv.get(entity).`case`.headOption
      case "Alert"      => None
      case "Observable" => observableSrv.get(entity).`case`.headOption
      case other =>
        logger.warn(s"Unexpected entity ($other) (parentCase)")
        None
    }

  def parentTask(entity: Entity)(implicit graph: Graph): Option[Task with Entity] =
    // Only logs and tasks lead to a task. Other labels are logged and give None, whereas
    // parentAlert returns None silently.
    entity._label match {
      case "Log"  => logSrv.get(entity).task.headOption
      case "Task" => taskSrv.get(entity).headOption
      case other =>
        logger.warn(s"Unexpected entity ($other) (parentTask)")
        None
    }

  def parentAlert(entity: Entity)(implicit graph: Graph): Option[Alert with Entity] =
    entity._label match {
      case "Alert"      => alertSrv.get(entity).headOption
      case "Observable" => observableSrv.get(entity).alert.headOption
      case _            => None
    }

  def entityInfo(entity: Entity)(implicit graph: Graph, authContext: AuthContext): Try[(String, Int, Int)] =
    // Matches on the Scala type. Because visible is applied before getOrFail, an entity or owning
    // case the user cannot see gives a Failure. Tasks and logs report their case's tlp and pap.
    // For example, case number 12 titled "Phish" yields "#12 Phish".
    entity match {
      case task: Task =>
        taskSrv.get(task).visible.`case`.getOrFail("Case").map(cs => (s"${task.title} (${task.status})", cs.tlp, cs.pap))
      case c: Case => caseSrv.get(c).visible.getOrFail("Case").map(cs => (s"#${cs.number} ${cs.title}", cs.tlp, cs.pap))
      case log: Log =>
        logSrv
          .get(log)
          .visible
          .`case`
          .getOrFail("Case")
          .map(cs => (s"${log.message} from ${log._createdBy}", cs.tlp, cs.pap))
      case alert: Alert =>
        alertSrv.get(alert).visible.getOrFail("Alert").map(a => (s"[${a.source}:${a.sourceRef}] ${a.title}", a.tlp, a.pap))
      case observable: Observable =>
        observableSrv
          .get(observable)
          .visible
          .richObservable
          .getOrFail("Observable")
          .map(ro => (s"[${ro.dataType}] ${ro.data.getOrElse("<no data>")}", ro.tlp, ro.pap))
      case other =>
        // Unknown types fail with an InternalError naming the class instead of logging a warning.
        Failure(InternalError(s"Unexpected entity (${other.getClass}) (entityInfo)"))
    }
}
