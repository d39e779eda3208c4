/*
 * Stores pages either in the knowledge base of the current organisation or inside a case, each
 * page a vertex joined to its owner by an edge. On creation the owner overwrites the page's
 * entityId, organisationIds and relatedEntityType, and inside a case also its access and
 * accessUsers, so the caller's values for these are ignored. Knowledge base writes are audited
 * through the knowledgeBase audit; case writes go through the page audit with the case attached.
 * Updates reuse the generic update of VertexSrv, then reload the page to return and audit it.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

/** The pages of the knowledge base of the organisations, and those of the cases */
class PageSrv(auditSrv: AuditSrv, organisationSrv: OrganisationSrv) extends VertexSrv[Page] with TheHiveOpsNoDeps {
  val organisationPageSrv = new EdgeSrv[OrganisationPage, Organisation, Page]
  val casePageSrv         = new EdgeSrv[CasePage, Case, Page]

  /**
   * This is the audit detail for a created page: only its title and category are recorded.
   */
  private def details(page: Page): JsObject = Json.obj("title" -> page.title, "category" -> page.category)

  /** A page of the knowledge base of the current organisation */
  def create(page: Page)(implicit graph: Graph, authContext: AuthContext): Try[Page with Entity] =
    for {
      // When the organisation of the auth context is not found, this fails before anything is
      // written.
      organisation <- organisationSrv.current.getOrFail("Organisation")
      created <- createEntity(
        page.copy(entityId = organisation._id, organisationIds = Set(organisation._id), relatedEntityType = PageEntityType.KnowledgeBase)
      )
      _ <- organisationPageSrv.create(OrganisationPage(), organisation, created)
      _ <- auditSrv.knowledgeBase.create(created, details(created))
    } yield created

  def update(page: Page with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit graph: Graph, authContext: AuthContext): Try[Page with Entity] =
    for {
      (traversal, fields) <- update(get(page), propertyUpdaters)
      updated             <- traversal.getOrFail("Page")
      _                   <- auditSrv.knowledgeBase.update(updated, fields)
    } yield updated

  override def delete(page: Page with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      organisation <- organisationSrv.current.getOrFail("Organisation")
      // The audit is written before the removal. The result is false when no vertex was removed,
      // for example when the page was already gone.
      _            <- auditSrv.knowledgeBase.delete(page, organisation)
    } yield get(page).remove() > 0

  /** A page of the case, seen by whom sees the case */
  def createInCase(page: Page, caze: Case with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Page with Entity] =
    for {
      // The organisation ids and access fields are copied from the case at creation time.
      created <- createEntity(
        page.copy(
          entityId = caze._id,
          organisationIds = caze.organisationIds,
          access = caze.access,
          accessUsers = caze.accessUsers,
          relatedEntityType = PageEntityType.Case
        )
      )
      _ <- casePageSrv.create(CasePage(), caze, created)
      _ <- auditSrv.page.create(created, caze, details(created))
    } yield created

  def updateInCase(caze: Case with Entity, page: Page with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[Page with Entity] =
    for {
      (traversal, fields) <- update(get(page), propertyUpdaters)
      updated             <- traversal.getOrFail("Page")
      _                   <- auditSrv.page.update(updated, caze, fields)
    } yield updated

  def deleteInCase(caze: Case with Entity, page: Page with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    // The removal runs only if the audit succeeds. The result is true when a vertex was actually
    // removed.
    auditSrv.page.delete(page, caze).map(_ => get(page).remove() > 0)
}
