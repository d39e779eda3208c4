/*
 * Serves the v1 case template endpoints (create, get, update, delete, link page templates)
 * together with the query definitions used to list, fetch, page and output templates. Each action
 * runs in a database transaction; get uses a read-only one. Update, delete and link first require
 * `manageCaseTemplate` on the template through `can`. Page template links are always replaced as a
 * whole by `linkTo`. Field patches go through `modelUpdater`, where custom fields and tasks use
 * dedicated setters that replace the stored values instead of merging them.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity, UpdateOrDelete}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName, EntityIdOrNameQueryParam, RichSeq}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import org.cyvetra.thehive.endpoints.v1.CaseTemplateEndpoints
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

class CaseTemplateCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    caseTemplateSrv: CaseTemplateSrv,
    pageTemplateSrv: PageTemplateSrv,
    customFieldSrv: CustomFieldSrv
) extends BaseCtrl
    with QueryableCtrl
    with TheHiveOpsNoDeps {

  /**
   * Lists the actions this controller registers. It is lazy because it refers to the action vals
   * defined further down.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, get, update, delete, linkPageTemplates)

  override val entityName: String                 = "caseTemplate"
  override val publicProperties: PublicProperties = properties.caseTemplate
  override val initialQuery: Query =
    // Listing starts from every case template and keeps only those `visible` for the caller.
    Query.init[Traversal.V[CaseTemplate]]("listCaseTemplate", (graph, authContext) => caseTemplateSrv.startTraversal(graph).visible(authContext))
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    // Resolves a single template by id or name, filtered by visibility so hidden templates act as
    // not found.
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[CaseTemplate]](
      "getCaseTemplate",
      (param, graph, authContext) => caseTemplateSrv.get(param.idOrName)(graph).visible(authContext)
    )
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[CaseTemplate]] {
      // The total count is computed only when the caller requests "total" in the extra data.
      case OutputParam(from, to, extraData) => RangeQuery(from, to, extraData.contains("total"))((traversal, _) => traversal.richCaseTemplate)
    }
  override val outputQuery: Query = Query.output[RichCaseTemplate, Traversal.V[CaseTemplate]](_.richCaseTemplate)
  override def extraQueries: Seq[ParamQuery[_]] =
    // Lets a query step from case templates to their tasks or to their linked page templates.
    Seq(
      Query[Traversal.V[CaseTemplate], Traversal.V[Task]]("tasks", (caseTemplates, _) => caseTemplates.tasks),
      Query[Traversal.V[CaseTemplate], Traversal.V[PageTemplate]]("pageTemplates", (caseTemplates, _) => caseTemplates.pageTemplates)
    )

  /**
   * Replaces the page template links of a template: every existing outgoing link edge is dropped,
   * then one edge is created per given page template. An empty sequence therefore unlinks them
   * all.
   */
  private def linkTo(caseTemplate: CaseTemplate with Entity, pageTemplates: Seq[PageTemplate with Entity])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Unit] = {
    // Removal must happen before creation, or the old links would remain next to the new ones.
    caseTemplateSrv.get(caseTemplate).outE[CaseTemplatePageTemplate].remove()
    pageTemplates.toTry(pageTemplateSrv.caseTemplatePageTemplateSrv.create(CaseTemplatePageTemplate(), caseTemplate, _)).map(_ => ())
  }

  private def output(caseTemplate: RichCaseTemplate)(implicit graph: Graph): OutputCaseTemplate =
    // Page template ids are read back from the graph after linking, so the output shows the stored
    // links rather than the input.
    caseTemplate.toOutput.copy(pageTemplateIds = caseTemplateSrv.get(caseTemplate.caseTemplate).pageTemplates._id.toSeq.map(_.toString))

  val create: AuthCallableAction[InputCreateCaseTemplate, OutputCaseTemplate] =
    withEndpoint(CaseTemplateEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val input = request.body
        for {
          // Every supplied id must resolve to a visible page template, otherwise the whole
          // creation fails with a "PageTemplate" error.
          linked                      <- input.pageTemplateIds.toTry(pageTemplateSrv.get(_).visible.getOrFail("PageTemplate"))
          (similar, createdTemplates) <- pageTemplateSrv.createOrLink(input.pageTemplates.map(p => PageTemplate(p.title.value, p.content.value, p.category.value)))
          caseTemplate                <- caseTemplateSrv.create(input.toCaseTemplate(customFieldSrv), input.tasks.map(_.toTask))
          // Merging with `distinctBy(_._id)` links a template only once when it was both
          // referenced by id and matched as similar.
          _                           <- linkTo(caseTemplate.caseTemplate, (linked ++ similar ++ createdTemplates).distinctBy(_._id))
        } yield output(caseTemplate)
      }

  val get: AuthCallableAction[EntityIdOrName, OutputCaseTemplate] =
    withEndpoint(CaseTemplateEndpoints.get)
      .authRoTransaction(db) { implicit request => implicit graph =>
        // Read-only lookup, so a template that is not visible fails as "CaseTemplate".
        caseTemplateSrv.get(request.body).visible.richCaseTemplate.getOrFail("CaseTemplate").map(output)
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateCaseTemplate), Unit] =
    withEndpoint(CaseTemplateEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (idOrName, patch) = request.body
        for {
          // Fails with "CaseTemplate" if the template is missing or the caller lacks
          // `manageCaseTemplate` on it.
          caseTemplate <- caseTemplateSrv.get(idOrName).can(Permissions.manageCaseTemplate).getOrFail("CaseTemplate")
          _            <- caseTemplateSrv.update(caseTemplate, modelUpdater.fromPatch(patch))
        } yield ()
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(CaseTemplateEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        // Only a template passing the permission check reaches `caseTemplateSrv.delete`, and its
        // result is discarded.
        caseTemplateSrv.get(request.body).can(Permissions.manageCaseTemplate).getOrFail("CaseTemplate").flatMap(caseTemplateSrv.delete).map(_ => ())
      }

  val linkPageTemplates: AuthCallableAction[(EntityIdOrName, InputLinkPageTemplatesToCaseTemplate), Unit] =
    withEndpoint(CaseTemplateEndpoints.linkPageTemplates)
      .authTransaction(db) { implicit request => implicit graph =>
        val (idOrName, input) = request.body
        for {
          // The permission check comes before the page templates are resolved, so an unauthorized
          // caller fails before any lookup.
          caseTemplate  <- caseTemplateSrv.get(idOrName).can(Permissions.manageCaseTemplate).getOrFail("CaseTemplate")
          pageTemplates <- input.pageTemplateIds.toTry(id => pageTemplateSrv.get(id).visible.getOrFail("PageTemplate"))
          // The given ids replace the current links rather than adding to them, and they are not
          // de-duplicated here as they are in create.
          _             <- linkTo(caseTemplate, pageTemplates)
        } yield ()
      }

  /**
   * Transforms the value inside an `Update` while passing `Delete` and `None` through unchanged,
   * e.g. `Some(Update(x))` becomes `Some(Update(f(x)))`.
   */
  private def mapUpdate[A, B](value: Option[UpdateOrDelete[A]])(f: A => B): Option[UpdateOrDelete[B]] =
    value.map {
      case UpdateOrDelete.Update(v) => UpdateOrDelete.Update(f(v))
      case UpdateOrDelete.Delete    => UpdateOrDelete.Delete
    }

  /** The custom fields of the patch replace those of the template */
  private def setCustomFields(patch: PatchCustomFields, caseTemplate: CaseTemplate with Entity, graph: Graph): Try[JsObject] = {
    implicit val g: Graph = graph
    // Entries whose conversion yields nothing are left out of the new custom field list.
    val values            = patch.values.flatMap(_.toCustomField(customFieldSrv, graph))
    // The whole `customFields` property is overwritten, and the JSON result maps each field name
    // to its value.
    caseTemplateSrv
      .get(caseTemplate)
      .update(_.customFields, values)
      .getOrFail("CaseTemplate")
      .map(_ => Json.obj("customFields" -> JsObject(values.map(v => v.name -> v.jsonValue))))
  }

  /** The tasks of the patch replace those of the template */
  private def setTasks(tasks: Seq[InputCreateTask], caseTemplate: CaseTemplate with Entity, graph: Graph, authContext: AuthContext): Try[JsObject] = {
    implicit val g: Graph             = graph
    implicit val ac: AuthContext      = authContext
    val relatedId: EntityId           = caseTemplate._id
    // All existing tasks of the template are removed before the new ones are created, so the patch
    // fully replaces them.
    caseTemplateSrv.get(caseTemplate).tasks.remove()
    tasks
      .toTry { input =>
        // `Try` turns an exception from vertex creation into a failure. Each task gets the
        // template id as `relatedId` and is then linked to the template by a `CaseTemplateTask`
        // edge.
        Try(graph.db.createVertex[Task](graph, authContext, Task.model, input.toTask.copy(relatedId = relatedId)))
          .flatMap(task => caseTemplateSrv.caseTemplateTaskSrv.create(CaseTemplateTask(), caseTemplate, task).map(_ => task))
      }
      .map(created => Json.obj("tasks" -> created.map(_.title)))
  }

  /**
   * Each `withUpdateField` maps a patch field onto a model field. Fields passed through
   * `mapUpdate` can also be cleared with `Delete`, while name, display name, tags and flag can
   * only be set. Custom fields and tasks use the replacing setters above.
   */
  private val modelUpdater: ModelUpdater[CaseTemplate, InputUpdateCaseTemplate] =
    ModelUpdaterBuilder[CaseTemplate, InputUpdateCaseTemplate](CaseTemplate.model)
      .withUpdateField(_.name.map(_.value), _.name)
      .withUpdateField(_.displayName.map(_.value), _.displayName)
      .withUpdateField(p => mapUpdate(p.titlePrefix)(_.value), _.titlePrefix)
      .withUpdateField(p => mapUpdate(p.description)(_.value), _.description)
      .withUpdateField(_.tags.map(_.toSeq.map(_.value)), _.tags)
      .withUpdateField(p => mapUpdate(p.summary)(_.value), _.summary)
      .withUpdateField(_.flag, _.flag)
      .withUpdateField(p => mapUpdate(p.severity)(_.value), _.severity)
      .withUpdateField(p => mapUpdate(p.tlp)(_.value), _.tlp)
      .withUpdateField(p => mapUpdate(p.pap)(_.value), _.pap)
      .withUpdateCustomFromOption[PatchCustomFields](_.customFields, "customFields", (patch, ct, graph, _) => setCustomFields(patch, ct, graph))
      .withUpdateCustomFromOption[Seq[InputCreateTask]](_.tasks, "tasks", setTasks)
      .build
}
