package org.cyvetra.thehive.controllers.v1

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.models._
import play.api.libs.json.{JsObject, JsValue}

/**
 * Between the models and the DTOs of the v1 API: the renderers of the outputs (implicit
 * Renderer.Aux, for `Query.output`, `toOutput` and `toJson`) and the operations that build models
 * from the inputs (`toCase`, `toTask`…) or inputs from models, for the exports.
 */
object Conversion extends TraversalOps {

  implicit class RendererOps[V, O](v: V)(implicit renderer: Renderer.Aux[V, O]) {
    def toJson: JsValue = renderer.toOutput(v).content
    def toOutput: O     = renderer.toValue(v)
  }

  // Cases, tasks, logs, shares, case templates, custom fields, tags and taxonomies

  // Alerts, observables, observable types, attachments, procedures and patterns

  // Users, organisations, profiles, dashboards, audits and the describe API

  // Comments, pages, timelines, statuses, list views, branding, SLA rules and reports

  implicit val alertStatusOutput: Renderer.Aux[AlertStatus with Entity, OutputAlertStatus] =
    Renderer.toJson[AlertStatus with Entity, OutputAlertStatus](status =>
      OutputAlertStatus(
        _id = status._id.toString,
        _type = "AlertStatus",
        _updatedAt = status._updatedAt,
        _updatedBy = status._updatedBy,
        _createdAt = status._createdAt,
        _createdBy = status._createdBy,
        value = status.value,
        stage = status.stage.entryName,
        order = Some(status.order),
        description = status.description,
        colour = Some(status.colour),
        hidden = status.hidden
      )
    )

  /** A status with the extra data of the page query */
  implicit val alertStatusWithExtraDataOutput: Renderer.Aux[(AlertStatus with Entity, JsObject), OutputAlertStatus] =
    Renderer.toJson[(AlertStatus with Entity, JsObject), OutputAlertStatus] {
      case (status, extraData) => status.toOutput.copy(extraData = extraData)
    }

  implicit class InputCreateAlertStatusOps(input: InputCreateAlertStatus) {
    def toAlertStatus: AlertStatus =
      AlertStatus(
        input.value.value,
        AlertStage.withName(input.stage.entryName),
        input.description.map(_.value),
        input.colour.fold("#000000")(_.value),
        input.order.getOrElse(0),
        input.hidden.getOrElse(false)
      )
  }

  implicit val caseStatusOutput: Renderer.Aux[CaseStatus with Entity, OutputCaseStatus] =
    Renderer.toJson[CaseStatus with Entity, OutputCaseStatus](status =>
      OutputCaseStatus(
        _id = status._id.toString,
        _type = "CaseStatus",
        _updatedAt = status._updatedAt,
        _updatedBy = status._updatedBy,
        _createdAt = status._createdAt,
        _createdBy = status._createdBy,
        value = status.value,
        stage = status.stage.entryName,
        order = Some(status.order),
        description = status.description,
        colour = Some(status.colour),
        hidden = status.hidden,
        requiresImpact = status.requiresImpact
      )
    )

  implicit val caseStatusWithExtraDataOutput: Renderer.Aux[(CaseStatus with Entity, JsObject), OutputCaseStatus] =
    Renderer.toJson[(CaseStatus with Entity, JsObject), OutputCaseStatus] {
      case (status, extraData) => status.toOutput.copy(extraData = extraData)
    }

  implicit class InputCreateCaseStatusOps(input: InputCreateCaseStatus) {
    def toCaseStatus: CaseStatus =
      CaseStatus(
        input.value.value,
        CaseStage.withName(input.stage.entryName),
        input.description.map(_.value),
        input.colour.fold("#000000")(_.value),
        input.order.getOrElse(0),
        input.hidden.getOrElse(false),
        input.requiresImpact.getOrElse(false)
      )
  }

}
