/*
 * Exposes catalogs of patterns through query endpoints and three authenticated actions. Queries
 * start from listCatalog, which lists catalogs, or from getCatalog, which looks one up by id or
 * name. They can page with a custom renderer and step to a catalog's patterns or tactics. Create,
 * update and delete each run in an authenticated transaction on db and call catalogOfPatternSrv.
 * Update turns its patch into property changes through the private modelUpdater.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthCallableAction, BaseCtrl, ModelUpdater, ModelUpdaterBuilder}
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.dto.v1.{InputCatalogOfPattern, InputUpdateCatalogOfPattern, OutputCatalogOfPattern}
import org.cyvetra.thehive.endpoints.v1.CatalogOfPatternEndpoints
import org.cyvetra.thehive.models.{CatalogOfPattern, Pattern, Tactic}
import org.cyvetra.thehive.services.{CatalogOfPatternSrv, TheHiveOpsNoDeps}

class CatalogOfPatternCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    catalogOfPatternSrv: CatalogOfPatternSrv
) extends BaseCtrl
    with QueryableCtrl
    with CatalogOfPatternRenderer
    with TheHiveOpsNoDeps {

  import Conversion._

  /**
   * This is lazy because create, update and delete are vals declared further down. A strict val
   * here would be initialised first and would capture them as null.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, update, delete)

  override val entityName: String                 = "catalog"
  override val publicProperties: PublicProperties = properties.catalogOfPattern
  override val initialQuery: Query =
    Query.init(catalogOfPatternSrv).rename("listCatalog").toQuery(())
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[CatalogOfPattern]] { param =>
      // The total is counted only when extraData contains "total", and the full extraData set is
      // passed on to catalogRenderer.
      RangeQuery(param.from, param.to, param.extraData.contains("total"))((traversal, _) =>
        traversal.withCustomRenderer(catalogRenderer(param.extraData))
      )
    }
  override val outputQuery: Query = Query.output[CatalogOfPattern with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[CatalogOfPattern]](
      "getCatalog",
      (idOrNameParam, graph, _) => catalogOfPatternSrv.get(idOrNameParam.idOrName)(graph)
    )
  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query[Traversal.V[CatalogOfPattern], Traversal.V[Pattern]]("patterns", (catalogSteps, _) => catalogSteps.patterns),
    Query[Traversal.V[CatalogOfPattern], Traversal.V[Tactic]]("tactics", (catalogSteps, _) => catalogSteps.tactics)
  )

  val create: AuthCallableAction[InputCatalogOfPattern, OutputCatalogOfPattern] =
    withEndpoint(CatalogOfPatternEndpoints.create)
      .authTransaction(db) { implicit request => implicit graph =>
        val inputCatalog: InputCatalogOfPattern = request.body
        for {
          // If createEntity fails, the for-comprehension stops and toOutput is never reached.
          created <- catalogOfPatternSrv.createEntity(inputCatalog.toCatalog)
        } yield created.toOutput
      }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdateCatalogOfPattern), Unit] =
    withEndpoint(CatalogOfPatternEndpoints.update)
      .authTransaction(db) { implicit request => implicit graph =>
        val (catalogId, patch) = request.body
        // Only name, description and variant are registered on modelUpdater, so only these fields
        // can become updaters.
        val propertyUpdaters   = modelUpdater.fromPatch(patch)
        // The updated entity is discarded, so the action returns Unit.
        catalogOfPatternSrv.update(catalogOfPatternSrv.get(catalogId), propertyUpdaters).map(_ => ())
      }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(CatalogOfPatternEndpoints.delete)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          catalog <- catalogOfPatternSrv
            .get(request.body)
            .getOrFail("Catalog")
          _ <- catalogOfPatternSrv.delete(catalog)
        } yield ()
      }

  /**
   * This is strict and declared after update. That works because update reads it only when a
   * request runs, after construction has finished.
   */
  private val modelUpdater: ModelUpdater[CatalogOfPattern, InputUpdateCatalogOfPattern] =
    ModelUpdaterBuilder[CatalogOfPattern, InputUpdateCatalogOfPattern]()(CatalogOfPattern.model)
      .withUpdateField(_.name, _.name)
      .withUpdateField(_.description, _.description)
      .withUpdateField(_.variant, _.variant)
      .build
}
