/*
 * Graph services for attack patterns with their catalogs, impact statuses, dashboards and
 * full-text search. Patterns are looked up by their pattern id rather than their name and hang off
 * a catalog through an edge. A pattern gets a parent through a PatternPattern edge running from
 * parent to child. Dashboards are tied to an organisation, marked not writable, and to their user,
 * all in the same Try chain as their audit. Search works on raw TinkerPop vertices with JanusGraph
 * text predicates, outside the typed traversals.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, RichOptionTry}
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.Json

import scala.util.{Failure, Success, Try}

/** The attack patterns of the catalogs, with their tactics */
class PatternSrv(auditSrv: AuditSrv) extends VertexSrv[Pattern] with TheHiveOpsNoDeps {
  /**
   * These edges run from the parent pattern to the child, as setParent creates them with the
   * parent first.
   */
  val patternPatternSrv = new EdgeSrv[PatternPattern, Pattern, Pattern]
  val patternCatalogSrv = new EdgeSrv[PatternCatalog, Pattern, CatalogOfPattern]

  /**
   * Any name passed to the generic lookup by name is matched against the patternId property, not
   * against name.
   */
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[Pattern] = startTraversal.getByPatternId(name)

  def create(pattern: Pattern, catalog: CatalogOfPattern with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Pattern with Entity] =
    for {
      created <- createEntity(pattern)
      _       <- patternCatalogSrv.create(PatternCatalog(), created, catalog)
      _       <- auditSrv.pattern.create(created, Json.obj("patternId" -> created.patternId, "name" -> created.name))
    } yield created

  /** Replaces the values of the pattern by those of the input */
  def update(existing: Pattern with Entity, input: Pattern)(implicit graph: Graph, authContext: AuthContext): Try[Pattern with Entity] =
    for {
      // Each listed field takes the input's value as it is. patternId is not in the list, so a
      // pattern keeps the id it was found by. markUpdated records the update before the pattern is
      // read back.
      updated <- get(existing)
        .update(_.name, input.name)
        .update(_.description, input.description)
        .update(_.tactics, input.tactics)
        .update(_.url, input.url)
        .update(_.patternType, input.patternType)
        .update(_.capecId, input.capecId)
        .update(_.capecUrl, input.capecUrl)
        .update(_.revoked, input.revoked)
        .update(_.dataSources, input.dataSources)
        .update(_.defenseBypassed, input.defenseBypassed)
        .update(_.detection, input.detection)
        .update(_.permissionsRequired, input.permissionsRequired)
        .update(_.platforms, input.platforms)
        .update(_.remoteSupport, input.remoteSupport)
        .update(_.systemRequirements, input.systemRequirements)
        .update(_.version, input.version)
        .markUpdated
        .getOrFail("Pattern")
      // Only the name goes into the audit detail, whatever fields changed.
      _ <- auditSrv.pattern.update(updated, Json.obj("name" -> updated.name))
    } yield updated

  def setParent(child: Pattern with Entity, parent: Pattern with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Unit] =
    // When the child already has this parent, nothing is written.
    if (get(child).parent.hasId(parent._id).exists()) Success(())
    else {
      // All incoming PatternPattern edges of the child are removed first, so after this call the
      // new parent is its only parent. This removal is not part of the returned Try.
      get(child).inE[PatternPattern].remove()
      patternPatternSrv.create(PatternPattern(), parent, child).map(_ => ())
    }

  /** The pattern and, when given, its tactic of that short name */
  def getWithTactic(patternId: String, tactic: Option[String])(implicit graph: Graph): Try[(Pattern with Entity, Option[Tactic with Entity])] =
    for {
      pattern <- startTraversal.getByPatternId(patternId).getOrFail("Pattern")
      // flip turns Option[Try] into Try[Option]. No tactic gives Success(None). A tactic name that
      // is not among the pattern's tactic short names fails the whole lookup with BadRequestError.
      t <- tactic.map { name =>
        get(pattern).tactics.has(_.shortName, name).headOption().fold[Try[Tactic with Entity]](Failure(BadRequestError(s"Tactic $name is not one of pattern $patternId")))(Success(_))
      }.flip
    } yield pattern -> t
}

/** The impacts that a closed case may have */
class ImpactStatusSrv extends VertexSrv[ImpactStatus] with TheHiveOpsNoDeps {
  /**
   * Impact statuses are found by their name property.
   */
  override def getByName(name: String)(implicit graph: Graph): Traversal.V[ImpactStatus] = startTraversal.getByName(name)
}

/** The dashboards, of their organisations and their author */
class DashboardSrv(auditSrv: AuditSrv) extends VertexSrv[Dashboard] with TheHiveOpsNoDeps {
  val organisationDashboardSrv = new EdgeSrv[OrganisationDashboard, Organisation, Dashboard]
  val dashboardUserSrv         = new EdgeSrv[DashboardUser, Dashboard, User]

  def create(dashboard: Dashboard, organisation: Organisation with Entity, user: User with Entity)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Dashboard with Entity] =
    for {
      created <- createEntity(dashboard)
      // The organisation receives the dashboard with writable = false.
      _       <- organisationDashboardSrv.create(OrganisationDashboard(writable = false), organisation, created)
      _       <- dashboardUserSrv.create(DashboardUser(), created, user)
      _       <- auditSrv.dashboard.create(created, Json.obj("title" -> created.title))
    } yield created
}

/** The search of entities by their text, on the index of the database */
class SearchSrv(organisationSrv: OrganisationSrv) extends TheHiveOpsNoDeps {

  /** The vertices of the labels whose text fields hold the words */
  def search(labels: Seq[String], text: String)(implicit graph: Graph): Traversal.Identity[org.apache.tinkerpop.gremlin.structure.Vertex] =
    // A vertex matches when its label is one of labels and any of title, description, data or
    // message contains the text. An empty labels list gives P.within with no values, which matches
    // nothing.
    graph
      .VV()
      .unsafeHas("_label", org.apache.tinkerpop.gremlin.process.traversal.P.within(labels: _*))
      .or(
        _.unsafeHas("title", org.janusgraph.core.attribute.Text.textContains(text)),
        _.unsafeHas("description", org.janusgraph.core.attribute.Text.textContains(text)),
        _.unsafeHas("data", org.janusgraph.core.attribute.Text.textContains(text)),
        _.unsafeHas("message", org.janusgraph.core.attribute.Text.textContains(text))
      )

  def getByIdOrName(idOrName: EntityIdOrName)(implicit graph: Graph): Traversal.Identity[org.apache.tinkerpop.gremlin.structure.Vertex] =
    // An id gives that single vertex. A name always gives an empty traversal, because names are
    // not resolved here.
    idOrName.fold(id => graph.VV(id), _ => graph.VV().empty)
}
