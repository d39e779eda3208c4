/*
 * Serves the alert endpoints: the listAlert and getAlert queries with their projections, creation,
 * update, follow, deletion (also in bulk), and import of an alert in a new or existing case. Each
 * action runs in a transaction and chains service calls returning Try, so the first failure in a
 * for-comprehension skips the later steps. createCase and importAlert both call notImported before
 * copyInCase. copyInCase copies observables, procedures and attachments and only then links the
 * alert to the case. Field patches go through modelUpdater, where status and tag changes use
 * changeStatus and changeTags.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, ModelUpdater, ModelUpdaterBuilder}
import org.cyvetra.scalligraph.models.{Database, Entity, UpdateOrDelete}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, CreateError, EntityId, EntityIdOrName, EntityIdOrNameQueryParam, RichOptionTry, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.{AlertEndpoints, WithIds}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import play.api.libs.json.{JsNull, JsNumber, JsObject, JsValue, Json}

import java.util.{Date, Map => JMap}
import scala.util.{Failure, Success, Try}

/**
 * The alerts of the organisation: their creation with their observables and procedures, and their
 * import in a case (a new one or an existing one), which copies their observables, procedures and
 * attachments in it.
 */
class AlertCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    alertSrv: AlertSrv,
    alertStatusSrv: AlertStatusSrv,
    caseSrv: CaseSrv,
    caseTemplateSrv: CaseTemplateSrv,
    observableTypeSrv: ObservableTypeSrv,
    attachmentSrv: AttachmentSrv,
    procedureSrv: ProcedureSrv,
    patternSrv: PatternSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    userSrv: UserSrv,
    observableUtils: ObservableUtils,
    observableSrv: ObservableSrv,
    implicit val httpContextConfig: HttpContextConfig
) extends BaseCtrl
    with QueryableCtrl
    with BaseRenderer[Alert]
    with TheHiveOps {

  /** The most alerts merged in a case at once */
  val maxMergeInCase: Int = 50

  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(
    create,
    get,
    update,
    bulkUpdate,
    createCase,
    followAlert,
    unfollowAlert,
    delete,
    bulkDelete,
    similarObservables,
    mergeWithCase,
    importInCase,
    bulkMergeWithCase,
    fixCaseLink
  )

  override val entityName: String = "alert"
  /**
   * Lists only the alerts visible to the caller's auth context.
   */
  override val initialQuery: Query =
    Query.init[Traversal.V[Alert]]("listAlert", (graph, authContext) => alertSrv.startTraversal(graph).visible(authContext))
  /**
   * When extraData contains "total", RangeQuery also counts the whole result, and "total" is
   * removed before the renderer sees it. So Set(total, status) counts the total and renders only
   * status. Each item is projected with its observable count and the extra data JSON.
   */
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Alert]] {
      case OutputParam(from, to, extraData) =>
        RangeQuery(from, to, extraData.contains("total")) { (traversal, _) =>
          traversal.richAlertWithCustomRenderer(_.project(_.by(_.observables.count).by(alertStatsRenderer(extraData - "total"))))
        }
    }
  /**
   * Uses the same projection as the pages, with no extra data.
   */
  override val outputQuery: Query =
    Query.output[(RichAlert, (Long, JsObject)), Traversal.V[Alert]](_.richAlertWithCustomRenderer(_.project(_.by(_.observables.count).by(alertStatsRenderer(Set.empty)))))

  /** By id or by reference: "type;source;sourceRef" */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Alert]](
    "getAlert",
    (idOrNameParam, graph, authContext) => getAlert(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  override val publicProperties: PublicProperties = properties.alert
  /**
   * Only the case query filters on visibility. The other queries follow the alert's edges as they
   * are.
   */
  override def extraQueries: Seq[ParamQuery[_]] =
    Seq(
      Query[Traversal.V[Alert], Traversal.V[Case]]("case", (alerts, authContext) => alerts.`case`.visible(authContext)),
      Query[Traversal.V[Alert], Traversal.V[Observable]]("observables", (alerts, _) => alerts.observables),
      Query[Traversal.V[Alert], Traversal.V[Procedure]]("procedures", (alerts, _) => alerts.procedures),
      Query[Traversal.V[Alert], Traversal.V[Comment]]("comments", (alerts, _) => alerts.comments),
      Query[Traversal.V[Alert], Traversal.V[Attachment]]("attachments", (alerts, _) => alerts.attachments),
      Query[Traversal.V[Alert], Traversal[RichSimilarCase, Any, Converter[RichSimilarCase, Any]]](
        "similarCases",
        (alerts, authContext) => alerts.similarCases(caseSrv, observableSrv, None, None)(authContext)
      ),
      Query[Traversal.V[Alert], Traversal[LightSimilarCase, Any, Converter[LightSimilarCase, Any]]](
        "similarCasesLight",
        (alerts, authContext) => alerts.similarCasesLight(1000, 100, 10, caseSrv, observableSrv, None, None)(authContext)
      )
    )

  /**
   * A name must split on ';' into exactly three parts. "a;b;c" looks up type a, source b and
   * sourceRef c. "a;b" or "a;b;c;d" give an empty traversal, so the caller sees not-found rather
   * than a format error.
   */
  private def getAlert(idOrName: EntityIdOrName)(implicit graph: Graph): Traversal.V[Alert] =
    idOrName.fold(
      id => alertSrv.startTraversal.getByIds(id),
      name =>
        name.split(';') match {
          case Array(tpe, source, sourceRef) => alertSrv.startTraversal.getBySourceId(tpe, source, sourceRef)
          case _                             => alertSrv.startTraversal.empty
        }
    )

  /** The extra data of the pages: procedureCount, status (with its stage and colour) and caseNumber */
  def alertStatsRenderer(extraData: Set[String]): Traversal.V[Alert] => JsTraversal = { implicit traversal =>
    baseRenderer(
      extraData,
      traversal,
      {
        case (f, "procedureCount") => addData("procedureCount", f)(_.procedures.count.domainMap[JsValue](JsNumber(_)))
        // The status edges are folded into a list. With none the value is null; otherwise the
        // first status gives its value, stage and colour.
        case (f, "status") =>
          addData("status", f)(
            _.status.fold.domainMap[JsValue](_.headOption.fold[JsValue](JsNull)(s => Json.obj("value" -> s.value, "stage" -> s.stage.toString, "colour" -> s.colour)))
          )
        // caseNumber is the number of the linked case, or null when the alert is in no case.
        case (f, "caseNumber") => addData("caseNumber", f)(_.`case`.value(_.number).fold.domainMap[JsValue](_.headOption.fold[JsValue](JsNull)(JsNumber(_))))
      }
    )
  }

  /**
   * observableCount comes from a count of the alert's observables in the same graph, replacing the
   * value toOutput gives.
   */
  private def output(richAlert: RichAlert)(implicit graph: Graph): OutputAlert =
    richAlert.toOutput.copy(observableCount = alertSrv.get(richAlert.alert).observables.getCount())

  /**
   * Fails when no custom field has that name. setValue checks the input value against the field's
   * type and keeps the given order.
   */
  private def customFieldValue(input: InputCustomFieldValue)(implicit graph: Graph): Try[CustomFieldValue] =
    customFieldSrv
      .getOrFail(EntityIdOrName(input.name.value))
      .flatMap(customField => customField.`type`.setValue(CustomFieldValue(customField.name, customField.`type`, input.order), input.value))

  /** Creates the alert with its observables (those it has twice once) and procedures */
  val create: AuthCallableAction[InputCreateAlert, OutputAlert] =
    // Steps run in order: organisation, all custom field values, the alert, then its observables
    // and procedures. A bad custom field therefore fails before any alert exists. An observable
    // failing with CreateError is skipped as Nil; any other observable error, and any procedure
    // error, fails the request.
    withEndpoint(AlertEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val input = request.body
        for {
          organisation <- organisationSrv.current.getOrFail("Organisation")
          customFields <- input.customFields.toTry(customFieldValue)
          richAlert    <- alertSrv.create(input.toAlert(customFields), organisation, None, None)
          _ <- input.observables.toTry { inputObservable =>
            observableUtils
              .observableType(inputObservable, None)
              .flatMap(observableUtils.observablesInAlert(richAlert.alert, inputObservable, _))
              .recover { case _: CreateError => Nil }
          }
          _ <- input.procedures.toTry { inputProcedure =>
            patternSrv
              .getWithTactic(inputProcedure.patternId, inputProcedure.tactic.map(_.value))
              .flatMap {
                // The tactic's shortName is stored in the procedure. The pattern and tactic
                // themselves are passed on for the links.
                case (pattern, tactic) => procedureSrv.createInAlert(inputProcedure.toProcedure(tactic.map(_.shortName)), richAlert.alert, pattern, tactic)
              }
          }
        } yield output(richAlert)
      }

  val get: AuthCallableAction[EntityIdOrName, OutputAlert] =
    withEndpoint(AlertEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        alertSrv.get(request.body).visible.richAlert.getOrFail("Alert").map(output)
      }

  /**
   * The alert must be found with the updateAlert permission for the current user. A missing alert
   * and a missing permission both end in getOrFail's failure.
   */
  private def updateAlert(alertId: EntityIdOrName, patch: InputUpdateAlert)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    alertSrv
      .get(alertId)
      .can(Permissions.updateAlert)
      .getOrFail("Alert")
      .flatMap(alert => alertSrv.update(alert, modelUpdater.fromPatch(patch)))
      .map(_ => ())

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateAlert), Unit] =
    withEndpoint(AlertEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        updateAlert(request.body._1, request.body._2)
      }

  val bulkUpdate: AuthCallableAction[WithIds[InputUpdateAlert], Unit] =
    withEndpoint(AlertEndpoints.bulkUpdate)
      .authTransaction(db) { implicit request => implicit graph =>
        // The same patch is applied to each id in turn within one transaction. The first failing
        // id fails the request.
        request.body.ids.toTry(updateAlert(_, request.body.value)).map(_ => ())
      }

  val followAlert: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(AlertEndpoints.followAlert)
      .authTransaction(db) { implicit request => implicit graph =>
        // The patch sets only follow, so no other field is touched.
        updateAlert(request.body, InputUpdateAlert(follow = Some(true)))
      }

  val unfollowAlert: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(AlertEndpoints.unfollowAlert)
      .authTransaction(db) { implicit request => implicit graph =>
        updateAlert(request.body, InputUpdateAlert(follow = Some(false)))
      }

  private def deleteAlert(alertId: EntityIdOrName)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    // Needs the deleteAlert permission, and a missing alert fails the same way as in updateAlert.
    alertSrv.get(alertId).can(Permissions.deleteAlert).getOrFail("Alert").flatMap(alertSrv.delete).map(_ => ())

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(AlertEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        deleteAlert(request.body)
      }

  val bulkDelete: AuthCallableAction[WithIds[Unit], Unit] =
    withEndpoint(AlertEndpoints.bulkDelete)
      .authTransaction(db) { implicit request => implicit graph =>
        request.body.ids.toTry(deleteAlert).map(_ => ())
      }

  /** The observables of the alert (not ignored by the similarity) that the other alert or case also has, 100 at most */
  val similarObservables: AuthCallableAction[(EntityIdOrName, EntityId), Seq[OutputObservable]] =
    withEndpoint(AlertEndpoints.similarObservablesBetweenAlertAndAnotherAlertOrCase)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // The alert is matched by id or name and must be visible. The other entity is given by id
        // only.
        val (alertId, otherId) = request.body
        alertSrv.get(alertId).visible.getOrFail("Alert").map { alert =>
          observableUtils.sharedWith(alertSrv.get(alert).observables, otherId).map(_.toOutput)
        }
      }

  private def notImported(alert: Alert with Entity)(implicit graph: Graph): Try[Unit] =
    // The test is whether the alert has a case edge. It keeps an alert from being copied into a
    // second case and from being linked again by fixCaseLink.
    if (alertSrv.get(alert).`case`.exists()) Failure(BadRequestError(s"The alert ${alert._id} is already imported in a case"))
    else Success(())

  /**
   * Copies the observables (except those the case already has), procedures and attachments of the
   * alert in the case, and links the alert to the case (status Imported).
   */
  private def copyInCase(alert: Alert with Entity, caze: Case with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    for {
      // Observables take the case's access and access users. A data observable is skipped when the
      // case already has one with the same data type and data. An attachment observable is skipped
      // when the case already has that attachmentId; otherwise the attachment is duplicated with
      // the case's access and the new observable uses the copy.
      _ <- alertSrv.get(alert).observables.richObservable.toSeq.toTry { richObservable =>
        val observable = richObservable.observable.copy(access = caze.access, accessUsers = caze.accessUsers)
        richObservable.dataOrAttachment match {
          case Left(data) =>
            if (caseSrv.get(caze).allObservables.has(_.dataType, richObservable.dataType).hasEq(_.data, data).exists()) Success(())
            else caseSrv.createObservable(caze, observable, data).map(_ => ())
          case Right(attachment) =>
            if (caseSrv.get(caze).allObservables.attachments.has(_.attachmentId, attachment.attachmentId).exists()) Success(())
            else
              attachmentSrv
                .duplicate(attachment.name, attachment.contentType, attachment.attachmentId, caze.accessWithDefault, caze.accessUsers)
                .flatMap(caseSrv.createObservable(caze, observable, _))
                .map(_ => ())
        }
      }
      // Procedures with no pattern are skipped. The others are created in the case with the same
      // values and tactic.
      _ <- alertSrv.get(alert).procedures.richProcedure.toSeq.toTry { richProcedure =>
        richProcedure.pattern.fold[Try[Unit]](Success(())) { pattern =>
          procedureSrv.createInCase(richProcedure.procedure.copy(), caze, pattern, richProcedure.tactic).map(_ => ())
        }
      }
      // Each alert attachment is duplicated with the case's access and linked to the case by a
      // CaseAttachment edge.
      _ <- alertSrv.get(alert).attachments.toSeq.toTry { attachment =>
        attachmentSrv
          .duplicate(attachment.name, attachment.contentType, attachment.attachmentId, caze.accessWithDefault, caze.accessUsers)
          .flatMap(caseSrv.caseAttachmentSrv.create(CaseAttachment(), caze, _))
      }
      // Runs last, so the alert is linked only after every copy succeeded.
      _ <- alertSrv.importInCase(alert, caze)
    } yield ()

  /** The case of the alert: what the input gives, else what the alert has */
  private def caseOf(alert: Alert with Entity, input: InputCreateCaseFromAlert, customFields: Seq[CustomFieldValue]): Case =
    // Tags given in the input replace the alert's rather than adding to them. Status defaults to
    // the new status and startDate to now. timeToQualify is the time since the alert's newDate in
    // milliseconds: a newDate 60000 ms before now gives 60000.
    Case(
      title = input.title.fold(alert.title)(_.value),
      description = input.description.fold(alert.description)(_.value),
      severity = input.severity.fold(alert.severity)(_.value),
      startDate = input.startDate.getOrElse(new Date),
      endDate = input.endDate,
      flag = input.flag.getOrElse(false),
      tlp = input.tlp.fold(alert.tlp)(_.value),
      pap = input.pap.fold(alert.pap)(_.value),
      status = input.status.fold(CaseStatus.new_.value)(_.value),
      summary = input.summary.map(_.value).orElse(alert.summary),
      tags = input.tags.fold(alert.tags)(_.map(_.value).toSeq),
      assignee = None,
      customFields = customFields,
      alertDate = Some(alert.date),
      alertNewDate = Some(alert.newDate),
      alertInProgressDate = alert.inProgressDate,
      alertImportedDate = Some(new Date),
      timeToQualify = Some(System.currentTimeMillis() - alert.newDate.getTime)
    )

  /**
   * Without a body, an empty InputCreateCaseFromAlert makes the case from the alert's own values.
   * The alert needs the importAlert permission and must not be in a case yet.
   */
  val createCase: AuthCallableAction[(EntityIdOrName, Option[InputCreateCaseFromAlert]), OutputCase] =
    withEndpoint(AlertEndpoints.createCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (alertId, inputOption) = request.body
        val input                  = inputOption.getOrElse(InputCreateCaseFromAlert())
        for {
          alert <- alertSrv.get(alertId).can(Permissions.importAlert).getOrFail("Alert")
          _     <- notImported(alert)
          // The template named in the input wins over the alert's. flip turns the Option of Try
          // into a Try of Option, so no name means no template, while an unknown name fails the
          // request.
          caseTemplate <-
            input
              .caseTemplate
              .map(_.value)
              .orElse(alert.caseTemplate)
              .map(name => caseTemplateSrv.get(EntityIdOrName(name)).richCaseTemplate.getOrFail("CaseTemplate"))
              .flip
          // Custom fields in the input replace the alert's as a whole. Without them, the alert's
          // values are reused.
          customFields <- input.customFields.fold[Try[Seq[CustomFieldValue]]](Success(alert.customFields))(_.toTry(customFieldValue))
          assignee     <- input.assignee.map(login => userSrv.get(EntityIdOrName(login.value)).getOrFail("User")).flip
          richCase <-
            caseSrv.create(caseOf(alert, input, customFields), assignee, caseTemplate, None, None, Map.empty, input.taskRule, input.observableRule)
          _       <- copyInCase(alert, richCase.`case`)
          // The case is read again after copyInCase, so the output is built from the case as it is
          // after the copies.
          created <- caseSrv.get(richCase.`case`).richCase.getOrFail("Case")
        } yield created.toOutput
      }

  /** Imports the alert in the case; merging also appends its description to the case's */
  private def importAlert(alertId: EntityIdOrName, caseId: EntityIdOrName, merge: Boolean)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichCase] =
    // Needs importAlert on the alert and updateCase on the case. With merge, case description D
    // and an alert with source s, sourceRef r, title T and description " x " give "D\n\n### Merged
    // with alert s r: T\n\nx". Tags become the case tags followed by the alert's new ones, without
    // duplicates.
    for {
      alert <- alertSrv.get(alertId).can(Permissions.importAlert).getOrFail("Alert")
      _     <- notImported(alert)
      caze  <- caseSrv.get(caseId).can(Permissions.updateCase).getOrFail("Case")
      _     <- copyInCase(alert, caze)
      description =
        if (merge) s"${caze.description}\n\n### Merged with alert ${alert.source} ${alert.sourceRef}: ${alert.title}\n\n${alert.description.trim}"
        else caze.description
      updated  <- caseSrv.get(caze).update(_.tags, (caze.tags ++ alert.tags).distinct).update(_.description, description).markUpdated.getOrFail("Case")
      richCase <- caseSrv.get(updated).richCase.getOrFail("Case")
    } yield richCase

  val mergeWithCase: AuthCallableAction[(EntityIdOrName, EntityIdOrName), OutputCase] =
    withEndpoint(AlertEndpoints.mergeWithCase)
      .authTransaction(db) { implicit request => implicit graph =>
        importAlert(request.body._1, request.body._2, merge = true).map(_.toOutput)
      }

  val importInCase: AuthCallableAction[(EntityIdOrName, EntityIdOrName), OutputCase] =
    withEndpoint(AlertEndpoints.importInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        importAlert(request.body._1, request.body._2, merge = false).map(_.toOutput)
      }

  val bulkMergeWithCase: AuthCallableAction[InputAlertsMergeWithCase, OutputCase] =
    withEndpoint(AlertEndpoints.bulkMergeWithCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val InputAlertsMergeWithCase(alertIds, caseId) = request.body
        // More than maxMergeInCase ids, or none, fail before any import. importAlert reads the
        // case afresh for each alert, so descriptions and tags pile up. The output is the case
        // after the last merge.
        if (alertIds.size > maxMergeInCase) Failure(BadRequestError(s"At most $maxMergeInCase alerts can be merged in a case at once"))
        else if (alertIds.isEmpty) Failure(BadRequestError("No alert to merge"))
        else alertIds.toTry(importAlert(_, caseId, merge = true)).map(_.last.toOutput)
      }

  /** Links the alert to the case, if it has no case */
  val fixCaseLink: AuthCallableAction[InputAlertFixCaseLink, Unit] =
    // This only links: unlike the imports, it copies nothing and does not go through importInCase.
    // It adds the AlertCase edge and sets caseId, and the alert must exist and have no case yet.
    withEndpoint(AlertEndpoints.fixCaseLink)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          alert <- alertSrv.get(request.body.alertId).getOrFail("Alert")
          _     <- notImported(alert)
          caze  <- caseSrv.get(request.body.caseId).getOrFail("Case")
          _     <- alertSrv.alertCaseSrv.create(AlertCase(), alert, caze)
          _     <- alertSrv.get(alert).update(_.caseId, caze._id).getOrFail("Alert")
        } yield ()
      }

  /** The status, its stage, and the date the alert entered the stage */
  private def changeStatus(alert: Alert with Entity, value: String)(implicit graph: Graph, authContext: AuthContext): Try[JsObject] =
    // The status is looked up by its value. Old status edges are removed before the new one is
    // created, so the alert keeps one. inProgressDate is set to now the first time the InProgress
    // stage is reached and kept after that. closedDate is now for a Closed stage and cleared for
    // any other, so reopening empties it.
    alertStatusSrv.getOrFail(EntityIdOrName(value)).flatMap { status =>
      val now = Some(new Date)
      Try {
        alertSrv.get(alert).outE[AlertAlertStatus].remove()
        alertSrv
          .endSteps(alert, status.stage)
          .update(_.status, status.value)
          .update(_.stage, status.stage)
          .update(_.inProgressDate, if (status.stage == AlertStage.InProgress) alert.inProgressDate.orElse(now) else alert.inProgressDate)
          .update(_.closedDate, if (status.stage == AlertStage.Closed) now else None)
          .iterate()
      }.flatMap(_ => alertSrv.alertAlertStatusSrv.create(AlertAlertStatus(), alert, status))
        .map(_ => Json.obj("status" -> status.value, "stage" -> status.stage.toString))
    }

  private def changeTags(alert: Alert with Entity, tags: Seq[String])(implicit graph: Graph, authContext: AuthContext): Try[JsObject] =
    // The tags are first created as free tags of the alert's organisation. They then replace the
    // whole tag list: with tags [a, b], addTags {b, c} gives [a, b, c] and removeTags {a} gives
    // [b].
    alertSrv.tagSrv.createFreeTags(alert.organisationId, tags).map { _ =>
      alertSrv.get(alert).update(_.tags, tags).iterate()
      Json.obj("tags" -> tags)
    }

  /**
   * Keeps Delete as is and maps only an Update's value, so a patch can clear an optional field.
   * None leaves the field alone.
   */
  private def updateOrDelete[A, B](value: Option[UpdateOrDelete[A]])(f: A => B): Option[UpdateOrDelete[B]] =
    value.map {
      case UpdateOrDelete.Update(v) => UpdateOrDelete.Update(f(v))
      case UpdateOrDelete.Delete    => UpdateOrDelete.Delete
    }

  /**
   * Each plain patch field is unwrapped with value and written to the matching alert property.
   * status, tags, addTags and removeTags go through changeStatus and changeTags, which also change
   * edges and tags in the graph.
   */
  private lazy val modelUpdater: ModelUpdater[Alert, InputUpdateAlert] =
    ModelUpdaterBuilder[Alert, InputUpdateAlert]()
      .withUpdateField(_.`type`.map(_.value), _.`type`)
      .withUpdateField(_.source.map(_.value), _.source)
      .withUpdateField(_.sourceRef.map(_.value), _.sourceRef)
      .withUpdateField(p => updateOrDelete(p.externalLink)(_.value), _.externalLink)
      .withUpdateField(_.title.map(_.value), _.title)
      .withUpdateField(_.description.map(_.value), _.description)
      .withUpdateField(_.severity.map(_.value), _.severity)
      .withUpdateField(_.date, _.date)
      .withUpdateField(_.lastSyncDate, _.lastSyncDate)
      .withUpdateField(_.tlp.map(_.value), _.tlp)
      .withUpdateField(_.pap.map(_.value), _.pap)
      .withUpdateField(_.follow, _.follow)
      .withUpdateField(p => updateOrDelete(p.summary)(_.value), _.summary)
      .withUpdateField(p => updateOrDelete(p.assignee)(_.value), _.assignee)
      .withUpdateCustomFromOption[String](_.status.map(_.value), "status", (status, alert, graph, authContext) => changeStatus(alert, status)(graph, authContext))
      .withUpdateCustomFromOption[Set[String]](_.tags.map(_.map(_.value)), "tags", (tags, alert, graph, authContext) => changeTags(alert, tags.toSeq)(graph, authContext))
      .withUpdateCustomFromOption[Set[String]](_.addTags.map(_.map(_.value)), "addTags", (tags, alert, graph, authContext) => changeTags(alert, (alert.tags ++ tags).distinct)(graph, authContext))
      .withUpdateCustomFromOption[Set[String]](
        _.removeTags.map(_.map(_.value)),
        "removeTags",
        (tags, alert, graph, authContext) => changeTags(alert, alert.tags.filterNot(tags.contains))(graph, authContext)
      )
      .build
}
