/*
 * Stores catalog-of-pattern vertices in the graph and keeps the audit log in step with them.
 * Creating or deleting a catalog writes an audit entry only after the graph change succeeds, and
 * deleting also removes the catalog's tactics. Each step returns a Try inside a for-comprehension,
 * so the first failure skips the steps after it.
 */
package org.cyvetra.thehive.services

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.Entity
import org.cyvetra.scalligraph.services.{NoVisibilityRestriction, VertexSrv}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.thehive.models.CatalogOfPattern
import org.cyvetra.thehive.services.audits.AuditSrv
import play.api.libs.json.{JsObject, Json}

import scala.util.Try

class CatalogOfPatternSrv(
    auditSrv: AuditSrv,
    organisationSrv: OrganisationSrv
) extends VertexSrv[CatalogOfPattern]
    with NoVisibilityRestriction
    with TheHiveOpsNoDeps {

  override def createEntity(e: CatalogOfPattern)(implicit graph: Graph, authContext: AuthContext): Try[CatalogOfPattern with Entity] =
    for {
      created <- super.createEntity(e)
      // The audit details hold only the catalog's name.
      _       <- auditSrv.catalogOfPattern.create(created, auditDetails(created))
    } yield created

  // Removes the catalog's tactics before deleting the catalog itself
  override def delete(e: CatalogOfPattern with Entity)(implicit graph: Graph, authContext: AuthContext): Try[Boolean] =
    for {
      // The organisation is looked up first, so if it is missing the delete aborts before anything
      // is removed.
      organisation <- organisationSrv.getOrFail(authContext.organisation)
      // Wrapping the call in Try turns an exception from the traversal into a Failure instead of
      // letting it escape.
      _            <- Try(get(e).tactics.remove())
      deleted      <- super.delete(e)
      // The audit uses the in-memory entity, because its vertex is already gone by this point.
      _            <- auditSrv.catalogOfPattern.delete(e, organisation)
    } yield deleted

  override def update(
      traversal: Traversal.V[CatalogOfPattern],
      propertyUpdaters: Seq[VertexSrv.PropertyUpdater]
  )(implicit graph: Graph, authContext: AuthContext): Try[(Traversal.V[CatalogOfPattern], JsObject)] =
    // Updates are passed straight to the base service, and no audit entry is written here.
    super.update(traversal, propertyUpdaters)

  override def getByName(name: String)(implicit graph: Graph): Traversal.V[CatalogOfPattern] =
    // Matches the name exactly, and gives an empty traversal when no catalog has that name.
    startTraversal.has(_.name, name)

  private def auditDetails(catalog: CatalogOfPattern): JsObject =
    Json.obj("name" -> catalog.name)
}
