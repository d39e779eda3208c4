/*
 * Manages alert vertices and their links to an organisation, a status, a case and attachments,
 * with one EdgeSrv per edge type. Writes follow one pattern: change the graph, write an audit
 * entry, then mark the alert updated or start an asynchronous SLA evaluation. Methods take the
 * caller's Graph, and most return a Try, so a Failure at any step stops the later steps of its
 * for-comprehension. endSteps fills the SLA durations that a stage change ends, which importInCase
 * relies on.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{AuthorizationError, CreateError, EntityId, EntityIdOrName, RichSeq}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.{AuditSrv, AuditVisibility}
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import play.api.libs.json.Json

import scala.util.{Failure, Success, Try}

/** The alerts of an organisation; one is known by its type, source and reference there */
class AlertSrv(
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    override val userSrv: UserSrv,
    override val attachmentSrv: AttachmentSrv,
    override protected val auditSrv: AuditSrv,
    observableSrv: ObservableSrv,
    alertStatusSrv: AlertStatusSrv,
    slaEvaluation: => SlaEvaluationSrv,
    override protected val slaRuleSrv: SlaRuleSrv,
    override protected val capabilitySrv: CapabilitySrv,
    backgroundEc: BackgroundExecutionContext,
    override val db: Database,
    val tagSrv: TagSrv
) extends VertexSrv[Alert]
    with TheHiveOps
    with HasCustomFieldSrv[Alert]
    with HasAssigneeSrv[Alert]
    with HasSlaSrv[Alert]
    with HasAttachmentsSrv[Alert, AlertAttachment] {
  val alertOrganisationSrv = new EdgeSrv[AlertOrganisation, Alert, Organisation]
  val alertAlertStatusSrv  = new EdgeSrv[AlertAlertStatus, Alert, AlertStatus]
  val alertCaseSrv         = new EdgeSrv[AlertCase, Alert, Case]
  val alertAttachmentSrv   = new EdgeSrv[AlertAttachment, Alert, Attachment]

  /**
   * slaEvaluation is a by-name parameter, so it is evaluated on each call here rather than when
   * the service is built.
   */
  override protected def slaEvaluationSrv: SlaEvaluationSrv                                = slaEvaluation
  override protected def ec: BackgroundExecutionContext                                    = backgroundEc
  override protected def slaEntityType: SlaEntityType                                      = SlaEntityType.Alert
  /**
   * SLA audit entries are visible to the alert's owning organisation only.
   */
  override protected def slaAuditVisibility(entity: Alert with Entity): AuditVisibility = AuditVisibility(Set(entity.organisationId))

  /**
   * Creates the alert in the organisation, with the template of the cases that it may become and
   * the temporary attachments of the user; fails when the organisation has an alert of the same
   * type, source and reference.
   */
  def create(alert: Alert, organisation: Organisation with Entity, caseTemplate: Option[String], attachmentIds: Option[Set[EntityId]])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichAlert] =
    // Both checks run before anything is written: first the createAlert permission, then
    // uniqueness of (type, source, sourceRef) within this organisation; the same triple in another
    // organisation is accepted.
    if (!authContext.isPermitted(Permissions.createAlert)) Failure(AuthorizationError("You are not allowed to create alerts"))
    else if (organisationSrv.get(organisation).alerts.getBySourceId(alert.`type`, alert.source, alert.sourceRef).exists())
      Failure(CreateError(s"Alert (${alert.`type`}, ${alert.source}, ${alert.sourceRef}) already exists in organisation ${organisation.name}"))
    else
      for {
        // An unknown status name falls back to the new status; if that one is missing too,
        // creation fails.
        status <- alertStatusSrv.getOrFail(EntityIdOrName(alert.status)).orElse(alertStatusSrv.getOrFail(EntityIdOrName(AlertStatus.new_.value)))
        // Each input custom field must exist by name and accept its JSON value; a failing one
        // fails the whole creation.
        customFields <- alert.customFields.toTry { value =>
          customFieldSrv.getOrFail(EntityIdOrName(value.name)).flatMap(cf => cf.`type`.setValue(CustomFieldValue(cf.name, cf.`type`, value.order), value.jsonValue))
        }
        // Status and stage come from the status vertex, not from the input, and the caseTemplate
        // argument wins over the alert's own. timeToDetect is now minus the alert date, floored at
        // zero: an alert dated 5 s ago gets 5000, one dated in the future gets 0.
        created <- createEntity(
          alert.copy(
            status = status.value,
            stage = status.stage,
            customFields = mergeCustomFields(customFields),
            organisationId = organisation._id,
            organisationIds = Set(organisation._id),
            caseTemplate = caseTemplate.orElse(alert.caseTemplate),
            newDate = new java.util.Date,
            timeToDetect = (System.currentTimeMillis() - alert.date.getTime).max(0L)
          )
        )
        // The edges are created only once the vertex exists; the audit entry comes last, after
        // tags, status and attachments.
        _ <- alertOrganisationSrv.create(AlertOrganisation(), created, organisation)
        _ <- tagSrv.createFreeTags(organisation._id, created.tags)
        _ <- alertAlertStatusSrv.create(AlertAlertStatus(), created, status)
        _ <- addTemporaryAttachments(created, attachmentIds.getOrElse(Set.empty), () => AlertAttachment(), alertAttachmentSrv)
        _ <- auditSrv.alert.create(created, Json.obj("type" -> created.`type`, "source" -> created.source, "sourceRef" -> created.sourceRef, "title" -> created.title))
      } yield {
        // SLA evaluation starts only after every step above has succeeded.
        triggerSlaEvaluationAsync(created)
        RichAlert(created, None, None, 0)
      }

  def update(alert: Alert with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit graph: Graph, authContext: AuthContext): Try[Alert with Entity] =
    for {
      (traversal, details) <- update(get(alert), propertyUpdaters)
      updated              <- traversal.getOrFail("Alert")
      _                    <- auditSrv.alert.update(updated, details)
    } yield {
      triggerSlaEvaluationAsync(updated)
      updated
    }

  /** Deletes the alert with its observables, procedures, comments and attachments */
  override def delete(alert: Alert with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      organisation <- organisationSrv.get(alert.organisationId).getOrFail("Organisation")
      // The audit entry is written while the alert still exists; then the attachments of the alert
      // and of its observables are deleted, and a failure there stops before any vertex is
      // removed.
      _            <- auditSrv.alert.delete(alert, organisation, Some(Json.obj("title" -> alert.title)))
      _            <- (get(alert).attachments.toSeq ++ get(alert).observables.attachments.toSeq).toTry(attachmentSrv.delete(_))
    } yield {
      get(alert).observables.remove()
      get(alert).procedures.remove()
      get(alert).comments.remove()
      // Observables, procedures and comments go before the alert itself; the result is true only
      // if the alert vertex was actually removed.
      get(alert).remove() > 0
    }

  def createObservable(alert: Alert with Entity, observable: Observable, data: String)(implicit graph: Graph, authContext: AuthContext): Try[RichObservable] =
    observableSrv.createInAlert(alert, observable, Left(data)).map { o => get(alert).markUpdated.iterate(); o }

  def createObservable(alert: Alert with Entity, observable: Observable, attachment: Attachment with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichObservable] =
    observableSrv.createInAlert(alert, observable, Right(attachment)).map { o => get(alert).markUpdated.iterate(); o }

  def createObservable(alert: Alert with Entity, observable: Observable, file: FFile)(implicit graph: Graph, authContext: AuthContext): Try[RichObservable] =
    attachmentSrv.create(file).flatMap(createObservable(alert, observable, _))

  def createAlertAttachment(alert: Alert with Entity, file: FFile, canRename: Boolean)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Attachment with Entity] =
    for {
      // The file's name is checked against the alert's current attachments, and canRename is
      // passed on to decide what a clash does.
      renamed    <- attachmentSrv.checkNameOrRename(file, get(alert).attachments, s"alert ${alert.title}", canRename)
      attachment <- attachmentSrv.create(renamed)
      _          <- alertAttachmentSrv.create(AlertAttachment(), alert, attachment)
      _          <- auditSrv.alert.update(alert, Json.obj("attachment" -> attachment.name))
    } yield {
      get(alert).markUpdated.iterate()
      attachment
    }

  def deleteAlertAttachment(alert: Alert with Entity, attachment: Attachment with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    for {
      _ <- attachmentSrv.delete(attachment)
      _ <- auditSrv.alert.update(alert, Json.obj("attachment" -> attachment.name, "deleted" -> true))
    } yield get(alert).markUpdated.iterate()

  /**
   * The alert with the durations of the SLA steps that its move to the stage ends (from the base times of SlaEvaluator):
   * leaving New ends its triage and acknowledgement, a closure or an import its qualification
   */
  def endSteps(alert: Alert with Entity, stage: AlertStage)(implicit graph: Graph): Traversal.V[Alert] = {
    // since gives the milliseconds elapsed from the date only when the step ends, and orElse keeps
    // any duration already recorded, so each step is measured once. Moving to a stage other than
    // New, Closed or Imported sets triage and acknowledgement but leaves qualification unset; the
    // returned traversal still has to be run.
    def since(date: java.util.Date, ends: Boolean) = if (ends) Some(System.currentTimeMillis() - date.getTime) else None
    get(alert)
      .update(_.timeToTriage, alert.timeToTriage.orElse(since(alert.newDate, stage != AlertStage.New)))
      .update(_.timeToAcknowledge, alert.timeToAcknowledge.orElse(since(alert.date, stage != AlertStage.New)))
      .update(_.timeToQualify, alert.timeToQualify.orElse(since(alert.newDate, stage == AlertStage.Closed || stage == AlertStage.Imported)))
  }

  /** Links the alert to the case it is imported in */
  def importInCase(alert: Alert with Entity, caze: Case with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Alert with Entity] =
    for {
      _       <- alertCaseSrv.create(AlertCase(), alert, caze)
      // Imported ends all three steps, so each unset duration is filled here, along with the case
      // id, status and stage, in a single traversal.
      updated <- endSteps(alert, AlertStage.Imported).update(_.caseId, caze._id).update(_.status, AlertStatus.imported.value).update(_.stage, AlertStage.Imported).getOrFail("Alert")
      // The old status edge is removed before the imported one is added, so the alert keeps a
      // single status edge.
      _       <- Try(get(alert).outE[AlertAlertStatus].remove())
      status  <- alertStatusSrv.getOrFail(EntityIdOrName(AlertStatus.imported.value))
      _       <- alertAlertStatusSrv.create(AlertAlertStatus(), updated, status)
      _       <- auditSrv.alert.update(updated, Json.obj("caseId" -> caze._id.toString, "status" -> AlertStatus.imported.value))
    } yield updated

  /**
   * A lookup by name always yields an empty traversal, whatever the name.
   */
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[Alert] = startTraversal.empty
}
