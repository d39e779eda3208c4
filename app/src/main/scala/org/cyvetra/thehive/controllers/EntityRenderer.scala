/*
 * Turns graph vertices and audit records into JSON objects for controllers. Each abstract per-type
 * renderer maps a traversal of one model to a traversal of JsObject, and vertexToJson picks one of
 * them from each vertex's label, so a traversal holding mixed entity types still yields one JSON
 * object per element. For audits, the two abstract auditToJson variants build the base JSON. The
 * five-argument variant calls the three-argument one and then adds "user" and "organisation" keys
 * through the implicit writers below.
 */
package org.cyvetra.thehive.controllers

import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.traversal.{Converter, Graph, Traversal, TraversalOps}
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditWithContext
import play.api.libs.json.{JsObject, JsString, Json, OWrites}

import scala.util.Try

trait EntityRenderer extends TraversalOps {
  /**
   * Action, AnalyzerTemplate and Job renderers take an untyped vertex traversal, so vertexToJson
   * passes those branches through without re-typing them.
   */
  def actionToJson(t: Traversal.Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def alertToJson(t: Traversal.V[Alert]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def alertStatusToJson(t: Traversal.V[AlertStatus]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def analyzerTemplateToJson(t: Traversal.Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def attachmentToJson(t: Traversal.V[Attachment]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def caseToJson(t: Traversal.V[Case]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def caseStatusToJson(t: Traversal.V[CaseStatus]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def caseTemplateToJson(t: Traversal.V[CaseTemplate]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def catalogOfPatternToJson(t: Traversal.V[CatalogOfPattern]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def commentToJson(t: Traversal.V[Comment]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def dashboardToJson(t: Traversal.V[Dashboard]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def jobToJson(t: Traversal.Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def logToJson(t: Traversal.V[Log]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def observableToJson(t: Traversal.V[Observable]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def organisationToJson(t: Traversal.V[Organisation]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def pageToJson(t: Traversal.V[Page]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def patternToJson(t: Traversal.V[Pattern]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def procedureToJson(t: Traversal.V[Procedure]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def taskToJson(t: Traversal.V[Task]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  def userToJson(t: Traversal.V[User]): Traversal[JsObject, Any, Converter[JsObject, Any]]

  // Dispatch on the vertex label; unknown labels are rendered with their type and id only
  def vertexToJson(t: Traversal.Identity[Vertex]): Traversal[JsObject, Any, Converter[JsObject, Any]] =
    // Labels are matched as exact strings per element. Typed models are re-typed with t.v[...]
    // before their renderer is called, and the trailing cast gives the branch results the declared
    // converter type. For example, a "Task" vertex goes through taskToJson, while a vertex
    // labelled "Foo" becomes {"_type":"Foo","_id":<id string>}.
    t.chooseValue(
        _.on(_.label())
          .option("Action", actionToJson)
          .option("Alert", t => alertToJson(t.v[Alert]))
          .option("AlertStatus", t => alertStatusToJson(t.v[AlertStatus]))
          .option("AnalyzerTemplate", analyzerTemplateToJson)
          .option("Attachment", t => attachmentToJson(t.v[Attachment]))
          .option("Case", t => caseToJson(t.v[Case]))
          .option("CaseStatus", t => caseStatusToJson(t.v[CaseStatus]))
          .option("CaseTemplate", t => caseTemplateToJson(t.v[CaseTemplate]))
          .option("CatalogOfPattern", t => catalogOfPatternToJson(t.v[CatalogOfPattern]))
          .option("Comment", t => commentToJson(t.v[Comment]))
          .option("Dashboard", t => dashboardToJson(t.v[Dashboard]))
          .option("Job", jobToJson)
          .option("Log", t => logToJson(t.v[Log]))
          .option("Observable", t => observableToJson(t.v[Observable]))
          .option("Organisation", t => organisationToJson(t.v[Organisation]))
          .option("Page", t => pageToJson(t.v[Page]))
          .option("Pattern", t => patternToJson(t.v[Pattern]))
          .option("Procedure", t => procedureToJson(t.v[Procedure]))
          .option("Task", t => taskToJson(t.v[Task]))
          .option("User", t => userToJson(t.v[User]))
          .none(_.domainMap(vertex => Json.obj("_type" -> vertex.label(), "_id" -> EntityId(vertex.id()).toString)))
      )
      .cast

  /**
   * Returns a Try, so a rendering failure comes back as a value instead of being thrown; the
   * five-argument overload relies on this to pass failures straight through.
   */
  def auditToJson(audit: Audit, createdBy: Option[User], context: (EntityId, String)): Try[JsObject]

  def auditToJson(
      audit: AuditWithContext
    )(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[JsObject]

  /**
   * The "email" key is always a string because it falls back to the login when no email is set;
   * the user type is written with toString.
   */
  implicit val userWrites: OWrites[User with Entity] =
    OWrites[User with Entity](user =>
      Json.obj(
        "login"  -> user.login,
        "name"   -> user.name,
        "email"  -> JsString(user.email.getOrElse(user.login)),
        "locked" -> user.locked,
        "type"   -> user.`type`.toString
      )
    )

  /**
   * The entity id is written as a string under "organisationId", and the name goes under
   * "organisation".
   */
  implicit val organisationWrites: OWrites[Organisation with Entity] = OWrites[Organisation with Entity](organisation =>
    Json.obj("organisationId" -> organisation._id.toString, "organisation" -> organisation.name)
  )

  def auditToJson(
      audit: Audit,
      user: Option[User with Entity],
      organisation: Option[Organisation with Entity],
      createdBy: Option[User],
      context: (EntityId, String)
  ): Try[JsObject] =
    // Because the step uses Try.map, a Failure from the base renderer is returned unchanged and
    // nothing is added. On Success, each optional value is merged in through the given function,
    // which serialises it with userWrites or organisationWrites.
    auditToJson(audit, createdBy, context)
      .map(
        _.merge(user)((m, u) => m + ("user" -> Json.toJson(u)))
          .merge(organisation)((m, o) => m + ("organisation" -> Json.toJson(o)))
      )
}
