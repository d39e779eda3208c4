/*
 * Builds the portal's v1 query executor from eight queryable controllers and exposes their
 * properties and queries as one query API. Public properties start from the shared meta
 * properties, and queries are grouped by kind across all controllers. Direct-query mode follows a
 * feature flag.
 */
package org.cyvetra.thehive.portal.controllers.v1

import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, QueryContext, QueryExecutor}
import org.cyvetra.scalligraph.query.ElasticsearchQueryContext._
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.controllers.v1._
import org.cyvetra.thehive.services.features.{Feature, FeatureManager}

import scala.concurrent.ExecutionContext
import scala.util.Try

class PortalQueryExecutor(
    override val db: Database,
    override val ec: ExecutionContext,
    portalCaseCtrl: PortalCaseCtrl,
    portalCommentCtrl: PortalCommentCtrl,
    portalAttachmentCtrl: PortalAttachmentCtrl,
    portalObservableCtrl: PortalObservableCtrl,
    portalUserCtrl: PortalUserCtrl,
    caseStatusCtrl: CaseStatusCtrl,
    taxonomyCtrl: TaxonomyCtrl,
    observableTypeCtrl: ObservableTypeCtrl,
    properties: Properties,
    featureManager: FeatureManager
) extends QueryExecutor {

  /**
   * This is a def, so the flag is read again on every call and toggling the feature takes effect
   * without rebuilding the executor.
   */
  override def useDirectQuery: Boolean = featureManager.isActive(Feature.DirectQuery)

  lazy val controllers: List[QueryableCtrl] =
    List(
      portalCaseCtrl,
      portalCommentCtrl,
      portalAttachmentCtrl,
      portalObservableCtrl,
      portalUserCtrl,
      caseStatusCtrl,
      taxonomyCtrl,
      observableTypeCtrl
    )

  /**
   * Starts from the meta properties and merges in each controller's properties, in list order.
   */
  override lazy val publicProperties: PublicProperties = controllers.foldLeft(properties.metaProperties)(_ ++ _.publicProperties)
  /**
   * Queries are grouped by kind, not by controller: all initial queries come first, then get,
   * page, output and extra ones.
   */
  override lazy val queries: Seq[ParamQuery[_]] =
    controllers.map(_.initialQuery) ++
      controllers.map(_.getQuery) ++
      controllers.map(_.pageQuery) ++
      controllers.map(_.outputQuery) ++
      controllers.flatMap(_.extraQueries)

  override val version: (Int, Int) = 1 -> 1

  override def getQueryContext(graph: Graph): Try[QueryContext[_]] = graph.getQueryContext
}
