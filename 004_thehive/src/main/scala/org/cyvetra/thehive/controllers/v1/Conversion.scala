package org.cyvetra.thehive.controllers.v1

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.models._
import play.api.libs.json.JsValue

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

}
