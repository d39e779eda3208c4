/*
 * Declares the single endpoint that returns the timeline of a case. It requires the caseTimeline
 * capability on top of authentication.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.v1.{entityIdOrNameCodec, OutputTimeline}

object TimelineEndpoints extends V1Endpoints {

  /**
   * The tag description of the API documentation is attached to this literal.
   */
  val tag = "Timeline"

  /**
   * The case is read as an EntityIdOrName through the imported entityIdOrNameCodec. This lets one
   * path parameter take either an id or a case number, for example /case/~16384/timeline or
   * /case/42/timeline.
   */
  val getForCase: AuthenticatedEndpoint[EntityIdOrName, OutputTimeline] = secureEndpoint
    .tag(tag)
    .name("Get Case timeline")
    .summary("Get the timeline of a case")
    .description(
      """Returns the events of a case in chronological order: the stages of
        |the case, the linked alerts, the procedures (TTPs), the sighted
        |observables, the tasks, the task logs pinned to the timeline and
        |the custom events.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve available cases, their IDs, and numbers.
        |
        |Required license: Gold, Platinum or One
        |""".stripMargin
    )
    .requireCapability(Capability(TheHiveCapabilitiesDefs.caseTimeline))
    .in("case" / path[EntityIdOrName]("caseId").description("The case ID preceded by `~`, or the case number.") / "timeline")
    .get
    .out(jsonBody[OutputTimeline].description("Success"))
}
