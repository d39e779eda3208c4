/*
 * Models a case report template as a graph vertex whose structured definition is kept as a single
 * JSON string property, plus the edges that tie a template to its organisations and attachments.
 * The implicit ops on a template traversal reach those linked vertices and narrow a traversal to
 * the templates the caller's organisation can see, or to none without a given permission.
 */
package org.cyvetra.thehive.models

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.scalligraph.auth.{AuthContext, Permission}
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.dto.v1.CaseReportTemplateDefinition
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import play.api.libs.json.{JsValue, Json}

/** A template of the reports of cases, in the organisations that made it */
case class CaseReportTemplate(
    @FullTextIndex title: String,
    group: String = "default",
    @FullTextOnlyIndex description: String,
    @NoIndex definition: CaseReportTemplateDefinition,
    version: Int = 1,
    organisationIds: Set[EntityId] = Set.empty
) extends HasOrganisationIds

object CaseReportTemplate extends HasModel {
  implicit val definitionMapping: SingleMapping[CaseReportTemplateDefinition, String] =
    // The definition is written with Json.toJson(...).toString and read back with
    // Json.parse(...).as, so a stored string that is not valid JSON or lacks the definition's
    // shape throws on read instead of giving a partial definition; the renderer outputs the
    // definition as JSON, not as the stored string.
    SingleMapping[CaseReportTemplateDefinition, String](Json.toJson(_).toString, Json.parse(_).as[CaseReportTemplateDefinition])(
      NoValue.string,
      Renderer.toJson[CaseReportTemplateDefinition, JsValue](Json.toJson(_))
    )

  val model: Model.Vertex[CaseReportTemplate] = Model.vertex[CaseReportTemplate]

  implicit class CaseReportTemplateOpsDefs(traversal: Traversal.V[CaseReportTemplate]) {
    def organisation: Traversal.V[Organisation] = traversal.out[CaseReportTemplateOrganisation].v[Organisation]
    def attachments: Traversal.V[Attachment]    = traversal.out[CaseReportTemplateAttachment].v[Attachment]
    /**
     * A template stays when any organisation reached over its CaseReportTemplateOrganisation edges
     * passes current for this auth context.
     */
    def visible(implicit authContext: AuthContext): Traversal.V[CaseReportTemplate] = traversal.filter(_.organisation.current)
    def can(permission: Permission)(implicit authContext: AuthContext): Traversal.V[CaseReportTemplate] =
      // The permission is checked once for the whole traversal: without it the result is an empty
      // traversal, not an error.
      if (authContext.isPermitted(permission)) visible else traversal.empty
  }
}

case class CaseReportTemplateOrganisation()
object CaseReportTemplateOrganisation extends HasModel { val model: Model.Edge[CaseReportTemplateOrganisation] = Model.edge[CaseReportTemplateOrganisation] }

case class CaseReportTemplateAttachment()
object CaseReportTemplateAttachment extends HasModel { val model: Model.Edge[CaseReportTemplateAttachment] = Model.edge[CaseReportTemplateAttachment] }
