/*
 * Declares the three GET endpoints for analyzers that AnalyzerCtrl serves. Each needs only
 * authentication and the base path's cortex capability.
 */
package org.cyvetra.thehive.connector.cortex.endpoints.v1

import org.cyvetra.thehive.connector.cortex.dto.v1.AnalyzerOutput

object AnalyzerEndpoints extends CortexEndpoints {

  /**
   * The optional dataType query parameter is decoded to None when absent, which lists every
   * analyzer.
   */
  val list: AuthenticatedEndpoint[Option[String], Seq[AnalyzerOutput]] = secureEndpoint
    .tag(tag)
    .name("List Analyzers")
    .summary("List the analyzers")
    .description(
      """Lists the analyzers enabled for the organization, aggregated
        |across every available Cortex server.
        |""".stripMargin
    )
    .in("analyzer")
    .in(query[Option[String]]("dataType").description("Only the analyzers that accept observables of this type."))
    .get
    .out(jsonBody[Seq[AnalyzerOutput]].description("Success"))

  /**
   * analyzer/type/{dataType} has two segments after analyzer, so it never matches the one-segment
   * getById path.
   */
  val listByType: AuthenticatedEndpoint[String, Seq[AnalyzerOutput]] = secureEndpoint
    .tag(tag)
    .name("List Analyzers by data type")
    .summary("List the analyzers of a data type")
    .description("Lists the analyzers that accept observables of the given data type.")
    .in("analyzer" / "type" / path[String]("dataType").description("Type of observable, such as `ip` or `domain`."))
    .get
    .out(jsonBody[Seq[AnalyzerOutput]].description("Success"))

  /**
   * The id is a plain string path segment, handed to the clients as is.
   */
  val getById: AuthenticatedEndpoint[String, AnalyzerOutput] = secureEndpoint
    .tag(tag)
    .name("Get Analyzer")
    .summary("Get an analyzer")
    .description("Retrieves an analyzer by its ID, with the Cortex servers that have it.")
    .in("analyzer" / path[String]("analyzerId").description("ID of the analyzer."))
    .get
    .out(jsonBody[AnalyzerOutput].description("Success"))
}
