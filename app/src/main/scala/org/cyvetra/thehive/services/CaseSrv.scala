/*
 * Creates, updates, shares and deletes cases in the graph, checks each write against the
 * permissions of the auth context and records each write in the audit. Creation merges the case
 * template into the case, numbers it and links its status and template. It then gives the current
 * organisation the owner share, adds the other shares, tasks, pages and temporary attachments, and
 * reads the rich case back. Creation and update call triggerSlaEvaluationAsync only after every
 * step succeeded. Deletion removes the attachments first, then every vertex hanging on the case.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.FFile
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{InputFilter, PropertyUpdater}
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv, VisibilityFilter}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, EntityId, EntityIdOrName, RichOptionTry, RichSeq}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.{AuditSrv, AuditVisibility}
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import play.api.libs.json.{JsObject, Json}

import java.util.Date
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

/**
 * The cases. A case belongs to the organisation that creates it (its owner share, with the org-admin
 * profile) and is seen by the organisations it is shared with; its tasks and observables are shared
 * through the same shares.
 */
class CaseSrv(
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    override val userSrv: UserSrv,
    override val attachmentSrv: AttachmentSrv,
    override protected val auditSrv: AuditSrv,
    shareSrv: ShareSrv,
    profileSrv: ProfileSrv,
    taskSrv: TaskSrv,
    observableSrv: ObservableSrv,
    pageSrv: PageSrv,
    caseStatusSrv: CaseStatusSrv,
    slaEvaluation: => SlaEvaluationSrv,
    override protected val slaRuleSrv: SlaRuleSrv,
    override protected val capabilitySrv: CapabilitySrv,
    backgroundEc: BackgroundExecutionContext,
    override val db: Database,
    val tagSrv: TagSrv
) extends VertexSrv[Case]
    with VisibilityFilter
    with TheHiveOps
    with HasCustomFieldSrv[Case]
    with HasAssigneeSrv[Case]
    with HasSlaSrv[Case]
    with HasAttachmentsSrv[Case, CaseAttachment] {
  /**
   * These edge services link a case to its status, its template and its attachments. Creation
   * makes the first two, and the attachment methods below use the third.
   */
  val caseCaseStatusSrv   = new EdgeSrv[CaseCaseStatus, Case, CaseStatus]
  val caseCaseTemplateSrv = new EdgeSrv[CaseCaseTemplate, Case, CaseTemplate]
  val caseAttachmentSrv   = new EdgeSrv[CaseAttachment, Case, Attachment]

  /**
   * slaEvaluation is a by-name parameter, so it is read on each call, not when the service is
   * built.
   */
  override protected def slaEvaluationSrv: SlaEvaluationSrv = slaEvaluation
  override protected def ec: BackgroundExecutionContext     = backgroundEc
  override protected def slaEntityType: SlaEntityType       = SlaEntityType.Case
  /**
   * Audits of SLA events on a case reach the same organisations and users as the case itself.
   */
  override protected def slaAuditVisibility(entity: Case with Entity): AuditVisibility = AuditVisibility(entity.organisationIds, entity.accessWithDefault, entity.accessUsers)

  /** The progress that some tools append to the titles: "… [3/5]" */
  val baseTitleProgressPattern: Regex = """\s*\[\d+/\d+\]\s*$""".r

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[Case] = startTraversal.get(EntityIdOrName(name))

  override def visibleFilter(implicit graph: Graph, authContext: AuthContext): InputFilter =
    HasOrganisationIds.visibleFilterForOrganisation[Case](organisationSrv.currentId)

  /**
   * This is one more than the highest number among the cases of startTraversal, or 1 when there
   * are none: numbers 3 and 7 give 8.
   */
  private def nextCaseNumber(implicit graph: Graph): Int =
    startTraversal.value(_.number).toSeq.maxOption.getOrElse(0) + 1

  /** The values of the custom fields, typed and in order, checked against their definition */
  private def checkCustomFields(values: Seq[CustomFieldValue])(implicit graph: Graph): Try[Seq[CustomFieldValue]] =
    // Each value must name an existing custom field and pass its validation. It is then set with
    // the field's own name and type, keeping the given order, and any failure fails the whole
    // list. The results are merged by mergeCustomFields.
    values
      .toTry { value =>
        customFieldSrv.getOrFail(EntityIdOrName(value.name)).flatMap { customField =>
          customField.validateValue(value.jsonValue).flatMap(_ => customField.`type`.setValue(CustomFieldValue(customField.name, customField.`type`, value.order), value.jsonValue))
        }
      }
      .map(mergeCustomFields)

  /** The case with what its template gives it */
  private def applyTemplate(caze: Case, template: Option[RichCaseTemplate]): Case =
    // With no template the case is unchanged. Otherwise the template's prefix goes before the
    // title, and its description fills only an empty one. Its severity, TLP and PAP replace the
    // case's when set, and the flag is set if either one sets it. The case's summary wins, tags
    // are joined without duplicates, and a case custom field replaces the template's one of the
    // same name. Example: prefix "[Phish] " and title "Mail" give "[Phish] Mail".
    template.fold(caze) { t =>
      caze.copy(
        title = t.titlePrefix.fold(caze.title)(p => s"$p${caze.title}"),
        description = if (caze.description.isEmpty) t.description.getOrElse("") else caze.description,
        severity = t.severity.getOrElse(caze.severity),
        tlp = t.tlp.getOrElse(caze.tlp),
        pap = t.pap.getOrElse(caze.pap),
        flag = caze.flag || t.flag,
        summary = caze.summary.orElse(t.summary),
        tags = (caze.tags ++ t.tags).distinct,
        customFields = t.customFields.filterNot(cf => caze.customFields.exists(_.name == cf.name)) ++ caze.customFields,
        caseTemplate = Some(t.name)
      )
    }

  /**
   * Creates the case in the current organisation, with the tasks and the pages (those of the
   * template when none are given) and the temporary attachments of the user, and shares it as the
   * parameters say.
   */
  def create(
      caze: Case,
      assignee: Option[User with Entity],
      caseTemplate: Option[RichCaseTemplate],
      tasks: Option[Seq[Task]],
      pages: Option[Seq[Page]],
      sharingParameters: Map[String, SharingParameter],
      taskRule: Option[String],
      observableRule: Option[String],
      attachmentIds: Set[EntityId] = Set.empty
  )(implicit graph: Graph, authContext: AuthContext): Try[RichCase] =
    // The permission is checked before anything is read, so a refused user gets only the
    // authorization error.
    if (!authContext.isPermitted(Permissions.createCase)) Failure(AuthorizationError("You are not allowed to create cases"))
    else
      for {
        organisation <- organisationSrv.current.getOrFail("Organisation")
        _ <-
          if (organisation.name == Organisation.administration.name) Failure(BadRequestError("The administration organisation can't have cases"))
          else Success(())
        // The template is merged before the custom fields are validated, so the template's fields
        // are checked too.
        withTemplate = applyTemplate(caze, caseTemplate)
        customFields <- checkCustomFields(withTemplate.customFields)
        // An unknown status falls back to the "new" status. If that one is missing too, creation
        // fails.
        status       <- caseStatusSrv.getOrFail(EntityIdOrName(withTemplate.status)).orElse(caseStatusSrv.getOrFail(EntityIdOrName(CaseStatus.new_.value)))
        now = new Date
        // The status decides the stage and whether the in-progress or closed date is set. A given
        // assignee overrides the merged one. timeToDetect runs from the alert date, or else the
        // start date, up to now and is floored at 0, so a start date one hour ahead gives 0, not
        // -3600000.
        created <- createEntity(
          withTemplate.copy(
            number = nextCaseNumber,
            status = status.value,
            stage = status.stage,
            assignee = assignee.map(_.login).orElse(withTemplate.assignee),
            customFields = customFields,
            organisationIds = Set(organisation._id),
            owningOrganisation = organisation._id,
            newDate = now,
            timeToDetect = (now.getTime - withTemplate.alertDate.getOrElse(withTemplate.startDate).getTime).max(0L),
            inProgressDate = if (status.stage == CaseStage.InProgress) Some(now) else None,
            closedDate = if (status.stage == CaseStage.Closed) Some(now) else None
          )
        )
        // The status edge, and the template edge only when a template was given, need the created
        // vertex.
        _         <- caseCaseStatusSrv.create(CaseCaseStatus(), created, status)
        _         <- tagSrv.createFreeTags(organisation._id, created.tags)
        _         <- caseTemplate.map(t => caseCaseTemplateSrv.create(CaseCaseTemplate(), created, t.caseTemplate)).flip
        // The creating organisation gets the owner share with the org-admin profile. A missing
        // profile fails the creation.
        orgAdmin  <- profileSrv.getByName(Profile.orgAdmin.name).getOrFail("Profile")
        _         <- shareSrv.shareCase(owner = true, created, organisation, orgAdmin)
        _         <- auditSrv.`case`.create(created, caseDetails(created))
        // Sharing with other organisations comes after the creation audit, with taskRule and
        // observableRule as the fallback rules.
        _         <- share(created, sharingParameters, taskRule, observableRule)
        // Tasks given explicitly, even an empty list, replace the template's tasks. With neither,
        // no task is made.
        _         <- tasks.orElse(caseTemplate.map(_.tasks)).getOrElse(Nil).toTry(task => taskSrv.createInCase(task, created))
        // The template's page templates are copied as case pages. As with tasks, pages given
        // explicitly replace them.
        templatePages = caseTemplate.fold(Seq.empty[Page])(t =>
          graph.V[CaseTemplate](t._id).pageTemplates.toSeq.map(p => Page(p.title, p.content, p.order, p.category, relatedEntityType = PageEntityType.Case))
        )
        _         <- pages.getOrElse(templatePages).toTry(page => pageSrv.createInCase(page, created))
        _         <- addTemporaryAttachments(created, attachmentIds, () => CaseAttachment(), caseAttachmentSrv)
        // The case is read back so the rich case reflects the links, shares and tasks just made.
        richCase  <- get(created).richCase.getOrFail("Case")
      } yield {
        // This is reached only when every step succeeded. An earlier Failure returns without
        // triggering any evaluation.
        triggerSlaEvaluationAsync(created)
        richCase
      }

  /**
   * These are the fields recorded in the audit of a creation.
   */
  private def caseDetails(caze: Case with Entity): JsObject =
    Json.obj(
      "number"   -> caze.number,
      "title"    -> caze.title,
      "severity" -> caze.severity,
      "status"   -> caze.status,
      "tags"     -> caze.tags
    )

  /** Shares the case with the organisations of the parameters (by name) that must have it */
  def share(caze: Case with Entity, sharingParameters: Map[String, SharingParameter], taskRule: Option[String], observableRule: Option[String])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Seq[Share with Entity]] =
    // Only entries whose share flag is set are used, and each map key is an organisation name. Any
    // failing entry fails the whole result.
    sharingParameters.toSeq.filter(_._2.share).toTry {
      case (organisationName, parameter) =>
        for {
          organisation <- organisationSrv.getByName(organisationName).getOrFail("Organisation")
          // Without a profile in the parameter, the analyst profile is used.
          profile      <- profileSrv.getByName(parameter.profile.getOrElse(Profile.analyst.name)).getOrFail("Profile")
          share <- shareSrv.shareCase(
            owner = false,
            caze,
            organisation,
            profile
          )
          // For each rule the parameter's own value wins, then the value passed to share, then the
          // organisation's default. With none in the parameter, a taskRule of Some("r1") and an
          // organisation rule of "r2", the share gets "r1".
          _ <- shareSrv
            .get(share)
            .update(_.taskRule, parameter.taskRule.orElse(taskRule).getOrElse(organisation.taskRule))
            .update(_.observableRule, parameter.observableRule.orElse(observableRule).getOrElse(organisation.observableRule))
            .getOrFail("Share")
        } yield share
    }

  /** Updates the case, with its audit */
  def update(caze: Case with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit graph: Graph, authContext: AuthContext): Try[Case with Entity] =
    if (!get(caze).can(Permissions.updateCase).exists()) Failure(AuthorizationError(s"You are not allowed to update case #${caze.number}"))
    else
      for {
        (traversal, details) <- update(get(caze), propertyUpdaters)
        updated              <- traversal.getOrFail("Case")
        _                    <- auditSrv.`case`.update(updated, details)
      } yield {
        // The SLA evaluation is triggered only after the update and its audit succeeded.
        triggerSlaEvaluationAsync(updated)
        updated
      }

  /** Deletes the case with what hangs on it: tasks and their logs, observables, procedures, comments, pages, attachments, events, shares */
  override def delete(caze: Case with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    if (!get(caze).can(Permissions.deleteCase).exists()) Failure(AuthorizationError(s"You are not allowed to delete case #${caze.number}"))
    else {
      // Attachments are gathered before anything is removed: those of task logs, of the case and
      // of all observables. They are reached through those vertices, which are gone afterwards.
      val attachments = get(caze).tasks.logs.attachments.toSeq ++ get(caze).attachments.toSeq ++ get(caze).allObservables.attachments.toSeq
      for {
        organisation <- organisationSrv.current.getOrFail("Organisation")
        // The audit is written while the case still exists, keeping its number and title in the
        // details.
        _            <- auditSrv.`case`.delete(caze, organisation, Some(Json.obj("number" -> caze.number, "title" -> caze.title)))
        // A failing attachment deletion fails the whole deletion before any vertex is removed.
        _            <- attachments.toTry(attachmentSrv.delete(_))
      } yield {
        // Logs are removed before tasks because they are reached through the tasks.
        get(caze).tasks.logs.remove()
        get(caze).tasks.remove()
        get(caze).allObservables.remove()
        get(caze).procedure.remove()
        get(caze).comments.remove()
        get(caze).pages.remove()
        get(caze).customEvents.remove()
        get(caze).caseReports.remove()
        get(caze).shares.remove()
        // The result is true when the case vertex itself was removed.
        get(caze).remove() > 0
      }
    }

  /**
   * Text data is passed as Left. The file form below first stores the file as an attachment and
   * then uses the attachment form, which passes it as Right.
   */
  def createObservable(caze: Case with Entity, observable: Observable, data: String)(implicit graph: Graph, authContext: AuthContext): Try[RichObservable] =
    observableSrv.createInCase(caze, observable, Left(data))

  def createObservable(caze: Case with Entity, observable: Observable, file: FFile)(implicit graph: Graph, authContext: AuthContext): Try[RichObservable] =
    attachmentSrv.create(file).flatMap(createObservable(caze, observable, _))

  def createObservable(caze: Case with Entity, observable: Observable, attachment: Attachment with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichObservable] = observableSrv.createInCase(caze, observable, Right(attachment))

  def createCaseAttachment(caze: Case with Entity, file: FFile, canRename: Boolean, isPortalAttachment: Boolean = false)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Attachment with Entity] =
    for {
      // The file name is checked against the case's attachments, and canRename lets
      // checkNameOrRename rename it instead of refusing it.
      renamed    <- attachmentSrv.checkNameOrRename(file, get(caze).attachments, s"case #${caze.number}", canRename)
      // The attachment takes the access and users of the case.
      attachment <- attachmentSrv.create(renamed, caze.accessWithDefault, caze.accessUsers)
      _          <- caseAttachmentSrv.create(CaseAttachment(), caze, attachment)
      _          <- auditSrv.`case`.update(caze, Json.obj("attachment" -> attachment.name, "portal" -> isPortalAttachment))
    } yield {
      // The case is marked updated only after the link and the audit succeeded.
      get(caze).markUpdated.iterate()
      attachment
    }

  def updateCaseAttachment(caze: Case with Entity, attachment: Attachment with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Attachment with Entity] =
    for {
      (traversal, details) <- attachmentSrv.update(attachmentSrv.get(attachment), propertyUpdaters)
      updated              <- traversal.getOrFail("Attachment")
      // The audit is recorded on the case, with the attachment's changed fields nested under
      // "attachment".
      _                    <- auditSrv.`case`.update(caze, Json.obj("attachment" -> details))
    } yield updated

  def deleteCaseAttachment(caze: Case with Entity, attachment: Attachment with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    for {
      _ <- attachmentSrv.delete(attachment)
      _ <- auditSrv.`case`.update(caze, Json.obj("attachment" -> attachment.name, "deleted" -> true))
    } yield get(caze).markUpdated.iterate()
}

object CaseSrv {

  /** A service whose entities take the access of their case, which it brings up to date in its own transaction */
  trait CasePropagator {
    def propagateAccess(caze: Case with Entity): Try[Unit]
  }
}
