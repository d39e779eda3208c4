/*
 * Handles cases in API version 1: the query entry points and related queries, and the actions that
 * create, update, delete, merge, share and re-own cases. Patches go through modelUpdater, which
 * maps each field of InputUpdateCase either to a plain property or to a custom step that returns
 * JSON (status, assignee, custom fields, tags). A merge builds a new case from the selected ones
 * and moves each source into it with moveInto. Access changes go through setAccess, and ownership
 * changes move shares between organisations.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity, UpdateOrDelete}
import org.cyvetra.scalligraph.services.EdgeSrv
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.apache.pekko.stream.scaladsl.Source
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal}
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, EntityId, EntityIdOrName, EntityIdOrNameQueryParam, NotFoundError, RichOptionTry, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.{CaseEndpoints, WithIds}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.{JsObject, Json}

import java.util.Date
import scala.util.{Failure, Success, Try}

class CaseCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    caseSrv: CaseSrv,
    caseTemplateSrv: CaseTemplateSrv,
    caseStatusSrv: CaseStatusSrv,
    userSrv: UserSrv,
    override val customFieldSrv: CustomFieldSrv,
    override val organisationSrv: OrganisationSrv,
    profileSrv: ProfileSrv,
    shareSrv: ShareSrv,
    taskSrv: TaskSrv,
    alertSrv: AlertSrv,
    observableSrv: ObservableSrv,
    auditSrv: AuditSrv,
    capabilitySrv: CapabilitySrv,
    caseRenderer: CaseRenderer,
    observableUtils: ObservableUtils,
    implicit val httpContextConfig: HttpContextConfig
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOps {

  override lazy val actions: Seq[ActionWrapper[_, _]] =
    Seq(
      create,
      get,
      bulkUpdate,
      bulkApplyCaseTemplate,
      bulkManageCaseAccess,
      update,
      delete,
      merge,
      deleteCustomField,
      unlinkAlert,
      mergeSimilarObservables,
      changeCaseOwnership,
      manageCaseAccess,
      similarCaseLinks,
      similarObservables
    )

  override val entityName: String                 = "case"
  override val publicProperties: PublicProperties = properties.`case`
  override val initialQuery: Query =
    Query.init[Traversal.V[Case]]("listCase", (graph, authContext) => caseSrv.startTraversal(graph).visible(authContext))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Case]](
      "getCase",
      (param, graph, authContext) => caseSrv.get(param.idOrName)(graph).visible(authContext)
    )
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Case]] {
      case OutputParam(from, to, extraData) =>
        // The "total" extra data turns on the count of the range. It is removed before the
        // remaining names go to the stats renderer.
        RangeQuery(from, to, extraData.contains("total")) { (traversal, authContext) =>
          traversal.richCaseWithCustomRenderer(caseRenderer.caseStatsRenderer(extraData - "total")(authContext))(authContext)
        }
    }
  override val outputQuery: Query = Query.outputWithContext[RichCase, Traversal.V[Case]]((traversal, authContext) => traversal.richCase(authContext))
  /**
   * assignableUsers leaves out locked users and uses dedup, since a user of several organisations
   * of the case would otherwise appear once per organisation. linkedCases is the similarCases
   * query under a second name.
   */
  override def extraQueries: Seq[ParamQuery[_]] =
    Seq(
      Query[Traversal.V[Case], Traversal.V[Task]]("tasks", (cases, authContext) => cases.tasks.visible(authContext)),
      Query[Traversal.V[Case], Traversal.V[Share]]("shares", (cases, _) => cases.shares),
      Query[Traversal.V[Case], Traversal.V[Organisation]]("organisations", (cases, _) => cases.organisations),
      Query[Traversal.V[Case], Traversal.V[Observable]]("observables", (cases, authContext) => cases.observables(authContext)),
      Query[Traversal.V[Case], Traversal.V[Alert]]("alerts", (cases, _) => cases.alert),
      Query[Traversal.V[Case], Traversal.V[Procedure]]("procedures", (cases, _) => cases.procedure),
      Query[Traversal.V[Case], Traversal.V[Page]]("pages", (cases, _) => cases.pages),
      Query[Traversal.V[Case], Traversal.V[Attachment]]("attachments", (cases, _) => cases.attachments),
      Query[Traversal.V[Case], Traversal.V[Comment]]("comments", (cases, _) => cases.comments),
      Query[Traversal.V[Case], Traversal.V[Comment]]("allComments", (cases, _) => cases.allComments),
      Query[Traversal.V[Case], Traversal.V[User]]("assignableUsers", (cases, _) => cases.organisations.users.isNotLocked.dedup),
      similarCasesQuery,
      similarCasesQuery.rename("linkedCases"),
      Query[Traversal.V[Case], Traversal[LightSimilarCase, Any, Converter[LightSimilarCase, Any]]](
        "similarCasesLight",
        (cases, authContext) => cases.similarCasesLight(1000, 100, 10, caseSrv, observableSrv, None, None)(authContext)
      ),
      Query.output[RichSimilarCase],
      Query.output[LightSimilarCase]
    )

  val create: AuthCallableAction[InputCreateCase, OutputCase] =
    withEndpoint(CaseEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val input = request.body
        for {
          // Organisation access, or no access given, always passes; any other access needs the
          // caseAccess capability.
          _ <- checkAccessCapability(input.access.map(toModelAccess(_)._1))
          // An optional template must exist and be visible. flip turns Option[Try] into
          // Try[Option], so an absent template is a success.
          caseTemplate <- input
            .caseTemplate
            .map(t => caseTemplateSrv.get(EntityIdOrName(t.value)).visible.richCaseTemplate.getOrFail("CaseTemplate"))
            .flip
          // The assignee is looked up by login, and an unknown login fails the creation.
          assignee <- input.assignee.map(a => userSrv.getByName(a.value).getOrFail("User")).flip
          richCase <- caseSrv.create(
            input.toCase(customFieldSrv),
            assignee,
            caseTemplate,
            input.tasks.map(_.map(_.toTask)),
            input.pages.map(_.map(_.toPage(PageEntityType.Case))),
            input.sharingParameters.map(_.toSharingParameter).toMap,
            input.taskRule,
            input.observableRule
          )
        } yield richCase.toOutput
      }

  val get: AuthCallableAction[EntityIdOrName, OutputCase] =
    withEndpoint(CaseEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        caseSrv.get(request.body).visible.richCase.getOrFail("Case").map(_.toOutput)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateCase), Unit] =
    withEndpoint(CaseEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (idOrName, patch) = request.body
        updateCase(idOrName, patch)
      }

  val bulkUpdate: AuthCallableAction[WithIds[InputUpdateCase], Unit] =
    withEndpoint(CaseEndpoints.bulkUpdate)
      .authTransaction(db) { implicit request => implicit graph =>
        // The same patch goes to each id in turn through updateCase.
        request.body.ids.toTry(updateCase(_, request.body.value)).map(_ => ())
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(CaseEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        caseSrv.get(request.body).visible.getOrFail("Case").flatMap(caseSrv.delete).map(_ => ())
      }

  /**
   * A new case gets what the cases (of the current organisation) hold: their tasks, observables, alerts,
   * comments, pages, procedures, attachments, events, tags and custom fields; then the cases are deleted.
   */
  val merge: AuthCallableAction[Seq[EntityIdOrName], OutputCase] =
    withEndpoint(CaseEndpoints.merge)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          // Repeated ids count once, and each case needs the mergeCase permission.
          cases        <- request.body.distinct.toTry(caseSrv.get(_).can(Permissions.mergeCase).getOrFail("Case"))
          organisation <- organisationSrv.current.getOrFail("Organisation")
          // At least two distinct cases are needed, all owned by the current organisation.
          _ <-
            if (cases.size < 2) Failure(BadRequestError("Merging needs at least two cases"))
            else if (!cases.forall(_.owningOrganisation == organisation._id)) Failure(BadRequestError("Only the cases of your organisation can be merged"))
            else Success(())
          // The case with the lowest number supplies the status and the assignee.
          first = cases.minBy(_.number)
          // Titles "A" and "B" give "A / B", and non-empty descriptions are joined with a blank
          // line. Severity, TLP and PAP take the highest value, the start date the earliest, and
          // the flag is set if any case has it.
          merged = Case(
            title = cases.map(_.title).mkString(" / "),
            description = cases.map(_.description).filter(_.nonEmpty).mkString("\n\n"),
            severity = cases.map(_.severity).max,
            startDate = cases.map(_.startDate).minBy(_.getTime),
            endDate = None,
            flag = cases.exists(_.flag),
            tlp = cases.map(_.tlp).max,
            pap = cases.map(_.pap).max,
            status = first.status,
            summary = None,
            tags = cases.flatMap(_.tags).distinct,
            assignee = first.assignee,
            customFields = CustomFieldValue.deduplicateCustomFieldValues(cases.flatMap(_.customFields))
          )
          // Created with no assignee argument, no template, empty task and page lists, and no
          // sharing parameters or rules. Its content comes from moveInto.
          created <- caseSrv.create(merged, None, None, Some(Nil), Some(Nil), Map.empty, None, None)
          // The share of the new case, which the moved tasks and observables are attached to.
          share   <- caseSrv.get(created.`case`).shares.getOrFail("Share")
          _       <- cases.toTry(moveInto(_, created.`case`, share, organisation))
          // Read again so that the output shows what was moved in.
          result  <- caseSrv.get(created.`case`).richCase.getOrFail("Case")
        } yield result.toOutput
      }

  private val caseCommentSrv     = new EdgeSrv[CaseComment, Case, Comment]
  private val casePageSrv        = new EdgeSrv[CasePage, Case, Page]
  private val caseProcedureSrv   = new EdgeSrv[CaseProcedure, Case, Procedure]
  private val caseCustomEventSrv = new EdgeSrv[CaseCustomEvent, Case, CustomEvent]
  private val alertCaseSrv       = new EdgeSrv[AlertCase, Alert, Case]

  /** What the source case holds goes to the target (through its owner's share), then the source is deleted */
  private def moveInto(source: Case with Entity, target: Case with Entity, share: Share with Entity, organisation: Organisation with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] = {
    // Tasks and observables are read before any change, because the final updates need the same
    // lists.
    val tasks       = caseSrv.get(source).tasks.toSeq
    val observables = caseSrv.get(source).allObservables.toSeq
    for {
      // Tasks and observables get edges to the target's share. Comments, pages, procedures, custom
      // events and attachments get new edges to the target case itself.
      _ <- tasks.toTry(shareSrv.shareTaskSrv.create(ShareTask(), share, _))
      _ <- observables.toTry(shareSrv.shareObservableSrv.create(ShareObservable(), share, _))
      _ <- caseSrv.get(source).comments.toSeq.toTry(caseCommentSrv.create(CaseComment(), target, _))
      _ <- caseSrv.get(source).pages.toSeq.toTry(casePageSrv.create(CasePage(), target, _))
      _ <- caseSrv.get(source).procedure.toSeq.toTry(caseProcedureSrv.create(CaseProcedure(), target, _))
      _ <- caseSrv.get(source).customEvents.toSeq.toTry(caseCustomEventSrv.create(CaseCustomEvent(), target, _))
      _ <- caseSrv.get(source).attachments.toSeq.toTry(caseSrv.caseAttachmentSrv.create(CaseAttachment(), target, _))
      alerts = caseSrv.get(source).alert.toSeq
      // The source's alerts are linked to the target. The audit then records the source as
      // deleted, with its number, its title and the target's number.
      _ <- alerts.toTry(alertCaseSrv.create(AlertCase(), _, target))
      _ <- auditSrv.`case`.delete(source, organisation, Some(Json.obj("number" -> source.number, "title" -> source.title, "mergedInto" -> target.number)))
    } yield {
      // Runs only when every step above succeeded. Tasks and observables now point to the target
      // and belong to the current organisation alone, and alerts take the target's id.
      tasks.foreach(t => taskSrv.get(t).update(_.relatedId, target._id).update(_.organisationIds, Set(organisation._id)).iterate())
      observables.foreach(o => observableSrv.get(o).update(_.relatedId, target._id).update(_.organisationIds, Set(organisation._id)).iterate())
      alerts.foreach(a => alertSrv.get(a).update(_.caseId, target._id).iterate())
      // The source's shares are removed first, then the source vertex. In TinkerPop, removing a
      // vertex also removes its edges, which drops the old links.
      caseSrv.get(source).shares.remove()
      caseSrv.get(source).remove()
      ()
    }
  }

  /** The value of a custom field (given by its id, `name:value`) is removed from the case that has it */
  val deleteCustomField: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(CaseEndpoints.deleteCustomField)
      .authTransaction(db) { implicit request => implicit graph =>
        // An id is taken by its value and a name as it stands. The result is compared with the _id
        // of each custom field value.
        val valueId = request.body.fold(_.value, identity)
        // Scans the cases the user may update and takes the first one that holds the value. The
        // update keeps all of its other values.
        caseSrv
          .startTraversal
          .can(Permissions.updateCase)
          .toIterator
          .find(_.customFields.exists(_._id == valueId))
          .fold[Try[Unit]](Failure(NotFoundError(s"Custom field value $valueId not found"))) { caze =>
            caseSrv
              .update(caze, customFieldsUpdater.fromPatch(caze.customFields.filterNot(_._id == valueId)))
              .map(_ => ())
          }
      }

  /**
   * Replaces the whole list of custom field values.
   */
  private val customFieldsUpdater: ModelUpdater[Case, Seq[CustomFieldValue]] =
    ModelUpdaterBuilder[Case, Seq[CustomFieldValue]](Case.model).withUpdateField(Some(_), _.customFields).build

  /** The alert goes back to a new status and is no longer linked to the case; what it brought stays in the case */
  val unlinkAlert: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    withEndpoint(CaseEndpoints.unlinkAlert)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, alertId) = request.body
        for {
          caze  <- caseSrv.get(caseId).can(Permissions.updateCase).getOrFail("Case")
          // Only an id can name the alert, and that alert must be linked to this case. A name
          // gives an empty traversal and so a not-found error.
          alert <- alertId.fold(caseSrv.get(caze).alert.getByIds(_), _ => caseSrv.get(caze).alert.empty).getOrFail("Alert")
          // Only the edges from this alert to this case are removed.
          _ = alertSrv.get(alert).outE[AlertCase].filter(_.inV.hasId(caze._id)).remove()
          _ <- alertSrv
            .get(alert)
            .update(_.status, AlertStatus.new_.value)
            .update(_.stage, AlertStage.New)
            .update(_.caseId, EntityId.empty)
            .markUpdated
            .getOrFail("Alert")
          // An update with no fields, run after the alert has changed.
          _ <- caseSrv.update(caze, Nil)
        } yield ()
      }

  /**
   * The observables of the case with the same type and data (or file) become one: the oldest, with the
   * tags, the IOC and the sighted flags of all of them.
   */
  val mergeSimilarObservables: AuthCallableAction[EntityIdOrName, OutputMergeCases] =
    withEndpoint(CaseEndpoints.mergeSimilarObservables)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          caze <- caseSrv.get(request.body).can(Permissions.updateCase).getOrFail("Case")
          // Observables with the same data type, data and attachment id form a group. A group of
          // one still goes through the steps below.
          groups = caseSrv.get(caze).allObservables.toSeq.groupBy(o => (o.dataType, o.data, o.attachmentId)).values.toSeq
          results <- groups.toTry { group =>
            val kept    = group.minBy(_._createdAt.getTime)
            val others  = group.filterNot(_._id == kept._id)
            val tags    = (kept.tags ++ others.flatMap(_.tags)).distinct
            val ioc     = group.exists(_.ioc)
            val sighted = group.exists(_.sighted)
            // The kept observable is written only when the union of tags, or the merged IOC or
            // sighted flags, differ from its own.
            val changed = tags != kept.tags || ioc != kept.ioc || sighted != kept.sighted
            // Each group yields (1, 0, n) if the kept observable was unchanged and (0, 1, n) if it
            // changed, where n is the number deleted. For example, three copies where one other
            // copy has an extra tag give (0, 1, 2).
            for {
              _ <-
                if (changed) observableSrv.get(kept).update(_.tags, tags).update(_.ioc, ioc).update(_.sighted, sighted).markUpdated.getOrFail("Observable")
                else Success(kept)
              _ <- others.toTry(observableSrv.delete)
            } yield (if (changed) 0 else 1, if (changed) 1 else 0, others.size)
          }
        } yield OutputMergeCases(results.map(_._1).sum, results.map(_._2).sum, results.map(_._3).sum)
      }

  val manageCaseAccess: AuthCallableAction[(EntityIdOrName, InputManageCaseAccess), Unit] =
    withEndpoint(CaseEndpoints.manageCaseAccess)
      .authTransaction(db) { implicit request => implicit graph =>
        val (idOrName, input) = request.body
        setAccess(idOrName, input.access)
      }

  val bulkManageCaseAccess: AuthCallableAction[WithIds[InputManageCaseAccess], Unit] =
    withEndpoint(CaseEndpoints.bulkManageCaseAccess)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          cases <- request.body.ids.toTry(caseSrv.get(_).visible.getOrFail("Case"))
          // All the cases must have the same current access, so a mix of organisation and user
          // access is refused before any change.
          _ <-
            if (cases.map(_.accessWithDefault).distinct.size > 1) Failure(BadRequestError("All the cases must have the same access"))
            else Success(())
          // setAccess reads each case again by its id.
          _ <- cases.toTry(c => setAccess(c._id, request.body.value.access))
        } yield ()
      }

  val changeCaseOwnership: AuthCallableAction[(EntityIdOrName, InputChangeCaseOwnership), Unit] =
    withEndpoint(CaseEndpoints.changeCaseOwnership)
      .authTransaction(db) { implicit request => implicit graph =>
        val (idOrName, input) = request.body
        for {
          caze       <- caseSrv.get(idOrName).can(Permissions.changeCaseOwnership).getOrFail("Case")
          ownerShare <- caseSrv.get(caze).share.has(_.owner, true).getOrFail("Share")
          current    <- organisationSrv.current.getOrFail("Organisation")
          // The new owner must be an organisation linked to the current one.
          target     <- organisationSrv.current.links.get(input.organisation).getOrFail("Organisation")
          orgAdmin   <- profileSrv.getByName(Profile.orgAdmin.name).getOrFail("Profile")
          // A target that already has a share gets the org-admin profile on it. Otherwise a new
          // non-owner share is created with that profile, and it is made owner below.
          newOwner <- shareSrv.get(caze, target._id).headOption() match {
            case Some(share) => setShareProfile(share, orgAdmin).map(_ => share)
            case None        => shareSrv.shareCase(owner = false, caze, target, orgAdmin)
          }
          // Rules missing from the input fall back to the defaults of the target organisation.
          _ <- shareSrv
            .get(newOwner)
            .update(_.owner, true)
            .update(_.taskRule, input.taskRule.getOrElse(target.taskRule))
            .update(_.observableRule, input.observableRule.getOrElse(target.observableRule))
            .getOrFail("Share")
          // With keepProfile, the old owner keeps its share with that profile but stops being
          // owner. Without it, the share is removed and the current organisation leaves
          // organisationIds.
          _ <- input.keepProfile match {
            case Some(profileName) =>
              profileSrv
                .get(profileName)
                .getOrFail("Profile")
                .flatMap(profile => setShareProfile(ownerShare, profile))
                .flatMap(_ => shareSrv.get(ownerShare).update(_.owner, false).getOrFail("Share"))
            case None =>
              Try(shareSrv.get(ownerShare).remove())
                .flatMap(_ => caseSrv.get(caze).removeValueFromSet(_.organisationIds, current._id).getOrFail("Case"))
          }
          // Runs last, once the shares are settled.
          _ <- caseSrv.get(caze).update(_.owningOrganisation, target._id).markUpdated.getOrFail("Case")
        } yield ()
      }

  val bulkApplyCaseTemplate: AuthCallableAction[WithIds[InputApplyCaseTemplate], Unit] =
    withEndpoint(CaseEndpoints.bulkApplyCaseTemplate)
      .authTransaction(db) { implicit request => implicit graph =>
        val input = request.body.value
        for {
          template <- caseTemplateSrv.get(input.caseTemplate).visible.richCaseTemplate.getOrFail("CaseTemplate")
          // Every case is checked for updateCase before the template is applied to any of them.
          cases    <- request.body.ids.toTry(caseSrv.get(_).can(Permissions.updateCase).getOrFail("Case"))
          _        <- cases.toTry(applyCaseTemplate(_, template, input))
        } yield ()
      }

  private def applyCaseTemplate(caze: Case with Entity, template: RichCaseTemplate, input: InputApplyCaseTemplate)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] = {
    def when[A](cond: Boolean, value: => Option[A]): Option[A] = if (cond) value else None
    // Only the parts flagged in the input are set; for example, prefix "[X]" and title "Phishing"
    // give "[X] Phishing". A template value that the DTO enum does not accept is left out. Tags
    // are added, and custom fields are set without deleting those absent from the template.
    val patch = InputUpdateCase(
      title = when(input.updateTitlePrefix, template.titlePrefix.map(p => s"$p ${caze.title}")).map(refine),
      description = when(input.updateDescription, template.description).map(refine),
      severity = when(input.updateSeverity, template.severity.flatMap(org.cyvetra.thehive.dto.Severity.withValueOpt)),
      tlp = when(input.updateTlp, template.tlp.flatMap(org.cyvetra.thehive.dto.Tlp2.withValueOpt)),
      pap = when(input.updatePap, template.pap.flatMap(org.cyvetra.thehive.dto.Pap.withValueOpt)),
      flag = when(input.updateFlag, Some(template.flag)),
      addTags = when(input.updateTags, Some(template.tags.map(refine[org.cyvetra.thehive.dto.FormatString128]).toSet)),
      customFields = when(
        input.updateCustomFields,
        Some(PatchCustomFields(template.customFields.map(cf => InputCustomFieldValue(refine(cf.name), cf.jsonValue, cf.order)), deleteAbsentFields = false))
      )
    )
    // A template task is created only when some entry of importTasks names it, by id or by title.
    val tasks = template.tasks.filter(t => input.importTasks.exists(_.fold(_ == t._id, _ == t.title)))
    for {
      _ <- caseSrv.update(caze, modelUpdater.fromPatch(patch))
      _ <- tasks.toTry(t => taskSrv.createInCase(Task(t.title, t.group, t.description, flag = t.flag, order = t.order, mandatory = t.mandatory), caze))
    } yield ()
  }

  /** A string of the template as a refined string of the patch (the template's values already fit) */
  private def refine[F](value: String): eu.timepit.refined.api.Refined[String, F] = eu.timepit.refined.api.Refined.unsafeApply[String, F](value)

  private def setShareProfile(share: Share with Entity, profile: Profile with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    // Existing profile edges are removed first, so if the creation succeeds the share ends with
    // only the new profile.
    shareSrv.get(share).outE[ShareProfile].remove()
    shareSrv.shareProfileSrv.create(ShareProfile(), share, profile).map(_ => ())
  }

  private def checkAccessCapability(access: Option[Access]): Try[Unit] =
    if (access.forall(_ == Access.OrganisationAccess) || capabilitySrv.hasCapability(TheHiveCapabilitiesDefs.caseAccess)) Success(())
    else Failure(AuthorizationError(s"Invalid license: restricting the access of a case requires the capability ${TheHiveCapabilitiesDefs.caseAccess.name}"))

  /**
   * Sets the access of the case. Restricting it to some users needs the permission restrictCase, opening
   * it to external users externalCase, and going from one to the other directly is refused.
   */
  private def setAccess(idOrName: EntityIdOrName, access: org.cyvetra.thehive.dto.Access)(implicit graph: Graph, authContext: AuthContext): Try[Unit] = {
    // toModelAccess splits the DTO access into the model access and its set of users.
    val (newAccess, users) = toModelAccess(access)
    def restricted(a: Access) = a == Access.UserAccess
    for {
      caze <- caseSrv.get(idOrName).visible.getOrFail("Case")
      current = caze.accessWithDefault
      // For example, a change from user access to an external access is refused; it must pass
      // through an access that is neither.
      _ <-
        if ((restricted(current) && Access.isExternal(newAccess)) || (Access.isExternal(current) && restricted(newAccess)))
          Failure(BadRequestError(s"The access of case #${caze.number} can't change from $current to $newAccess directly"))
        else Success(())
      // Both the old and the new access count, so lifting a restriction also needs restrictCase,
      // and leaving external access also needs externalCase.
      _ <-
        if ((restricted(current) || restricted(newAccess)) && !authContext.isPermitted(Permissions.restrictCase))
          Failure(AuthorizationError(s"You are not allowed to restrict the access of case #${caze.number}"))
        else if ((Access.isExternal(current) || Access.isExternal(newAccess)) && !authContext.isPermitted(Permissions.externalCase))
          Failure(AuthorizationError(s"You are not allowed to give external access to case #${caze.number}"))
        else Success(())
      // A case without an assignee only needs the caller among the users, because forall on None
      // is true.
      _ <-
        if (restricted(newAccess) && !(users.contains(authContext.userId) && caze.assignee.forall(users.contains)))
          Failure(BadRequestError("The users of a restricted case must include you and its assignee"))
        else Success(())
      _ <- caseSrv.update(caze, accessUpdater.fromPatch(Some(newAccess) -> users))
    } yield ()
  }

  private val accessUpdater: ModelUpdater[Case, (Option[Access], Set[String])] =
    ModelUpdaterBuilder[Case, (Option[Access], Set[String])](Case.model)
      .withUpdateField(p => Some(p._1), _.access)
      .withUpdateField(p => Some(p._2), _.accessUsers)
      .build

  private def updateCase(idOrName: EntityIdOrName, patch: InputUpdateCase)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    for {
      caze <- caseSrv.get(idOrName).visible.getOrFail("Case")
      _    <- caseSrv.update(caze, modelUpdater.fromPatch(patch))
      // The task and observable rules are set on the shares that caseSrv.share selects, not on the
      // case vertex.
      _ <- patch.taskRule.fold[Try[Unit]](Success(()))(rule => Try(caseSrv.get(caze).share.update(_.taskRule, rule).iterate()))
      _ <- patch.observableRule.fold[Try[Unit]](Success(()))(rule => Try(caseSrv.get(caze).share.update(_.observableRule, rule).iterate()))
    } yield ()

  /**
   * Shared by the similarCases and linkedCases queries.
   */
  private lazy val similarCasesQuery =
    Query[Traversal.V[Case], Traversal[RichSimilarCase, Any, Converter[RichSimilarCase, Any]]](
      "similarCases",
      (cases, authContext) => cases.similarCases(caseSrv, observableSrv, None, None)(authContext)
    )

  /** The cases that share observables with the case, with those observables */
  val similarCaseLinks: AuthCallableAction[EntityIdOrName, Source[OutputCaseWithLinks, _]] =
    withEndpoint(CaseEndpoints.similarCases).authRoTransaction(db) { implicit request => implicit graph =>
      // The whole list is computed inside the transaction and then wrapped in a Source.
      caseSrv
        .get(request.body)
        .visible
        .getOrFail("Case")
        .map(caze => Source(caseSrv.get(caze).similarCases(caseSrv, observableSrv, None, None).toSeq.map(similarCaseOutput.toValue)))
    }

  /** The observables of the case (not ignored by the similarity) that the other case or alert also has, 100 at most */
  val similarObservables: AuthCallableAction[(EntityIdOrName, EntityId), Seq[OutputObservable]] =
    withEndpoint(CaseEndpoints.similarObservablesBetweenCaseAndAnotherCaseOrAlert).authRoTransaction(db) { implicit request => implicit graph =>
      val (caseId, otherId) = request.body
      caseSrv.get(caseId).visible.getOrFail("Case").map { caze =>
        observableUtils.sharedWith(caseSrv.get(caze).observables, otherId).map(_.toOutput)
      }
    }

  /**
   * Delete passes through unchanged, while an Update has its value mapped, for example to take the
   * string out of a refined value.
   */
  private def mapUpdate[A, B](value: Option[UpdateOrDelete[A]])(f: A => B): Option[UpdateOrDelete[B]] =
    value.map {
      case UpdateOrDelete.Update(v) => UpdateOrDelete.Update(f(v))
      case UpdateOrDelete.Delete    => UpdateOrDelete.Delete
    }

  /**
   * The new status sets the stage, the dates of the stages reached for the first time and the durations of the SLA
   * steps that they end (from the base times of SlaEvaluator): leaving New ends triage and acknowledgement, a closure
   * the resolution
   */
  private def setStatus(value: String, caze: Case with Entity, graph: Graph, authContext: AuthContext): Try[JsObject] = {
    implicit val g: Graph = graph
    // The returned JSON holds the status value and the stage name, and it is what the model
    // updater receives for this field.
    caseStatusSrv.get(EntityIdOrName(value)).getOrFail("CaseStatus").flatMap { status =>
      val now            = new Date
      // Any status outside the New stage marks the moment the case was handled.
      val handled        = if (status.stage != CaseStage.New) Some(now.getTime) else None
      // The in-progress date is set once, the first time an InProgress status is reached, and is
      // kept afterwards.
      val inProgressDate = caze.inProgressDate.orElse(if (status.stage == CaseStage.InProgress) Some(now) else None)
      // The closed date is kept if the case was already closed, set to now on a first closure, and
      // cleared by any status that is not closed.
      val closedDate     = if (status.stage == CaseStage.Closed) caze.closedDate.orElse(Some(now)) else None
      // Resolution is measured from the earlier of the in-progress date and the alert's
      // in-progress date.
      val resolveBase    = List(inProgressDate, caze.alertInProgressDate).flatten.minByOption(_.getTime)
      // Triage and acknowledgement times are computed once and then kept: newDate at 10:00 and a
      // first non-New status at 10:30 give 1,800,000 ms of triage. Resolution time is recomputed
      // on every change and needs both a closed date and a base, so reopening clears it.
      caseSrv
        .get(caze)
        .update(_.status, status.value)
        .update(_.stage, status.stage)
        .update(_.inProgressDate, inProgressDate)
        .update(_.closedDate, closedDate)
        .update(_.timeToTriage, caze.timeToTriage.orElse(handled.map(_ - caze.newDate.getTime)))
        .update(_.timeToAcknowledge, caze.timeToAcknowledge.orElse(handled.map(_ - caze.alertDate.getOrElse(caze.startDate).getTime)))
        .update(_.timeToResolve, for (closed <- closedDate; base <- resolveBase) yield closed.getTime - base.getTime)
        .update(_.endDate, if (status.stage == CaseStage.Closed) caze.endDate.orElse(Some(now)) else caze.endDate)
        .getOrFail("Case")
        .flatMap { updated =>
          // The old status edges are removed before the edge to the new status is created.
          caseSrv.get(caze).outE[CaseCaseStatus].remove()
          caseSrv.caseCaseStatusSrv.create(CaseCaseStatus(), updated, status)(graph, authContext)
        }
        .map(_ => Json.obj("status" -> status.value, "stage" -> status.stage.entryName))
    }
  }

  private def setCustomFields(patch: PatchCustomFields, caze: Case with Entity, graph: Graph): Try[JsObject] = {
    implicit val g: Graph = graph
    val vertex            = graph.VV(caze._id).head
    // With deleteAbsentFields, the given values replace the whole set. Otherwise each value is
    // updated on its own, with its order, and the other values stay.
    if (patch.deleteAbsentFields)
      caseSrv.setCustomFields(vertex, JsObject(patch.values.map(v => v.name.value -> v.value))).map(c => Json.obj("customFields" -> c))
    else
      patch
        .values
        .toTry(v => caseSrv.updateCustomField(vertex, v.name.value, v.value, v.order))
        .map(values => Json.obj("customFields" -> JsObject(values.map(v => v.name -> v.jsonValue))))
  }

  private def setAssignee(login: Option[String], caze: Case with Entity, graph: Graph, authContext: AuthContext): Try[JsObject] = {
    implicit val g: Graph = graph
    // No login clears the assignee. An unknown login fails with a not-found error and changes
    // nothing.
    login
      .map(l => userSrv.getByName(l).getOrFail("User"))
      .flip
      .flatMap(user => caseSrv.get(caze).update(_.assignee, user.map(_.login)).getOrFail("Case"))
      .map(_ => Json.obj("assignee" -> login))
  }

  private def changeTags(add: Set[String], remove: Set[String], caze: Case with Entity, graph: Graph)(implicit authContext: AuthContext): Try[JsObject] = {
    implicit val g: Graph = graph
    // For example, tags [a, b] with remove {b} and add {c} give [a, c]. The added tags are first
    // created as free tags of the owning organisation.
    val tags              = (caze.tags.filterNot(remove.contains) ++ add).distinct
    caseSrv.tagSrv.createFreeTags(caze.owningOrganisation, add.toSeq).flatMap(_ => caseSrv.get(caze).update(_.tags, tags).getOrFail("Case")).map(_ => Json.obj("tags" -> tags))
  }

  /**
   * Two steps write tags. A tags patch replaces the whole set, because all the current tags are
   * passed as tags to remove. The addTags and removeTags step runs only when one of them is
   * present, and an absent one counts as empty.
   */
  private val modelUpdater: ModelUpdater[Case, InputUpdateCase] =
    ModelUpdaterBuilder[Case, InputUpdateCase](Case.model)
      .withUpdateField(_.title.map(_.value), _.title)
      .withUpdateField(_.description.map(_.value), _.description)
      .withUpdateField(_.severity.map(_.value), _.severity)
      .withUpdateField(_.startDate, _.startDate)
      .withUpdateField(_.endDate, _.endDate)
      .withUpdateCustomFromOption[Set[String]](_.tags.map(_.map(_.value)), "tags", (tags, caze, graph, authContext) => changeTags(tags, caze.tags.toSet, caze, graph)(authContext))
      .withUpdateField(_.flag, _.flag)
      .withUpdateField(_.tlp.map(_.value), _.tlp)
      .withUpdateField(_.pap.map(_.value), _.pap)
      .withUpdateField(p => mapUpdate(p.summary)(_.value), _.summary)
      .withUpdateField(_.impactStatus, _.impactStatus)
      .withUpdateCustomFromOption[String](_.status.map(_.value), "status", setStatus)
      .withUpdateCustomFromUpdateOrDelete[String](p => mapUpdate(p.assignee)(_.value), "assignee", setAssignee)
      .withUpdateCustomFromOption[PatchCustomFields](_.customFields, "customFields", (patch, caze, graph, _) => setCustomFields(patch, caze, graph))
      .withUpdateCustomFromOption[(Set[String], Set[String])](
        p => if (p.addTags.isEmpty && p.removeTags.isEmpty) None else Some(p.addTags.getOrElse(Set.empty).map(_.value) -> p.removeTags.getOrElse(Set.empty).map(_.value)),
        "tags",
        { case ((add, remove), caze, graph, authContext) => changeTags(add, remove, caze, graph)(authContext) }
      )
      .build
}
