/*
 * Renders graph entities and audit records as Play JSON objects for the v1 API. Each entity method
 * maps a vertex traversal to JsObject inside the traversal itself. Most project the entity
 * together with a related parent, such as a case, alert, task or observable, and render that
 * parent through another method here, so related objects nest. Audit rendering loads the audit's
 * context and object vertices with their audit visibility, resolves a root id and transforms the
 * result into OutputAudit. Results are cached for one minute, and the caller's organisation and
 * user filter the dependencies only on the outputAudit path.
 */
package org.cyvetra.thehive.controllers.v1

import java.util.Date

import scala.concurrent.duration.DurationInt
import scala.util.Try

import io.scalaland.chimney.dsl._
import play.api.cache.SyncCacheApi
import play.api.libs.json._

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity, UMapping}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.Traversal.Identity
import org.cyvetra.scalligraph.traversal._
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.models.{Comment, _}
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.{AuditVisibility, AuditWithContext}
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.OutputAudit

/**
 * caseSrv supplies the title pattern stripped from cases, organisationSrv the current organisation
 * for visibility checks, cache holds audit results, and db opens the read-only transaction used
 * when no graph is passed in.
 */
class EntityRenderer(
    caseSrv: CaseSrv,
    organisationSrv: OrganisationSrv,
    cache: SyncCacheApi,
    db: Database,
    implicit val httpContextConfig: HttpContextConfig
) extends org.cyvetra.thehive.controllers.EntityRenderer
    with TheHiveOpsNoDeps {
  import EntityRenderer._

  /**
   * Reading through optional mappings yields an Option, so a missing property on a raw vertex is
   * skipped instead of failing.
   */
  private val optStr  = UMapping.string.optional
  private val optDate = UMapping.date.optional
  /**
   * Returns zero or one field pair, so an absent property is left out of the object rather than
   * written as null; the two names let a graph property be renamed, e.g. workerId becomes
   * responderId.
   */
  private def getStr(vertex: Vertex, property: String, field: String) =
    optStr.getProperty(vertex, property).map(v => field -> JsString(v)).toList
  /**
   * Dates are written as epoch milliseconds via getTime, e.g. a date one second after the epoch
   * becomes JsNumber(1000).
   */
  private def getDate(vertex: Vertex, property: String, field: String) =
    optDate.getProperty(vertex, property).map(v => field -> JsNumber(v.getTime)).toList

  /* all actions */

  override def actionToJson(t: Traversal.Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // Projects the action vertex with its optional ActionContext target; chooseValue dispatches on
    // the target's label to the matching renderer, and an unlisted label yields an empty object.
    t.project(
        _.by
          .by(
            _.out("ActionContext")
              .chooseValue(
                _.on(_.label())
                  .option("Case", t => caseToJson(t.v[Case]))
                  .option("Task", t => taskToJson(t.v[Task]))
                  .option("Log", t => logToJson(t.v[Log]))
                  .option("Observable", t => observableToJson(t.v[Observable]))
                  .option("Alert", t => alertToJson(t.v[Alert]))
                  .option("Procedure", t => procedureToJson(t.v[Procedure]))
                  .option("Comment", t => commentToJson(t.v[Comment]))
                  .option("Page", t => pageToJson(t.v[Page]))
                  .none(_.constant2(JsObject.empty))
              )
              .option
          )
      )
      .domainMap {
        // Built from raw vertex properties because actions are untyped vertices here; worker
        // properties are exposed under responder names, absent ones are omitted, and context is
        // always present, JsNull when there is no ActionContext edge.
        case (action, context) =>
          JsObject(
            ("_type" -> JsString("action")) ::
              ("_id" -> JsString(EntityId(action.id()).toString)) ::
              getStr(action, "_createdBy", "_createdBy") :::
              getDate(action, "_createdAt", "_createdAt") :::
              getStr(action, "_updatedBy", "_updatedBy") :::
              getDate(action, "_updatedAt", "_updatedAt") :::
              getStr(action, "workerId", "responderId") :::
              getStr(action, "workerName", "responderName") :::
              getStr(action, "workerDefinition", "responderDefinition") :::
              getStr(action, "cortexId", "cortexId") :::
              getStr(action, "cortexJobId", "cortexJobId") :::
              getStr(action, "status", "status") :::
              getDate(action, "startDate", "startDate") :::
              getDate(action, "endDate", "endDate")
          ) + ("context" -> context.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /* Alert */

  override def alertToJson(t: Traversal.V[Alert]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // Appends custom fields as a name-keyed object built by customFieldsObject.
    t.richAlert
      .domainMap(richAlert => richAlert.toJson.as[JsObject] + ("customFieldValues" -> customFieldsObject(richAlert.customFields)))
      .cast[JsObject, Any]

  override def alertStatusToJson(t: Traversal.V[AlertStatus]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  /* Analyzer */
  override def analyzerTemplateToJson(t: Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // Same raw-vertex approach as actions, exposing workerId and content under their stored names.
    t.domainMap { vertex =>
      JsObject(
        ("_type" -> JsString("analyzerTemplate")) ::
          ("_id" -> JsString(EntityId(vertex.id()).toString)) ::
          getStr(vertex, "_createdBy", "_createdBy") :::
          getDate(vertex, "_createdAt", "_createdAt") :::
          getStr(vertex, "_updatedBy", "_updatedBy") :::
          getDate(vertex, "_updatedAt", "_updatedAt") :::
          getStr(vertex, "workerId", "workerId") :::
          getStr(vertex, "content", "content")
      )
    }.cast[JsObject, Any]

  /* Attachment */
  override def attachmentToJson(t: Traversal.V[Attachment]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // The parent case is optional; without one the "case" key is still written, as JsNull.
    t.project(_.by.by(t => caseToJson(t.`case`).option))
      .domainMap {
        case (attachment, caseJson) => attachment.toJson.as[JsObject] + ("case" -> caseJson.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /**
   * Used for a plain Audit with an explicit (id, type) context pair and no visibility filtering.
   * If the audit is not an Entity, _id becomes an empty string, _createdBy falls back to the
   * supplied login and _createdAt to the current time.
   */
  private def auditToOutput(audit: Audit, createdBy: Option[String], ctx: (EntityId, String))(implicit graph: Graph): OutputAudit = {
    // When the object id equals the context id the context lookup is reused, sparing a second
    // graph query for the same vertex.
    val (contextWithVisibility, rootId) = getContextFromDb(ctx._1, ctx._2)
    val objWithVisibility = audit
      .objectId
      .flatMap(id =>
        if (id == ctx._1)
          contextWithVisibility
        else
          getObjFromDb(audit)
      )
    val auditAsEntity = audit match {
      case a: Audit with Entity => Some(a)
      case _                    => None
    }
    // details is stored as a string and parsed here; text that is not a JSON object throws, which
    // callers capture in a Try. action is renamed to operation, and enableDefaultValues fills any
    // remaining OutputAudit fields from their defaults.
    audit
      .into[OutputAudit]
      .withFieldConst(_._id, auditAsEntity.map(_._id.toString).getOrElse(""))
      .withFieldConst(_._createdBy, auditAsEntity.map(_._createdBy).orElse(createdBy).getOrElse(""))
      .withFieldConst(_._createdAt, auditAsEntity.map(_._createdAt).getOrElse(new Date))
      .withFieldConst(_._type, "Audit")
      .withFieldRenamed(_.action, _.operation)
      .withFieldComputed(_.details, _.details.fold(JsObject.empty)(Json.parse(_).as[JsObject]))
      .withFieldConst(_.rootId, rootId.toString)
      .withFieldComputed(_.objectId, _.objectId.map(_.toString))
      .withFieldComputed(_.objectType, _.objectType)
      .withFieldConst(_.`object`, objWithVisibility.map { case (obj, _) => obj })
      .withFieldConst(_.base, contextWithVisibility.map { case (context, _) => context })
      .enableDefaultValues
      .transform
  }

  /**
   * Needs both objectType and objectId; yields None if either is missing or no vertex matches, and
   * visibility falls back to AuditVisibility.none when the vertex has none.
   */
  private def getObjFromDb(audit: Audit)(implicit graph: Graph): Option[(JsObject, AuditVisibility)] =
    for {
      label <- audit.objectType
      id    <- audit.objectId
      obj   <- vertexToJson(graph.V(label, id)).headOption
    } yield {
      val auditVisibility = graph.V(label, id).auditVisibility.headOption.getOrElse(AuditVisibility.none)
      (obj, auditVisibility)
    }

  /**
   * Returns the rendered context with its visibility plus the id of its root; the root falls back
   * to the context id, both when the root traversal is empty and when the context vertex is
   * missing.
   */
  private def getContextFromDb(contextId: EntityId, contextType: String)(implicit graph: Graph): (Option[(JsObject, AuditVisibility)], EntityId) =
    vertexToJson(graph.V(contextType, contextId)).headOption match {
      case Some(c) =>
        val auditVisibility = graph.V(contextType, contextId).auditVisibility.headOption.getOrElse(AuditVisibility.none)
        val rootId          = graph.V(contextType, contextId).root._id.headOption.getOrElse(contextId)
        Some(c -> auditVisibility) -> rootId
      case None => None -> contextId
    }

  /**
   * Holds everything loaded from the graph for one audit so it can be cached once and rendered
   * either filtered for a user or unfiltered.
   */
  private case class AuditWithDependencies(
      audit: AuditWithContext,
      rootId: EntityId,
      contextWithVisibility: Option[(JsObject, AuditVisibility)],
      objectWithVisibility: Option[(JsObject, AuditVisibility)]
  ) {

    /**
     * Filters context and object separately, so a user may see one and not the other.
     */
    def outputAudit(implicit graph: Graph, authContext: AuthContext): OutputAudit =
      buildOutputAudit(buildOutputDependency(contextWithVisibility), buildOutputDependency(objectWithVisibility))

    /**
     * Keeps context and object as loaded, dropping only their visibility.
     */
    def outputAuditAnonymous: OutputAudit =
      buildOutputAudit(contextWithVisibility.map { case (context, _) => context }, objectWithVisibility.map { case (obj, _) => obj })

    /**
     * _id comes from the AuditWithContext wrapper while the remaining audit fields are read from
     * its inner audit; details is parsed as in the other auditToOutput and throws on the same
     * input.
     */
    private def buildOutputAudit(context: Option[JsObject], `object`: Option[JsObject]): OutputAudit =
      audit
        .into[OutputAudit]
        .withFieldComputed(_._id, _._id.toString)
        .withFieldConst(_._type, "Audit")
        .withFieldComputed(_.details, _.audit.details.fold(JsObject.empty)(Json.parse(_).as[JsObject]))
        .withFieldConst(_.rootId, rootId.toString)
        .withFieldComputed(_.objectId, _.audit.objectId.map(_.toString))
        .withFieldComputed(_.objectType, _.audit.objectType)
        .withFieldConst(_.`object`, `object`)
        .withFieldConst(_.base, context)
        .withFieldComputed(_.operation, _.audit.action)
        .withFieldComputed(_.requestId, _.audit.requestId)
        .withFieldComputed(_.mainAction, _.audit.mainAction)
        .enableDefaultValues
        .transform

    // keeps the dependency only if the current user can see it
    private def buildOutputDependency(
        dependencyWithVisibility: Option[(JsObject, AuditVisibility)]
    )(implicit graph: Graph, authContext: AuthContext): Option[JsObject] =
      // The organisation id is looked up inside the guard, so it is fetched only when a dependency
      // is present.
      dependencyWithVisibility.collect {
        case (dependency, visibility) if visibility.isVisible(organisationSrv.currentId(graph, authContext), authContext.userId) =>
          dependency
      }
  }

  /**
   * Performs the same context and object resolution as the private auditToOutput but keeps
   * visibilities for later filtering.
   */
  private def enrichAuditWithContext(audit: AuditWithContext)(implicit graph: Graph): AuditWithDependencies = {
    val (contextWithVisibility, rootId) = getContextFromDb(audit.contextId, audit.contextType)
    val objWithVisibility = audit
      .audit
      .objectId
      .flatMap(id =>
        if (id == audit.contextId)
          contextWithVisibility
        else
          getObjFromDb(audit.audit)
      )
    AuditWithDependencies(audit, rootId, contextWithVisibility, objWithVisibility)
  }

  /* Case */
  override def caseToJson(t: Traversal.V[Case]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // Removes any match of the case service's progress pattern from the title before rendering;
    // addEntity pairs the modified copy with the original case entity, and the user permissions
    // are carried over unchanged.
    t.richCaseWithoutPerms
      .domainMap { richCase =>
        val cleanedCase =
          Case.model.addEntity(richCase.`case`.copy(title = caseSrv.baseTitleProgressPattern.replaceAllIn(richCase.title, "")), richCase.`case`)
        val cleanedRichCase = new RichCase(cleanedCase, richCase.userPermissions)
        cleanedRichCase.toJson.as[JsObject] + ("customFieldValues" -> customFieldsObject(cleanedRichCase.customFields))
      }
      .cast[JsObject, Any]

  override def caseStatusToJson(t: Traversal.V[CaseStatus]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  /**
   * Case templates get the same customFieldValues object as cases and alerts.
   */
  override def caseTemplateToJson(t: Traversal.V[CaseTemplate]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.richCaseTemplate
      .domainMap(richCaseTemplate => richCaseTemplate.toJson.as[JsObject] + ("customFieldValues" -> customFieldsObject(richCaseTemplate.customFields)))
      .cast[JsObject, Any]

  /* Pattern */

  override def catalogOfPatternToJson(t: Traversal.V[CatalogOfPattern]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  /* Comment */
  override def commentToJson(t: Traversal.V[Comment]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // Unlike the other renderers this yields only message, case and alert, with case and alert
    // rendered through their own methods.
    t.project(_.byValue(_.message).by(t => caseToJson(t.`case`).option).by(t => alertToJson(t.alert).option))
      .domainMap {
        case (message, caseJson, alert) =>
          Json.obj(
            "message" -> message,
            "case"    -> caseJson,
            "alert"   -> alert
          )
      }
      .cast[JsObject, Any]

  /* Dashboard */
  override def dashboardToJson(t: Traversal.V[Dashboard]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // The creator is taken from the dashboard's user edge, and only its login is passed on.
    t.project(_.by.by(_.user.option))
      .domainMap {
        case (dashboard, createdBy) => new RichDashboard(dashboard, Map.empty, createdBy.map(_.login), false).toJson
      }
      .cast[JsObject, Any]

  /* Job */

  override def jobToJson(t: Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // The observable is reached through the incoming ObservableJob edge; worker properties are
    // exposed under analyzer names here, and observable is JsNull when no edge exists.
    t.project(_.by.by(t => observableToJson(t.in("ObservableJob").v[Observable]).option))
      .domainMap {
        case (job, observable) =>
          JsObject(
            ("_type" -> JsString("Job")) ::
              ("_id" -> JsString(EntityId(job.id()).toString)) ::
              getStr(job, "_createdBy", "_createdBy") :::
              getDate(job, "_createdAt", "_createdAt") :::
              getStr(job, "_updatedBy", "_updatedBy") :::
              getDate(job, "_updatedAt", "_updatedAt") :::
              getStr(job, "workerId", "analyzerId") :::
              getStr(job, "workerName", "analyzerName") :::
              getStr(job, "workerDefinition", "analyzerDefinition") :::
              getStr(job, "status", "status") :::
              getDate(job, "startDate", "startDate") :::
              getDate(job, "endDate", "endDate") :::
              getStr(job, "cortexId", "cortexId") :::
              getStr(job, "cortexJobId", "cortexJobId")
          ) + ("observable" -> observable.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /* Log */
  override def logToJson(t: Traversal.V[Log]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // The task is rendered through taskToJson, so it carries its own nested case.
    t.project(_.by(_.richLog).by(l => taskToJson(l.task).option))
      .domainMap {
        case (log, task) => log.toJson.as[JsObject] + ("task" -> task.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /**
   * Attaches the first parent found, case before alert, under the parent's lowercased _type, e.g.
   * _type "Case" gives key "case", or "<unknown>" when _type is missing; with no parent the
   * observable is returned alone.
   */
  private def obsToJson(t: Traversal.V[Observable]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(
        _.by(_.richObservable.domainMap(_.toJson))
          .by(_.coalesceMulti(o => caseToJson(o.`case`), o => alertToJson(o.alert)).option)
      )
      .domainMap {
        case (obs, Some(parent)) =>
          obs.as[JsObject] + ((parent \ "_type").asOpt[String].fold("<unknown>")(_.toLowerCase) -> parent)
        case (obs, _) => obs.as[JsObject]
      }
      .cast[JsObject, Any]

  /* Observable */
  override def observableToJson(t: Traversal.V[Observable]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // Tries case, then alert, then the observable whose job report produced this one. That third
    // branch goes through obsToJson, which has no report branch itself, so nesting stops after one
    // level of report observables.
    t.project(
        _.by(_.richObservable.domainMap(_.toJson))
          .by(
            _.coalesceMulti(
              o => caseToJson(o.`case`),
              o => alertToJson(o.alert),
              // observable that comes from an analyzer report
              o =>
                obsToJson(
                  o.in("ReportObservable")
                    .in("ObservableJob")
                    .v[Observable]
                )
            ).option
          )
      )
      .domainMap {
        // The parent key comes from the parent's own _type, so a report-derived parent lands under
        // that observable's type name.
        case (obs, Some(parent)) =>
          obs.as[JsObject] + ((parent \ "_type").asOpt[String].fold("<unknown>")(_.toLowerCase) -> parent)
        case (obs, _) => obs.as[JsObject]
      }
      .cast[JsObject, Any]

  /* Organisation */
  override def organisationToJson(t: Traversal.V[Organisation]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  /* Page */
  override def pageToJson(t: Traversal.V[Page]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // The parent case is optional; without one "case" is JsNull.
    t.project(_.by.by(t => caseToJson(t.`case`).option))
      .domainMap {
        case (page, caseJson) => page.toJson.as[JsObject] + ("case" -> caseJson.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  override def patternToJson(t: Traversal.V[Pattern]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.richPattern(false).domainMap(_.toJson).cast[JsObject, Any]

  /* Procedure */

  override def procedureToJson(t: Traversal.V[Procedure]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // Each of the three parents is optional and becomes JsNull in the output when absent.
    t.project(
        _.by(_.richProcedure)
          .by(t => caseToJson(t.`case`).option)
          .by(t => alertToJson(t.alert).option)
          .by(t => patternToJson(t.pattern).option)
      )
      .domainMap {
        case (richProcedure, caseJson, alert, pattern) =>
          richProcedure.toJson.as[JsObject] + ("case" -> caseJson.getOrElse(JsNull)) + ("alert" -> alert
            .getOrElse(JsNull)) + ("pattern" -> pattern.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /* Task */
  override def taskToJson(t: Traversal.V[Task]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // The task is rendered without its action-required data, and its case is nested through
    // caseToJson.
    t.project(_.by(_.richTaskWithoutActionRequired).by(t => caseToJson(t.`case`).option))
      .domainMap {
        case (task, caseJson) => task.toJson.as[JsObject] + ("case" -> caseJson.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /* User */

  override def userToJson(t: Traversal.V[User]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  /**
   * The cached enrichment holds unfiltered data and visibility is applied after the cache read, so
   * one cached entry can serve users with different access.
   */
  def auditToOutput(audit: AuditWithContext)(implicit graph: Graph, authContext: AuthContext): OutputAudit =
    enrichAuditWithContextWithCache(audit).outputAudit

  /**
   * Uses the same cache entry as auditToOutput but skips visibility filtering.
   */
  def auditToOutputAnonymous(audit: AuditWithContext)(implicit graph: Graph): OutputAudit =
    enrichAuditWithContextWithCache(audit).outputAuditAnonymous

  /**
   * Opens its own read-only transaction, because this overload receives no graph.
   */
  override def auditToJson(audit: Audit, createdBy: Option[User], context: (EntityId, String)): Try[JsObject] =
    auditToOutputWithCache(audit, createdBy, context).map(Json.toJsObject(_))

  /**
   * Try catches enrichment failures, and map also turns exceptions from building the output into a
   * Failure.
   */
  override def auditToJson(audit: AuditWithContext)(implicit graph: Graph, authContext: AuthContext): Try[JsObject] =
    Try(enrichAuditWithContextWithCache(audit)).map(a => Json.toJsObject(a.outputAudit))

  /**
   * Keyed by audit id and kept for one minute; if enrichment throws, the exception reaches the
   * caller.
   */
  private def enrichAuditWithContextWithCache(audit: AuditWithContext)(implicit graph: Graph): AuditWithDependencies =
    cache.getOrElseUpdate(s"audit-${audit._id}-v1", 1.minute) {
      enrichAuditWithContext(audit)
    }

  /**
   * Keyed by the audit's hashCode and kept for one minute; the Try is the cached value, so a
   * Failure is also reused until it expires.
   */
  private def auditToOutputWithCache(audit: Audit, createdBy: Option[User], context: (EntityId, String)): Try[OutputAudit] =
    cache.getOrElseUpdate(s"audit-${audit.hashCode}-v1", 1.minute) {
      db.roTransaction { implicit graph =>
        Try(auditToOutput(audit, createdBy.map(_.login), context))
      }
    }

}

object EntityRenderer {
  /**
   * Groups values by field name: a name with one value maps to it directly, and repeated names map
   * to an array in input order, e.g. (a,1),(b,2),(b,3) gives {"a":1,"b":[2,3]}; no fields gives an
   * empty object.
   */
  def customFieldsObject(customFields: Seq[CustomFieldValue]): JsObject =
    JsObject(customFields.map(cf => cf.name -> cf.jsonValue).groupBy(_._1).view.mapValues {
      case Seq((_, v)) => v
      case s           => JsArray(s.map(_._2))
    }.toSeq)
}
