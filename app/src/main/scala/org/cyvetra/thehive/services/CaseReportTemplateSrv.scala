/*
 * Stores case report templates as graph vertices, each linked by an edge to the organisation that
 * created it and to the attachments its image widgets use. A notification reacts to organisation
 * creation. It reads each configured resource path, parses it with templateReads and passes it to
 * create inside one transaction, using a system auth context for the new organisation.
 * createAttachment checks the upload's name against the template's existing attachments before
 * creating and linking it. Templates are visible only through the current organisation's ids.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.InputFilter
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv, VisibilityFilter}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{EntityId, RichSeq}
import org.cyvetra.thehive.dto.v1.{CaseReportTemplateDefinition, CaseReportWidget}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.notification.Notification
import org.cyvetra.thehive.services.notification.notifiers.Notifier
import org.cyvetra.thehive.services.notification.triggers.GlobalTrigger
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads}

import scala.concurrent.{ExecutionContext, Future}
import scala.io.Source
import scala.util.{Failure, Success, Try, Using}

class CaseReportTemplateSrv(
    appConfig: ApplicationConfig,
    db: Database,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    attachmentSrv: AttachmentSrv
) extends VertexSrv[CaseReportTemplate]
    with VisibilityFilter
    with TheHiveOps {

  /**
   * One edge type joins a template to its owning organisation, and the other joins it to each
   * attachment it uses.
   */
  val caseReportTemplateOrganisationSrv = new EdgeSrv[CaseReportTemplateOrganisation, CaseReportTemplate, Organisation]
  val caseReportTemplateAttachmentSrv   = new EdgeSrv[CaseReportTemplateAttachment, CaseReportTemplate, Attachment]

  /**
   * Holds the classpath resource paths of default templates; an empty list means new organisations
   * get none.
   */
  val defaultCaseReportTemplatesConfig: ConfigItem[Seq[String], Seq[String]] =
    appConfig.item[Seq[String]](
      "organisation.defaultCaseReportTemplates",
      "Path of the case report templates to add in new organisations"
    )
  /**
   * Resources are handled one at a time: a read, parse or create failure is caught by Using,
   * logged as a warning, and the loop moves on to the next path.
   */
  val createDefaultTemplateOnOrgCreation: Notification = Notification(
    "default-case-report-template",
    false,
    true,
    Set.empty,
    new GlobalTrigger {
      override val entityName: String = "Organisation"
      override val auditAction: String = "create"
      override val name: String = "OrganisationCreated"
    },
    Seq(new Notifier {
      override val name: String = "CreateDefaultCaseReportTemplate"

      override def execute(
          audit: Audit,
          context: (EntityId, String),
          organisation: Organisation with Entity,
          user: Option[User with Entity],
          createdBy: Option[User with Entity]
      )(implicit ec: ExecutionContext): Future[Unit] =
        // The transaction runs inside a Future, and flatMap(Future.fromTry) turns a failed
        // transaction Try into a failed Future.
        Future(
          LocalUserSrv.systemAuthContextForOrg(context._1) { authContext =>
            db.tryTransaction { implicit graph =>
              defaultCaseReportTemplatesConfig
                .get
                .foreach { resource =>
                  Using(Source.fromResource(resource)) { source =>
                    val template = Json.parse(source.mkString).as(CaseReportTemplateSrv.templateReads)
                    create(template)(graph, authContext).get
                  } match {
                    case Failure(error) => logger.warn(s"Unable to create default case report template $resource to organisation ${context._1}", error)
                    case Success(_)     => logger.info(s"The default dashboard $resource added to organisation ${context._1}")
                  }
                }
              // The transaction reports Success even when some resources were skipped, because
              // their errors are only logged.
              Success(())
            }
          }
        ).flatMap(Future.fromTry)
    })
  )

  override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter =
    HasOrganisationIds.visibleFilterForOrganisation[CaseReportTemplate](organisationSrv.currentId)

  /**
   * Any organisationIds given on input are replaced by the current organisation's id alone. For
   * example, widgets holding two Image entries and one other widget yield two attachment ids, and
   * only attachments found by getByIds are linked.
   */
  def create(reportTemplate: CaseReportTemplate)(implicit graph: Graph, authContext: AuthContext): Try[CaseReportTemplate with Entity] =
    for {
      organisation <- organisationSrv.current.getOrFail("Organisation")
      organisationIds = Set(organisation._id)
      created <- createEntity(reportTemplate.copy(organisationIds = organisationIds))
      _       <- caseReportTemplateOrganisationSrv.create(CaseReportTemplateOrganisation(), created, organisation)
      attachmentIds = reportTemplate.definition.widgets.collect { case image: CaseReportWidget.Image => image.attachmentId }
      attachments = attachmentSrv.startTraversal.getByIds(attachmentIds: _*).toSeq
      _ <- attachments.toTry(caseReportTemplateAttachmentSrv.create(CaseReportTemplateAttachment(), created, _))
    } yield created

  /**
   * The steps run in order: check or rename against this template's attachments, create the
   * attachment, then link it; a Failure at any step stops the rest.
   */
  def createAttachment(reportTemplate: CaseReportTemplate with Entity, file: FFile, canRename: Boolean)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Attachment with Entity] =
    for {
      fileRenamed <- attachmentSrv.checkNameOrRename(file, get(reportTemplate).attachments, s"case report template ${reportTemplate._id}", canRename)
      attachment  <- attachmentSrv.create(fileRenamed)
      _           <- caseReportTemplateAttachmentSrv.create(CaseReportTemplateAttachment(), reportTemplate, attachment)
    } yield attachment

  def deleteAttachment(attachment: Attachment with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    attachmentSrv.delete(attachment)
}

object CaseReportTemplateSrv {

  /**
   * The title, definition and description fields are all required, so a missing description makes
   * parsing fail; every other field keeps CaseReportTemplate's defaults.
   */
  val templateReads: Reads[CaseReportTemplate] = (
    (JsPath \ "title").read[String] and
      (JsPath \ "definition").read[CaseReportTemplateDefinition] and
      (JsPath \ "description").read[String]
  )(
    (title: String, definition: CaseReportTemplateDefinition, description: String) =>
      CaseReportTemplate(title = title, description = description, definition = definition)
  )

}
