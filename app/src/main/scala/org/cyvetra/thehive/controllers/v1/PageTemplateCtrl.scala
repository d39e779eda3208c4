/*
 * Exposes page templates through the v1 API, with queries to list them, fetch one by id or name,
 * page them with optional stats, follow linked case templates or build a header page, plus create,
 * update and delete actions. Every query starts from a traversal filtered by what the caller's
 * auth context can see. Each write action runs inside a database transaction opened by
 * authTransaction. Update turns the patch into property changes through modelUpdater, and delete
 * refuses any template still linked to a case template.
 */
package org.cyvetra.thehive.controllers.v1

import io.scalaland.chimney.dsl._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, Query, RangeQuery}
import org.cyvetra.scalligraph.traversal.{IteratorOutput, Traversal}
import org.cyvetra.scalligraph.{BadRequestError, EntityIdOrName, EntityIdOrNameQueryParam}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.controllers.v1.Conversion._
import org.cyvetra.thehive.dto.v1.{InputCreatePage, InputUpdatePage, OutputPage}
import org.cyvetra.thehive.endpoints.v1.PageTemplateEndpoints
import org.cyvetra.thehive.models.{CaseTemplate, PageTemplate}
import org.cyvetra.thehive.services.{CustomFieldSrv, OrganisationSrv, PageTemplateSrv, TheHiveOps}

import scala.util.Failure

class PageTemplateCtrl(
    withEndpoint: CapabilityEndpoint,
    properties: Properties,
    db: Database,
    pageTemplateSrv: PageTemplateSrv,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv
) extends BaseCtrl
    with QueryableCtrl
    with PageTemplateRenderer
    with TheHiveOps {

  /**
   * Lazy because create, update and delete are vals declared further down, so a strict val here
   * would capture them before they are initialised.
   */
  override lazy val actions: Seq[ActionWrapper[_, _]] = Seq(create, update, delete)

  override val entityName: String                      = "pageTemplate"
  override val publicProperties: PublicProperties      = properties.pageTemplate
  override val initialQuery: Query =
    Query.init[Traversal.V[PageTemplate]]("listPageTemplate", (graph, authContext) => pageTemplateSrv.startTraversal(graph).visible(authContext))
  override val pageQuery: ParamQuery[OutputParam] = Query.page[OutputParam, Traversal.V[PageTemplate]] {
    case OutputParam(from, to, extraData) =>
      // The "total" key only tells RangeQuery to count results, so it is removed before the
      // remaining keys go to the stats renderer; for example, {"total","x"} counts and renders
      // only "x".
      RangeQuery(from, to, extraData.contains("total"))
        .apply(
          (pageTemplateSteps: Traversal.V[PageTemplate], _: AuthContext) =>
            pageTemplateSteps.pageTemplateWithCustomRenderer(pageTemplateStatsRenderer(extraData - "total")),
          Conversion.pageTemplateWithStatsOutput
        )
  }
  override val outputQuery: Query                      = Query.output[PageTemplate with Entity]
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] =
    Query
      .initWithParam[EntityIdOrNameQueryParam, Traversal.V[PageTemplate]](
        "getPageTemplate",
        (param, graph, authContext) => pageTemplateSrv.get(param.idOrName)(graph).visible(authContext)
      )
  /**
   * The header page treats "total" the same way as pageQuery, but it builds its output with the
   * header conversion instead.
   */
  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query[Traversal.V[PageTemplate], Traversal.V[CaseTemplate]](
      "caseTemplates",
      (pageTemplateSteps, authContext) => pageTemplateSteps.caseTemplates.visible(authContext)
    ),
    Query.withParam[OutputParam, Traversal.V[PageTemplate], IteratorOutput](
      "headerPage",
      (params, steps, _) =>
        steps.richPage(params.from, params.to, withTotal = params.extraData.contains("total"))(
          _.pageTemplateWithCustomRenderer(pageTemplateStatsRenderer(params.extraData - "total"))
        )(Conversion.pageTemplateHeaderWithStatsOutput)
    )
  )

  val create: AuthCallableAction[InputCreatePage, OutputPage] =
    withEndpoint(PageTemplateEndpoints.create).authTransaction(db) { implicit request => implicit graph =>
      pageTemplateSrv.create(request.body.toPageTemplate).map(pt => pt.toOutput)
    }

  val update: AuthCallableAction[(EntityIdOrName, InputUpdatePage), Unit] =
    withEndpoint(PageTemplateEndpoints.update).authTransaction(db) { implicit request => implicit graph =>
      val (id, patch) = request.body
      // The updaters are built before the lookup, so a patch is turned into changes even when the
      // id later fails to resolve.
      val propertyUpdaters = modelUpdater.fromPatch(patch)
      // getOrFail turns a missing or invisible template into a failure, so update is never called
      // on something the caller cannot see.
      pageTemplateSrv
        .get(id)
        .visible
        .getOrFail("PageTemplate")
        .flatMap(pageTemplate => pageTemplateSrv.update(pageTemplate, propertyUpdaters))
        .map(_ => ())
    }

  val delete: AuthCallableAction[EntityIdOrName, Unit] =
    withEndpoint(PageTemplateEndpoints.delete).authTransaction(db) { implicit request => implicit graph =>
      for {
        pageTemplate <- pageTemplateSrv.get(request.body).visible.getOrFail("PageTemplate")
        // The link check runs on the template already fetched, so only templates with no case
        // template pointing to them reach delete.
        isNotLinked = !pageTemplateSrv.get(pageTemplate).caseTemplates.exists
        // The Failure short-circuits the Try comprehension, so the request fails with a
        // bad-request error and nothing is removed.
        _ <-
          if (isNotLinked) pageTemplateSrv.delete(pageTemplate)
          else Failure(BadRequestError("Cannot delete a Page Template linked to a Case Template"))
      } yield ()
    }

  /**
   * Maps the title, content, order and category of the patch onto the PageTemplate model fields of
   * the same name.
   */
  val modelUpdater: ModelUpdater[PageTemplate, InputUpdatePage] =
    ModelUpdaterBuilder[PageTemplate, InputUpdatePage](model = PageTemplate.model)
      .withUpdateField(_.title, _.title)
      .withUpdateField(_.content, _.content)
      .withUpdateField(_.order, _.order)
      .withUpdateField(_.category, _.category)
      .build

}
