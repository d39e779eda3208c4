/*
 * Builds the optional extra JSON data that the v1 page queries attach to cases and to tasks. Each
 * renderer hands `baseRenderer` a partial function that matches a requested extra-data name and
 * calls `addData` with a sub-traversal that computes that value. Case data comes from shares,
 * alerts, observables and visible tasks. Task data is the action-required flag and the owning case
 * rendered in full. Task rendering uses a fresh `BaseRenderer[Task]`, because this class is itself
 * typed for cases.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.models.{Case, Task, TaskStatus}
import org.cyvetra.thehive.services._
import play.api.libs.json.{JsBoolean, JsNumber, JsObject, JsString, JsValue}

/** The extra data of the cases in the page queries */
class CaseRenderer(
    alertSrv: AlertSrv,
    caseSrv: CaseSrv,
    slaRuleSrv: SlaRuleSrv,
    capabilitySrv: CapabilitySrv,
    organisationSrv: OrganisationSrv,
    customFieldSrv: CustomFieldSrv
) extends BaseRenderer[Case]
    with TheHiveOpsNoDeps {

  /** The number of tasks of the case by status, and in all */
  private def taskStats(statuses: Seq[TaskStatus]): JsValue = {
    // Counts the statuses by their `entryName`, e.g. [Waiting, Waiting, Completed] gives Waiting
    // -> 2 and Completed -> 1.
    val counts = statuses.groupBy(identity).map { case (status, s) => status.entryName -> JsNumber(s.size) }
    // Emits a key for every `TaskStatus` value, with 0 for statuses that have no tasks, and then
    // adds "total". An empty input gives all zeros and a total of 0.
    JsObject(TaskStatus.values.map(s => s.entryName -> counts.getOrElse(s.entryName, JsNumber(0))) :+ ("total" -> JsNumber(statuses.size)))
  }

  def caseStatsRenderer(extraData: Set[String])(implicit authContext: AuthContext): Traversal.V[Case] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        case (f, "owningOrganisation") =>
          // Takes the name of the organisation reached through the share whose owner flag is true.
          addData("owningOrganisation", f)(_.shares.has(_.owner, true).organisation.value(_.name).domainMap[JsValue](JsString))
        case (f, "isOwner") =>
          // Folds the owner flags of the current share into a list, which yields true only if one
          // of them is true. An empty list gives false.
          addData("isOwner", f)(_.share.value(_.owner).fold.domainMap[JsValue](o => JsBoolean(o.contains(true))))
        // Reports the number of shares minus one, so a case with 3 shares gives 2.
        case (f, "shareCount") => addData("shareCount", f)(_.shares.count.domainMap[JsValue](c => JsNumber(c - 1)))
        case (f, "alertCount") => addData("alertCount", f)(_.alert.count.domainMap[JsValue](c => JsNumber(c)))
        case (f, "observableCount") =>
          addData("observableCount", f)(_.observables.count.domainMap[JsValue](c => JsNumber(c)))
        // Only tasks that pass `visible` are counted. Their statuses are folded into one sequence
        // for `taskStats`.
        case (f, "taskStats")  => addData("taskStats", f)(_.tasks.visible.value(_.status).fold.domainMap[JsValue](taskStats))
      }
    )
  }

  /** The extra data of the tasks: the case they belong to */
  def taskStatsRenderer(extraData: Set[String])(implicit authContext: AuthContext): Traversal.V[Task] => JsTraversal = { implicit traversal =>
    // Needs an anonymous `BaseRenderer[Task]`, because the inherited `baseRenderer` is typed for
    // `Case`.
    new BaseRenderer[Task] {}.baseRenderer(
      extraData,
      traversal,
      {
        case (f, "actionRequired") => addTaskData("actionRequired", f)(_.actionRequired.domainMap[JsValue](JsBoolean))
        case (f, "case") =>
          // Renders the task's case with the same conversion as the case output and keeps only its
          // JSON content.
          addTaskData("case", f)(_.`case`.richCase.domainMap[JsValue](c => Conversion.caseOutput.toOutput(c).content))
      }
    )
  }

  /**
   * The task counterpart of `addData`, delegating to a fresh `BaseRenderer[Task]`, since the
   * inherited `addData` expects case traversals.
   */
  private def addTaskData[D <: JsValue, G, C <: org.cyvetra.scalligraph.traversal.Converter[D, G]](name: String, f: JsTraversal)(c: Traversal.V[Task] => Traversal[D, G, C])(
      implicit traversal: Traversal.V[Task]
  ): JsTraversal = new BaseRenderer[Task] {}.addData(name, f)(c)
}
