/*
 * Renders graph entities as v0 JSON objects. Each override maps a traversal through `domainMap`,
 * and many first `project` a related case, alert, task or observable through another method of
 * this class, so parents come out nested inside the child. Actions, jobs and analyzer templates
 * are built straight from raw vertex properties with `getStr`/`getDate`. Audits go from
 * `auditToJson(AuditWithContext)` to the three-argument `auditToJson`, which opens a read-only
 * transaction and calls `auditToOutput`. Both `auditToJson` methods keep their result in the cache
 * for one minute.
 */
package org.cyvetra.thehive.controllers.v0

import java.util.Date

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.{EntityId, EntityIdOrName}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity, UMapping}
import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal}
import org.cyvetra.thehive.controllers.v0.Conversion._
import org.cyvetra.thehive.dto.v0.OutputAudit
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services._
import org.cyvetra.thehive.services.audits.AuditWithContext
import play.api.cache.SyncCacheApi
import play.api.libs.json.{JsArray, JsNull, JsNumber, JsObject, JsString, JsValue, Json}

import scala.concurrent.duration.DurationInt
import scala.util.Try

class EntityRenderer(customFieldSrv: CustomFieldSrv, cache: SyncCacheApi, db: Database)
    extends org.cyvetra.thehive.controllers.EntityRenderer
    with TheHiveOpsNoDeps {
  /**
   * Optional mappings make `getProperty` return an `Option`, so an absent property is `None`
   * rather than an error.
   */
  private val optStr  = UMapping.string.optional
  private val optDate = UMapping.date.optional

  /**
   * Returns zero or one `(field, JsString)` pair as a list, so callers can chain several with `++`
   * and a missing property simply drops out of the object.
   */
  private def getStr(vertex: Vertex, property: String, field: String) =
    optStr
      .getProperty(vertex, property)
      .map(v => field -> JsString(v))
      .toList

  /**
   * Dates become epoch milliseconds via `getTime`: a date 1500 ms after the epoch renders as
   * `JsNumber(1500)`.
   */
  private def getDate(vertex: Vertex, property: String, field: String) =
    optDate
      .getProperty(vertex, property)
      .map(v => field -> JsNumber(v.getTime))
      .toList

  // a single value per name is rendered as is, several values as an array
  private def customFieldsObject(customFields: Seq[CustomFieldValue]) =
    // Example: values `[("a",1),("b",2),("a",3)]` give `"b" -> 2` and `"a" -> [1,3]`. Values keep
    // their input order within a name, but the key order comes from `groupBy` and is not
    // guaranteed.
    JsObject(
      customFields
        .map(cf => cf.name -> cf.jsonValue)
        .groupBy(_._1)
        .view
        .mapValues {
          case Seq((_, v)) => v
          case values      => JsArray(values.map(_._2))
        }
        .toSeq
    )

  /**
   * Pairs the action vertex with its context, reached over the outgoing `ActionContext` edge. The
   * context is rendered by the method matching that vertex's label, and any other label gives an
   * empty object.
   */
  override def actionToJson(t: Traversal.Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(
        _.by
          .by(
            _.out("ActionContext")
              .chooseValue(
                _.on(_.label)
                  .option("Case", c => caseToJson(c.v[Case]))
                  .option("Task", c => taskToJson(c.v[Task]))
                  .option("Log", c => logToJson(c.v[Log]))
                  .option("Observable", c => observableToJson(c.v[Observable]))
                  .option("Alert", c => alertToJson(c.v[Alert]))
                  .option("Procedure", c => procedureToJson(c.v[Procedure]))
                  .option("Comment", c => commentToJson(c.v[Comment]))
                  .option("Page", c => pageToJson(c.v[Page]))
                  .none(_.constant2(JsObject.empty))
              )
          )
      )
      .domainMap {
        // The property names are renamed on output: `_createdBy` becomes `createdBy`, and the
        // `worker*` properties become `responder*`.
        case (vertex, context) =>
          JsObject(
            Seq(
              "_type" -> JsString("action"),
              "_id"   -> JsString(EntityId(vertex.id).toString),
              "id"    -> JsString(EntityId(vertex.id).toString)
            )
              ++ getStr(vertex, "_createdBy", "createdBy")
              ++ getDate(vertex, "_createdAt", "createdAt")
              ++ getStr(vertex, "_updatedBy", "updatedBy")
              ++ getDate(vertex, "_updatedAt", "updatedAt")
              ++ getStr(vertex, "workerId", "responderId")
              ++ getStr(vertex, "workerName", "responderName")
              ++ getStr(vertex, "workerDefinition", "responderDefinition")
              ++ getStr(vertex, "cortexId", "cortexId")
              ++ getStr(vertex, "cortexJobId", "cortexJobId")
              ++ getStr(vertex, "status", "status")
              ++ getDate(vertex, "startDate", "startDate")
              ++ getDate(vertex, "endDate", "endDate")
          ) + ("context" -> context)
      }
      .cast[JsObject, Any]

  /**
   * `+` adds `customFieldValues`, or replaces it if `toJson` already wrote one, with the grouped
   * layout from `customFieldsObject`.
   */
  override def alertToJson(t: Traversal.V[Alert]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.richAlert
      .domainMap { ra =>
        ra.toJson.as[JsObject] + ("customFieldValues" -> customFieldsObject(ra.customFields))
      }
      .cast[JsObject, Any]

  override def alertStatusToJson(t: Traversal.V[AlertStatus]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  /**
   * Built from raw vertex properties like actions, and any property the vertex lacks is left out.
   */
  override def analyzerTemplateToJson(t: Traversal.Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap { vertex =>
        JsObject(
          Seq(
            "_type" -> JsString("analyzerTemplate"),
            "_id"   -> JsString(EntityId(vertex.id).toString),
            "id"    -> JsString(EntityId(vertex.id).toString)
          )
            ++ getStr(vertex, "_createdBy", "createdBy")
            ++ getDate(vertex, "_createdAt", "createdAt")
            ++ getStr(vertex, "_updatedBy", "updatedBy")
            ++ getDate(vertex, "_updatedAt", "updatedAt")
            ++ getStr(vertex, "workerId", "workerId")
            ++ getStr(vertex, "content", "content")
        )
      }
      .cast[JsObject, Any]

  /**
   * A missing case becomes an empty object here, while page, task and log use `JsNull` for an
   * absent parent.
   */
  override def attachmentToJson(t: Traversal.V[Attachment]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(_.by.by(a => caseToJson(a.`case`).option))
      .domainMap {
        case (attachment, caze) =>
          attachment.toJson.as[JsObject] + ("case" -> caze.getOrElse(JsObject.empty))
      }
      .cast[JsObject, Any]

  /**
   * `ctx` is (id, label) of the audit's context vertex. That vertex is looked up by label and id,
   * then rendered together with the id of its root.
   */
  def auditToOutput(audit: Audit, createdBy: Option[User], ctx: (EntityId, String))(implicit graph: Graph): OutputAudit = {
    val objectType = audit.objectType.getOrElse("unknown")
    val contextAndRoot = graph
      .V(ctx._2, ctx._1)
      .project(_.by(vertexToJson).by(_.root._id.option))
      .headOption
    // Falls back to the context id when the context vertex is not found or has no root.
    val rootId  = contextAndRoot.flatMap(_._2).getOrElse(ctx._1)
    val context = contextAndRoot.map(_._1)
    // Present only when the audit has both an object type and an object id and that vertex
    // renders.
    val obj = for {
      label <- audit.objectType
      id    <- audit.objectId
      obj   <- vertexToJson(graph.V(label, id)).headOption
    } yield obj
    // Only an audit that is also an `Entity` has id and creation fields. For any other audit the
    // id is `""` and the dates are the current time.
    val auditAsEntity = audit match {
      case entity: Audit with Entity => Some(entity)
      case _                         => None
    }
    // The arguments are positional. The creation date fills two slots, and the creator falls back
    // to the looked-up user's login, then to `""`.
    OutputAudit(
      auditAsEntity.map(_._id.toString).getOrElse(""),
      auditAsEntity.map(_._id.toString).getOrElse(""),
      auditAsEntity.map(_._createdBy).orElse(createdBy.map(_.login)).getOrElse(""),
      auditAsEntity.map(_._createdAt).getOrElse(new Date()),
      "audit",
      audit.mainAction,
      audit.details.fold(JsObject.empty)(fixCustomFieldDetails(objectType, _)),
      audit.objectId.fold("<none>")(_.toString),
      fromObjectType(objectType),
      actionToOperation(audit.action),
      audit.requestId,
      rootId.toString,
      auditAsEntity.map(_._createdAt).getOrElse(new Date()),
      obj,
      context
    )
  }

  /**
   * Renders cases without permission data.
   */
  override def caseToJson(t: Traversal.V[Case]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.richCaseWithoutPerms
      .domainMap(rc => rc.toJson.as[JsObject] + ("customFieldValues" -> customFieldsObject(rc.customFields)))
      .cast[JsObject, Any]

  override def caseStatusToJson(t: Traversal.V[CaseStatus]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  override def caseTemplateToJson(t: Traversal.V[CaseTemplate]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.richCaseTemplate
      .domainMap(ct => ct.toJson.as[JsObject] + ("customFieldValues" -> customFieldsObject(ct.customFields)))
      .cast[JsObject, Any]

  override def catalogOfPatternToJson(t: Traversal.V[CatalogOfPattern]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  /**
   * Each comment renders as its message plus its optional case and optional alert.
   */
  override def commentToJson(t: Traversal.V[Comment]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(
        _.by(_.value(_.message))
          .by(c => caseToJson(c.`case`).option)
          .by(c => alertToJson(c.alert).option)
      )
      .domainMap {
        case (message, caze, alert) =>
          Json.obj(
            "message" -> message,
            "case"    -> caze,
            "alert"   -> alert
          )
      }
      .cast[JsObject, Any]

  override def dashboardToJson(t: Traversal.V[Dashboard]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(d => RichDashboard(d, Map.empty, None, false).toJson).cast[JsObject, Any]

  /**
   * Unlike actions, jobs keep the underscore-prefixed names and map `worker*` to `analyzer*`. The
   * observable comes from the incoming `ObservableJob` edge and is `JsNull` when there is none.
   */
  override def jobToJson(t: Traversal.Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(_.by.by(j => observableToJson(j.in("ObservableJob").v[Observable]).option))
      .domainMap {
        case (vertex, observable) =>
          JsObject(
            Seq(
              "_type" -> JsString("case_artifact_job"),
              "_id"   -> JsString(EntityId(vertex.id).toString),
              "id"    -> JsString(EntityId(vertex.id).toString)
            )
              ++ getStr(vertex, "_createdBy", "_createdBy")
              ++ getDate(vertex, "_createdAt", "_createdAt")
              ++ getStr(vertex, "_updatedBy", "_updatedBy")
              ++ getDate(vertex, "_updatedAt", "_updatedAt")
              ++ getStr(vertex, "workerId", "analyzerId")
              ++ getStr(vertex, "workerName", "analyzerName")
              ++ getStr(vertex, "workerDefinition", "analyzerDefinition")
              ++ getStr(vertex, "status", "status")
              ++ getDate(vertex, "startDate", "startDate")
              ++ getDate(vertex, "endDate", "endDate")
              ++ getStr(vertex, "cortexId", "cortexId")
              ++ getStr(vertex, "cortexJobId", "cortexJobId")
          ) + ("case_artifact" -> observable.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /**
   * `taskToJson` embeds the task's own case, so a log nests log → task → case.
   */
  override def logToJson(t: Traversal.V[Log]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(_.by(_.richLog).by(l => taskToJson(l.task).option))
      .domainMap {
        case (log, task) =>
          log.toJson.as[JsObject] + ("case_task" -> task.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /**
   * `coalesceMulti` takes the case if one exists, otherwise the alert.
   */
  override def observableToJson(t: Traversal.V[Observable]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(
        _.by(_.richObservable)
          .by(_.coalesceMulti(o => caseToJson(o.`case`), o => alertToJson(o.alert)).option)
      )
      .domainMap {
        case (obs, caseOrAlert) =>
          caseOrAlert.fold(obs.toJson.as[JsObject]) { parent =>
            // The parent is stored under its own `_type`, so a parent whose `_type` is "alert"
            // lands under "alert". A parent without a `_type` lands under "<unknown>".
            obs.toJson.as[JsObject] + ((parent \ "_type").asOpt[String].getOrElse("<unknown>") -> parent)
          }
      }
      .cast[JsObject, Any]

  override def organisationToJson(t: Traversal.V[Organisation]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  /**
   * The page's case is `JsNull` when the page has none.
   */
  override def pageToJson(t: Traversal.V[Page]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(_.by.by(p => caseToJson(p.`case`).option))
      .domainMap {
        case (page, caze) =>
          page.toJson.as[JsObject] + ("case" -> caze.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  override def patternToJson(t: Traversal.V[Pattern]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.richPattern(false).domainMap(_.toJson).cast[JsObject, Any]

  /**
   * Each of the three optional parents is rendered by its own method and becomes `JsNull` when
   * absent.
   */
  override def procedureToJson(t: Traversal.V[Procedure]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(
        _.by(_.richProcedure)
          .by(p => caseToJson(p.`case`).option)
          .by(p => alertToJson(p.alert).option)
          .by(p => patternToJson(p.pattern).option)
      )
      .domainMap {
        case (procedure, caze, alert, pattern) =>
          procedure.toJson.as[JsObject] +
            ("case"    -> caze.getOrElse(JsNull)) +
            ("alert"   -> alert.getOrElse(JsNull)) +
            ("pattern" -> pattern.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  /**
   * Uses the task form without action-required data and adds the case, or `JsNull`.
   */
  override def taskToJson(t: Traversal.V[Task]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.project(_.by(_.richTaskWithoutActionRequired).by(tk => caseToJson(tk.`case`).option))
      .domainMap {
        case (task, caze) =>
          task.toJson.as[JsObject] + ("case" -> caze.getOrElse(JsNull))
      }
      .cast[JsObject, Any]

  override def userToJson(t: Traversal.V[User]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    t.domainMap(_.toJson).cast[JsObject, Any]

  // rewrites custom field entries of audit details into the v0 "customFields" layout
  private def fixCustomFieldDetails(objectType: String, details: String)(implicit graph: Graph): JsObject = {
    val detailsJson = Json.parse(details).asOpt[JsObject].getOrElse(JsObject.empty)
    objectType match {
      case "Case" | "Alert" | "CaseTemplate" =>
        detailsJson.fields.map {
          case keyValue @ (key, value) if key.startsWith("customField.") =>
            // Drops the 12-character prefix "customField.", e.g. "customField.score" becomes
            // "score".
            val fieldName = key.drop(12)
            // Looks the field up by name. If it is unknown the entry is kept as is. Otherwise the
            // entry becomes `"customFields" -> {"score": {<type>: value}}`.
            customFieldSrv
              .getOrFail(EntityIdOrName(fieldName))
              .fold(
                _ => keyValue,
                cf => "customFields" -> Json.obj(fieldName -> Json.obj(cf.`type`.toString -> value))
              )
          // Array form: each element with both a name and a type becomes `{name: {type: value,
          // "order": order}}`. Elements missing either are dropped, and a later element with the
          // same name overrides an earlier one.
          case ("customFields", JsArray(cfs)) =>
            "customFields" -> cfs
              .flatMap { cf =>
                val value = (cf \ "value").asOpt[JsValue]
                val order = (cf \ "order").asOpt[Int]
                (cf \ "name")
                  .asOpt[String]
                  .flatMap(name =>
                    (cf \ "type")
                      .asOpt[String]
                      .map(tpe => Json.obj(name -> Json.obj(tpe -> value, "order" -> order)))
                  )
              }
              .foldLeft(JsObject.empty)(_ ++ _)
          case keyValue => keyValue
        }.foldLeft(JsObject.empty) {
          // The mapping can yield several "customFields" pairs. This fold merges them into one
          // object, where a plain `+` would keep only the last.
          case (acc, ("customFields", cf: JsObject)) =>
            acc + ("customFields" -> ((acc \ "customFields").asOpt[JsObject].getOrElse(JsObject.empty) ++ cf))
          case (acc, kv) => acc + kv
        }
      case _ => detailsJson
    }
  }

  /**
   * Cached under the audit id for one minute. The whole `Try` is cached, so a failure is also
   * returned from the cache until the entry expires. If the creator cannot be found, `createdBy`
   * is `None`.
   */
  override def auditToJson(audit: AuditWithContext)(implicit graph: Graph, authContext: AuthContext): Try[JsObject] =
    cache.getOrElseUpdate(s"audit-${audit._id}-v0", 1.minute) {
      val createdBy = graph.V[User]().get(EntityIdOrName(audit._createdBy)).getOrFail("User").toOption
      auditToJson(audit.audit, createdBy, (audit.contextId, audit.contextType))
    }

  /**
   * Keyed by `hashCode`, so equal audits share one cache entry. Rendering runs in a read-only
   * transaction, and `Try` catches anything `auditToOutput` throws.
   */
  def auditToJson(audit: Audit, createdBy: Option[User], context: (EntityId, String)): Try[JsObject] =
    cache.getOrElseUpdate(s"audit-${audit.hashCode()}-v0", 1.minute) {
      db.roTransaction { implicit graph =>
        Try(auditToOutput(audit, createdBy, context).toJson.asInstanceOf[JsObject])
      }
    }
}
