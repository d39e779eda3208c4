/*
 * Exposes Cortex jobs to the query API: list and get queries start a traversal over Job vertices
 * and keep only those visible to the caller's auth context. Paging and output render each job as a
 * RichJob through the job stats renderer. Extra queries let a query step from observables to their
 * jobs, and from jobs back to their observable or report observables. Public properties map API
 * names onto stored job fields.
 */
package org.cyvetra.thehive.connector.cortex.controllers.v1

import org.cyvetra.scalligraph.EntityIdOrNameQueryParam
import org.cyvetra.scalligraph.models.UMapping
import org.cyvetra.scalligraph.query.{ParamQuery, PublicProperties, PublicPropertyListBuilder, Query, RangeQuery}
import org.cyvetra.scalligraph.services.config.HttpContextConfig
import org.cyvetra.scalligraph.traversal.Traversal
import org.cyvetra.thehive.connector.cortex.controllers.v1.Conversion._
import org.cyvetra.thehive.connector.cortex.models.{Job, RichJob}
import org.cyvetra.thehive.connector.cortex.services.{CortexOps, JobSrv}
import org.cyvetra.thehive.controllers.v1.{OutputParam, QueryableCtrl}
import org.cyvetra.thehive.models.Observable
import org.cyvetra.thehive.services.{CustomFieldSrv, OrganisationSrv, SearchSrv}

class PublicJobCtrl(
    jobSrv: JobSrv,
    searchSrv: SearchSrv,
    jobRenderer: JobRenderer,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val httpContextConfig: HttpContextConfig
) extends QueryableCtrl
    with CortexOps {
  override val entityName: String = "job"
  override val initialQuery: Query =
    // Starts from every job vertex and then filters by visibility, so a listing never goes beyond
    // what the caller's auth context allows.
    Query.init[Traversal.V[Job]]("listJob", (graph, authContext) => JobOpsDefs(jobSrv.startTraversal(graph)).visible(authContext))
  /**
   * The lookup by id or name gets the same visibility filter, so a job the caller cannot see gives
   * an empty result.
   */
  override val getQuery: ParamQuery[EntityIdOrNameQueryParam] = Query.initWithParam[EntityIdOrNameQueryParam, Traversal.V[Job]](
    "getJob",
    (param, graph, authContext) => JobOpsDefs(jobSrv.get(param.idOrName)(graph)).visible(authContext)
  )
  override def pageQuery: ParamQuery[OutputParam] = Query.page[OutputParam, Traversal.V[Job]] {
    case OutputParam(from, to, extraData) =>
      // "total" only asks RangeQuery for a count and is removed before the renderer sees the set;
      // for example {"total", "x"} counts the results and the renderer gets {"x"}.
      RangeQuery[Traversal.V[Job]](from, to, extraData.contains("total"))((jobSteps, _) =>
        JobOpsNoDepsDefs(jobSteps).richJobWithCustomRenderer(jobRenderer.jobStatsRenderer(extraData - "total"))
      )
  }
  /**
   * Renders with an empty stats set, and domainMap keeps only the RichJob.
   */
  override val outputQuery: Query = Query.outputWithContext[RichJob, Traversal.V[Job]]((jobSteps, _) =>
    JobOpsNoDepsDefs(jobSteps).richJobWithCustomRenderer(jobRenderer.jobStatsRenderer(Set.empty)).domainMap {
      case (richJob, _) => richJob
    }
  )
  override val extraQueries: Seq[ParamQuery[_]] = Seq(
    Query[Traversal.V[Observable], Traversal.V[Job]]("jobs", (observables, _) => CortexObservableOpsDefs(observables).jobs),
    Query[Traversal.V[Job], Traversal.V[Observable]]("observable", (jobSteps, _) => JobOpsNoDepsDefs(jobSteps).observable),
    Query[Traversal.V[Job], Traversal.V[Observable]]("reportObservables", (jobSteps, _) => JobOpsNoDepsDefs(jobSteps).reportObservables)
  )

  override val publicProperties: PublicProperties = PublicPropertyListBuilder[Job]
    // keyword filter is delegated to the search service
    .property("keyword", UMapping.string)(_.keyword((_, t, _, p) => t.hasId(searchSrv.search(Seq("Job"), p.getValue)(t.graph)._id.toSeq: _*)))
    .property("analyzerId", UMapping.string)(_.rename("workerId").readonly)
    .property("analyzerName", UMapping.string)(_.rename("workerName").readonly)
    .property("cortexId", UMapping.string.optional)(_.field.readonly)
    .property("startDate", UMapping.date)(_.field.readonly)
    .property("status", UMapping.string)(_.field.readonly)
    .property("analyzerDefinition", UMapping.string)(_.rename("workerDefinition").readonly)
    .build

}
