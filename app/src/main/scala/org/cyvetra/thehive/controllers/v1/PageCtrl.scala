/*
 * Exposes the REST actions and query definitions for pages, which belong either to the current
 * organisation as knowledge-base pages or to a case. Each write action runs inside an
 * authenticated graph transaction: it resolves the target page or case, restricts it to the
 * caller's organisation or to the managePage permission, then hands the change to the page
 * service. Updates share one model updater that turns an input patch into property updaters. The
 * query members let the generic query API list, fetch, range and render pages visible to the
 * caller.
 */
package org.cyvetra.thehive.controllers.v1

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.{EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{IteratorOutput, Traversal}
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.{InputCreatePage, InputUpdatePage, OutputPage}
import org.cyvetra.thehive.endpoints.v1.PageEndpoints
import org.cyvetra.thehive.models.{Page, PageEntityType}
import org.cyvetra.thehive.services.{CaseSrv, CustomFieldSrv, OrganisationSrv, PageSrv, TheHiveOps}
import org.cyvetra.thehive.CapabilityEndpoint

class PageCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    pageSrv: PageSrv,
    caseSrv: CaseSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
) extends BaseCtrl
    with TheHiveOps
    with QueryableCtrl {

  /**
   * Lazy because the listed actions are vals declared further down; a strict val would run first
   * and capture them while still null.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] =
    Seq(createInOrg, updateInOrg, deleteInOrg, createInCase, updateInCase, deleteInCase)

  override val entityName: String                 = "page"
  override val publicProperties: PublicProperties = properties.page
  override val initialQuery: Query =
    Query.init[Traversal.V[Page]]("listPage", (graph, authContext) => pageSrv.startTraversal(graph).visible(authContext))
  override def pageQuery: ParamQuery[_] =
    Query.page[OutputParam, Traversal.V[Page]] {
      // For example, extraData holding "total" and one other key makes the range query count the
      // total, while the renderer receives only the other key.
      case OutputParam(from, to, extraData) =>
        // the "total" entry is handled by the range query itself, not by the stats renderer
        RangeQuery(from, to, extraData.contains("total"))((traversal: Traversal.V[Page], _: AuthContext) =>
          traversal.pageWithCustomRenderer(PageRenderer.pageStatsRenderer(extraData - "total"))
        )(pageWithStatsOutput)
    }
  override val outputQuery: Query = Query.output[Page with Entity]
  /**
   * The page is resolved by id or name and then filtered by visibility, so a page the caller
   * cannot see gives an empty result rather than the page.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Page]](
    "getPage",
    (idOrNameParam, graph, authContext) => pageSrv.get(idOrNameParam.idOrName)(graph).visible(authContext)
  )
  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query.init[Traversal.V[Page]]("listOrganisationPage", (graph, authContext) => organisationSrv.current(graph, authContext).pages),
    Query.withParam[OutputParam, Traversal.V[Page], IteratorOutput](
      "headerPage",
      (range, steps, _) => steps.page(range.from, range.to, withTotal = range.extraData.contains("total"))(pageHeaderOutput)
    )
  )

  val createInOrg: AuthCallableAction[InputCreatePage, OutputPage] =
    withEndpoint(PageEndpoints.createInOrg)
      .authTransaction(db) { implicit request => implicit graph =>
        // Pages created here are always typed as knowledge-base pages and are not linked to any
        // case.
        pageSrv.create(request.body.toPage(PageEntityType.KnowledgeBase)).map(_.toOutput)
      }

  val updateInOrg: AuthCallableAction[(EntityIdOrName, InputUpdatePage), Unit] =
    withEndpoint(PageEndpoints.updateInOrg)
      .authTransaction(db) { implicit request => implicit graph =>
        val (id, patch)      = request.body
        val propertyUpdaters = modelUpdater.fromPatch(patch)
        for {
          page <- pageSrv
            .get(id)
            .filter(_.organisation.current)
            .getOrFail("Page")
          _ <- pageSrv.update(page, propertyUpdaters)
        } yield ()
      }

  val deleteInOrg: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(PageEndpoints.deleteInOrg)
      .authTransaction(db) { implicit request => implicit graph =>
        for {
          page <- pageSrv
            .get(request.body)
            .filter(_.organisation.current)
            .getOrFail("Page")
          _ <- pageSrv.delete(page)
        } yield ()
      }

  val createInCase: AuthCallableAction[(EntityIdOrName, InputCreatePage), OutputPage] =
    withEndpoint(PageEndpoints.createInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, inputPage) = request.body
        for {
          caze <- caseSrv
            .get(caseId)
            .can(Permissions.managePage)
            .getOrFail("Case")
          page <- pageSrv.createInCase(inputPage.toPage(PageEntityType.Case), caze)
        } yield page.toOutput
      }

  val updateInCase: AuthCallableAction[(EntityIdOrName, EntityIdOrName, InputUpdatePage), Unit] =
    withEndpoint(PageEndpoints.updateInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, pageId, patch) = request.body
        val propertyUpdaters        = modelUpdater.fromPatch(patch)
        for {
          page <- pageSrv.get(pageId).getOrFail("Page")
          // Walks from the page to its case and matches caseId, so a page that is not attached to
          // the given case, or a case without managePage, fails as "Case".
          caze <- pageSrv.get(page).case_.get(caseId).can(Permissions.managePage).getOrFail("Case")
          _    <- pageSrv.updateInCase(caze, page, propertyUpdaters)
        } yield ()
      }

  val deleteInCase: AuthCallableAction[(EntityIdOrName, EntityIdOrName), Unit] =
    withEndpoint(PageEndpoints.deleteInCase)
      .authTransaction(db) { implicit request => implicit graph =>
        val (caseId, pageId) = request.body
        for {
          page <- pageSrv.get(pageId).getOrFail("Page")
          // Uses the same page-to-case check as updateInCase, so only a page attached to the named
          // case can be deleted.
          caze <- pageSrv.get(page).case_.get(caseId).can(Permissions.managePage).getOrFail("Case")
          _    <- pageSrv.deleteInCase(caze, page)
        } yield ()
      }

  /**
   * Declared after the actions that use it, but it is only read inside request handlers, which run
   * after construction has finished.
   */
  private val modelUpdater: ModelUpdater[Page, InputUpdatePage] =
    ModelUpdaterBuilder[Page, InputUpdatePage]()(Page.model)
      .withUpdateField(_.title, _.title)
      .withUpdateField(_.content, _.content)
      .withUpdateField(_.order, _.order)
      .withUpdateField(_.category, _.category)
      .build
}
