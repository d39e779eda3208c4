package org.cyvetra.thehive.controllers.v0

import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.thehive.controllers.v1.{Conversion => V1}
import org.cyvetra.thehive.dto.v0.OutputAudit
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.models._
import play.api.libs.json.JsValue

/**
 * The renderers of the v0 EntityRenderer. The v0 API has no DTOs of its own but the audit: entities
 * render as in v1 (attachment links under the default context "/"); the object types and the audit
 * operations take their v0 names.
 */
object Conversion {

  implicit class RendererOps[V, O](v: V)(implicit renderer: Renderer.Aux[V, O]) {
    def toJson: JsValue = renderer.toOutput(v).content
  }

  private val defaultContext: HttpContextConfig = new HttpContextConfig("/")

  implicit val alertOutput: Renderer.Aux[RichAlert, OutputAlert]                                = V1.alertOutput
  implicit val alertStatusOutput: Renderer.Aux[AlertStatus with Entity, OutputAlertStatus]      = V1.alertStatusOutput
  implicit val attachmentOutput: Renderer.Aux[Attachment with Entity, OutputAttachment]         = V1.attachmentOutput(defaultContext)
  implicit val caseOutput: Renderer.Aux[RichCase, OutputCase]                                   = V1.caseOutput
  implicit val caseStatusOutput: Renderer.Aux[CaseStatus with Entity, OutputCaseStatus]         = V1.caseStatusOutput
  implicit val caseTemplateOutput: Renderer.Aux[RichCaseTemplate, OutputCaseTemplate]          = V1.caseTemplateOutput
  implicit val catalogOutput: Renderer.Aux[CatalogOfPattern with Entity, OutputCatalogOfPattern] = V1.catalogOfPatternOutput
  implicit val dashboardOutput: Renderer.Aux[RichDashboard, OutputDashboard]                    = V1.dashboardOutput
  implicit val logOutput: Renderer.Aux[RichLog, OutputLog]                                      = V1.logOutput(defaultContext)
  implicit val observableOutput: Renderer.Aux[RichObservable, OutputObservable]                 = V1.observableOutput(defaultContext)
  implicit val organisationOutput: Renderer.Aux[Organisation with Entity, OutputOrganisation]   = V1.organisationOutput
  implicit val pageOutput: Renderer.Aux[Page with Entity, OutputPage]                           = V1.pageOutput
  implicit val patternOutput: Renderer.Aux[RichPattern, OutputPattern]                          = V1.patternOutput
  implicit val procedureOutput: Renderer.Aux[RichProcedure, OutputProcedure]                    = V1.procedureOutput
  implicit val taskOutput: Renderer.Aux[RichTask, OutputTask]                                   = V1.taskOutput
  implicit val userOutput: Renderer.Aux[User with Entity, OutputUser]                           = V1.userOutput
  implicit val auditOutput: Renderer.Aux[OutputAudit, OutputAudit]                              = Renderer.json[OutputAudit]

  private val objectTypes: Seq[(String, String)] =
    Seq("Case" -> "case", "Task" -> "case_task", "Log" -> "case_task_log", "Observable" -> "case_artifact", "Job" -> "case_artifact_job", "Alert" -> "alert")

  /** The v0 name of a model: `Observable` is `case_artifact`; other models are lowercased (`Action` is `action`) */
  def fromObjectType(objectType: String): String =
    objectTypes.collectFirst { case (model, name) if model == objectType => name }.getOrElse(objectType.toLowerCase)

  /** The model of a v0 object type: `case_artifact` is `Observable`; other names are capitalised */
  def toObjectType(objectType: String): String =
    objectTypes.collectFirst { case (model, name) if name == objectType => model }.getOrElse(objectType.capitalize)

  /** The v0 operation of an audit action */
  def actionToOperation(action: String): String =
    action match {
      case Audit.create => "Creation"
      case Audit.update => "Update"
      case Audit.delete => "Delete"
      case other        => other.capitalize
    }
}
