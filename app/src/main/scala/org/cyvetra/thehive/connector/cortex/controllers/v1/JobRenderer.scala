/*
 * Builds the optional JSON extras for job traversals, which callers request by name through the
 * extraData set. jobStatsRenderer hands those names to baseRenderer, which gets one handler for
 * "links" and one for "report". The links handler goes from each job to its analysed observable.
 * The report handler reshapes the job's stored report according to its status.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v1

import java.util.{Map => JMap}

import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Converter, Traversal}
import org.cyvetra.thehive.connector.cortex.models.{Job, JobStatus}
import org.cyvetra.thehive.connector.cortex.services.CortexOps
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.controllers.v1.BaseRenderer
import org.cyvetra.thehive.services.{CustomFieldSrv, OrganisationSrv, TheHiveOpsNoDeps}
import play.api.libs.json.{JsFalse, JsNull, JsObject, JsValue, Json}

class JobRenderer(
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val httpContextConfig: HttpContextConfig
) extends BaseRenderer[Job]
    with TheHiveOpsNoDeps
    with CortexOps {

  // Analysed observable, extended with the case or the alert it belongs to
  private def links: Traversal.V[Job] => Traversal[JsValue, JMap[String, Any], Converter[JsValue, JMap[String, Any]]] =
    _.observable
      .project(
        _.by(_.richObservable)
          .by(_.`case`.richCaseWithoutPerms.option)
          .by(_.alert.richAlert.option)
      )
      .domainMap {
        // The case branch is tried first, so an observable tied to both a case and an alert gets
        // only a "case" key.
        case (observable, Some(richCase), _) =>
          observable.toJson.as[JsObject] + ("case" -> richCase.toJson)
        case (observable, _, Some(alert)) => observable.toJson.as[JsObject] + ("alert" -> alert.toJson)
        // An observable with neither a case nor an alert renders as JsNull, which drops the
        // observable's own JSON as well.
        case _                            => JsNull
      }

  // Full report only for successful jobs, otherwise the raw report flagged as failed
  private def report: Traversal.V[Job] => Traversal[JsValue, JMap[String, Any], Converter[JsValue, JMap[String, Any]]] =
    _.project(_.by)
      .domainMap {
        case Tuple1(job) =>
          // A job with no report gives JsNull whatever its status. A report on a Success job
          // becomes {"success": true, "full": report}. For any other status the report's fields
          // stay at the top level, with "success": false added.
          job.report.fold[JsValue](JsNull) { obj =>
            if (job.status == JobStatus.Success)
              Json.obj("success" -> true, "full" -> obj)
            else
              obj + ("success" -> JsFalse)
          }
      }

  def jobStatsRenderer(extraData: Set[String]): Traversal.V[Job] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        // Only the "links" and "report" names are matched here, and each result is added under
        // that same name.
        case (f, "links")  => addData("links", f)(links)
        case (f, "report") => addData("report", f)(report)
      }
    )
  }
}
