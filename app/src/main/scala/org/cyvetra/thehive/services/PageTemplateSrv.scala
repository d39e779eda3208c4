/*
 * Manages page templates scoped to the caller's organisation, writing an audit entry for each
 * create, update and delete. createOrLink uses similar to find stored matches, then passes only
 * unmatched inputs to create. Each write runs inside Try, so a failed graph step or audit call
 * stops the chain and is returned as a Failure.
 */
package org.cyvetra.thehive.services

import cats.Eq
import cats.syntax.eq._
import cats.syntax.functor._
import cats.syntax.traverse._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.query.PropertyUpdater
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.models._
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

class PageTemplateSrv(organisationSrv: OrganisationSrv, auditSrv: AuditSrv) extends VertexSrv[PageTemplate] with TheHiveOpsNoDeps {
  val caseTemplatePageTemplateSrv = new EdgeSrv[CaseTemplatePageTemplate, CaseTemplate, PageTemplate]

  // Page templates are considered equal when title, content and category match
  implicit private def pageTemplateEq: Eq[PageTemplate] = Eq.by(t => (t.title, t.content, t.category))

  def similar(pageTemplate: PageTemplate)(implicit graph: Graph, authContext: AuthContext): Seq[PageTemplate with Entity] =
    startTraversal
      .hasEq(_.title, pageTemplate.title)
      .hasEq(_.content, pageTemplate.content)
      .hasEq(_.category, pageTemplate.category)
      .hasEq(_.organisationIds, Set(organisationSrv.currentId))
      .toSeq

  def createOrLink(pageTemplates: Seq[PageTemplate])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[(Seq[PageTemplate with Entity], Seq[PageTemplate with Entity])] = {
    // Each input may match several stored templates, so this list can hold duplicates or be longer
    // than the input.
    val similarPageTemplates = pageTemplates.flatMap(similar)

    // Example: inputs A and B, with only A stored. B alone is created, giving (Seq(stored A),
    // Seq(new B)). Two equal unmatched inputs are both created.
    pageTemplates
      .filterNot(t => similarPageTemplates.exists(t === _))
      .traverse(pageTemplate => create(pageTemplate))
      .tupleLeft(similarPageTemplates)
  }

  def create(pageTemplate: PageTemplate)(implicit authContext: AuthContext, graph: Graph): Try[PageTemplate with Entity] =
    for {
      // Any organisationIds on the input are replaced by the current organisation only.
      created <- createEntity(pageTemplate.copy(organisationIds = Set(organisationSrv.currentId)))
      _       <- auditSrv.pageTemplate.create(created, auditDetails(created))
    } yield created

  def update(pageTemplate: PageTemplate with Entity, propertyUpdaters: Seq[PropertyUpdater])(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[PageTemplate with Entity] =
    for {
      updateResult        <- update(get(pageTemplate), propertyUpdaters)
      // Fails with "PageTemplate" if the updated vertex cannot be found.
      updatedPageTemplate <- updateResult._1.getOrFail("PageTemplate")
      _                   <- auditSrv.pageTemplate.update(updatedPageTemplate, auditDetails(updatedPageTemplate))
    } yield updatedPageTemplate

  /**
   * The audit entry is written before removal. The result is true only if at least one vertex was
   * removed.
   */
  def delete(pageTemplate: PageTemplate with Entity)(implicit authContext: AuthContext, graph: Graph): Try[Boolean] =
    for {
      // If the organisation lookup fails, the template is neither audited nor removed.
      organisation <- organisationSrv.getOrFail(authContext.organisation)
      _            <- auditSrv.pageTemplate.delete(pageTemplate, organisation)
    } yield get(pageTemplate).remove() > 0

  private def auditDetails(pageTemplate: PageTemplate): JsObject = Json.obj("title" -> pageTemplate.title)
}
