/*
 * Declares the two GET endpoints that list responders, either for one entity or for a whole entity
 * type.
 */
package org.cyvetra.thehive.connector.cortex.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.connector.cortex.dto.v1.{ListRespondersOutput, OutputWorker}
import org.cyvetra.thehive.dto.v1.entityIdOrNameCodec

/**
 * getResponders takes the path responder/{entityType}/{entityId} and decodes it into the tuple
 * (type, EntityIdOrName). The second endpoint uses the plural responders with only a type segment.
 */
object ResponderEndpoints extends CortexEndpoints {

  /**
   * Only the responders that accept the given entity, on the Cortex servers available to the
   * organisation.
   */
  val getResponders: AuthenticatedEndpoint[(String, EntityIdOrName), Seq[ListRespondersOutput]] = secureEndpoint
    .tag(tag)
    .name("List Responders for an entity")
    .summary("List the responders available for an entity")
    .description(
      """Lists the responders that can run on the given entity, with the
        |Cortex servers that have each of them.
        |""".stripMargin
    )
    .in(
      "responder" / path[String]("entityType").description("Type of the entity: `case`, `case_task`, `case_task_log`, `case_artifact` or `alert`.") /
        path[EntityIdOrName]("entityId").description("The entity ID preceded by `~`.")
    )
    .get
    .out(jsonBody[Seq[ListRespondersOutput]].description("Success"))

  /**
   * Answers with the v1 OutputWorker list: id, name and description, with no server names.
   */
  val getAllRespondersForEntityType: AuthenticatedEndpoint[String, List[OutputWorker]] = secureEndpoint
    .tag(tag)
    .name("List Responders for an entity type")
    .summary("List the responders available for an entity type")
    .description("""Lists the responders that accept the given entity type, sorted by
        |name.
        |""".stripMargin)
    .in("responders" / path[String]("entityType").description("Type of the entity: `case`, `case_task`, `case_task_log`, `case_artifact` or `alert`."))
    .get
    .out(jsonBody[List[OutputWorker]].description("Success"))
}
