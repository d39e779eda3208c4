/*
 * Declares the job endpoints: one POST submits an observable to an analyzer, and one GET reads a
 * job back. Both answer with OutputJob.
 */
package org.cyvetra.thehive.connector.cortex.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.connector.cortex.dto.v0.{InputJob, OutputJob}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1.entityIdOrNameCodec
import sttp.model.StatusCode

object JobEndpoints extends CortexEndpoints {

  /**
   * Needs manageAnalyse and answers 201; the body is InputJob, whose cortexId is required.
   */
  val create: AuthenticatedEndpoint[InputJob, OutputJob] = secureEndpoint
    .tag(tag)
    .name("Run Analyzer")
    .summary("Run an analyzer on an observable")
    .description(
      """Submits an observable of a case or an alert to an analyzer of a
        |Cortex server, and returns the job that follows the analysis.
        |
        |Use `GET /api/v1/connector/cortex/analyzer` to list the available
        |analyzers.
        |
        |Required permission: `manageAnalyse`
        |""".stripMargin
    )
    .requirePermission(Permissions.manageAnalyse)
    .in("job")
    .post
    .in(jsonBody[InputJob])
    .out(statusCode(StatusCode.Created).and(jsonBody[OutputJob].description("Success")))

  /**
   * Needs no permission beyond authentication. The jobId segment is decoded into EntityIdOrName by
   * the imported entityIdOrNameCodec.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputJob] = secureEndpoint
    .tag(tag)
    .name("Get Job")
    .summary("Get a job")
    .description(
      """Retrieves a job, with the report of the analyzer once it ends.
        |
        |Use `POST /api/v1/query` with `listJob` to retrieve available jobs
        |and their IDs.
        |""".stripMargin
    )
    .in("job" / path[EntityIdOrName]("jobId").description("The job ID preceded by `~`."))
    .get
    .out(jsonBody[OutputJob].description("Success"))
}
