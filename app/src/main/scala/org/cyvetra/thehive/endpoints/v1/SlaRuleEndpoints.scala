/*
 * Declares the typed HTTP endpoint descriptions for SLA rules: create, read, partial update and
 * delete of a single rule, plus a describe call listing the SLA capabilities. Each value starts
 * from the inherited secureEndpoint and chains the shared tag, the internal marker and the
 * slaManagement capability check, then adds its HTTP method, path, body and response types.
 * Create, update and delete also demand the manageSla permission, while get and describe rely only
 * on the capability. The values hold input and output types and documentation text but no handling
 * logic.
 */
package org.cyvetra.thehive.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.TheHiveCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.dto.v1._
import sttp.model.StatusCode

object SlaRuleEndpoints extends V1Endpoints {
  /**
   * Shared by all five endpoints so they are grouped under one name in generated API
   * documentation.
   */
  val tag = "SlaRule"

  /**
   * The request body is decoded as JSON into InputCreateSlaRule. Success answers 201 Created with
   * the stored rule as JSON, so the client gets the new rule's ID without a second call.
   */
  val create: AuthenticatedEndpoint[InputCreateSlaRule, OutputSlaRule] =
    secureEndpoint
      .tag(tag)
      .internal
      .requireCapability(new Capability(TheHiveCapabilitiesDefs.slaManagement))
      .requirePermission(Permissions.manageSla)
      .name("Create SLA rule")
      .summary("Create an SLA rule")
      .description(
        """Create an SLA rule for cases, alerts, or tasks. A rule covers a single
        |entity type and tracks one timing metric on it. TheHive evaluates the rule against every entity of that type
        |and computes an SLA status for each one.
        |
        |A rule carries one or more targets. A target sets a maximum duration and
        |a warning threshold, and can apply only to the entities matching given
        |conditions.
        |
        |Required permission: `manageSla`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .post
      .in("sla" / "rule")
      .in(jsonBody[InputCreateSlaRule])
      .out(statusCode(StatusCode.Created).and(jsonBody[OutputSlaRule].description("Success")))

  /**
   * The slaRuleId path segment is decoded as EntityIdOrName, giving GET sla/rule/{slaRuleId}. Only
   * the capability is checked here, not manageSla, so read access is wider than write access.
   */
  val get: AuthenticatedEndpoint[EntityIdOrName, OutputSlaRule] =
    secureEndpoint
      .tag(tag)
      .internal
      .requireCapability(new Capability(TheHiveCapabilitiesDefs.slaManagement))
      .name("Get SLA rule")
      .summary("Get an SLA rule")
      .description(
        """Retrieves a single SLA rule with its metric type and targets.
        |
        |Use `POST /api/v1/query` with `listSlaRule` to retrieve available SLA rules and their IDs.
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .get
      .in("sla" / "rule" / path[EntityIdOrName]("slaRuleId").description("The SLA rule ID preceded by `~`."))
      .out(jsonBody[OutputSlaRule].description("Success"))

  /**
   * The input tuple is ordered (path ID, body) because the path .in comes before the body .in.
   * Success returns 204 with no body, so a client that needs the updated rule must call get
   * afterwards.
   */
  val update: AuthenticatedEndpoint[(EntityIdOrName, InputUpdateSlaRule), Unit] =
    secureEndpoint
      .tag(tag)
      .internal
      .requireCapability(new Capability(TheHiveCapabilitiesDefs.slaManagement))
      .requirePermission(Permissions.manageSla)
      .name("Update SLA rule")
      .summary("Update an SLA rule")
      .description(
        """Update the name, enabled state, metric type, or targets of an
        |existing SLA rule. You can't change `entityType` after creation, since
        |a different entity type would invalidate the rule's `metricType` and
        |target `conditions`. Create a separate rule instead.
        |
        |Use `POST /api/v1/query` with `listSlaRule` to retrieve available SLA rules and their IDs.
        |
        |Required permission: `manageSla`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .patch
      .in("sla" / "rule" / path[EntityIdOrName]("slaRuleId").description("The SLA rule ID preceded by `~`."))
      .in(jsonBody[InputUpdateSlaRule])
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * Uses the same sla/rule/{slaRuleId} path as get and update; only the HTTP method tells the
   * three apart.
   */
  val delete: AuthenticatedEndpoint[EntityIdOrName, Unit] =
    secureEndpoint
      .tag(tag)
      .internal
      .requireCapability(new Capability(TheHiveCapabilitiesDefs.slaManagement))
      .requirePermission(Permissions.manageSla)
      .name("Delete SLA rule")
      .summary("Delete an SLA rule")
      .description(
        """Delete an SLA rule. This removes the SLA state this rule
        |tracked from every case, alert, and task that carried one, including
        |the states that already reached the terminal `Respected` or `Breached`
        |status.
        |
        |Use `POST /api/v1/query` with `listSlaRule` to retrieve available SLA rules and their IDs.
        |
        |Required permission: `manageSla`
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .delete
      .in("sla" / "rule" / path[EntityIdOrName]("slaRuleId").description("The SLA rule ID preceded by `~`."))
      .out(statusCode(StatusCode.NoContent).description("Success"))

  /**
   * The input is Unit because the endpoint takes no path parameter or body. Its fixed second
   * segment, describe, differs from rule, so it cannot be confused with the per-rule routes.
   */
  val describe: AuthenticatedEndpoint[Unit, OutputSlaDescribe] =
    secureEndpoint
      .tag(tag)
      .internal
      .requireCapability(new Capability(TheHiveCapabilitiesDefs.slaManagement))
      .name("Describe SLA capabilities for each supported entity type")
      .summary("Describe SLA capabilities")
      .description(
        """Retrieves the SLA capabilities available in TheHive. The response lists
        |the entity types that support SLA rules and, for each one, the fields
        |available in a target's `conditions` and the metric types a rule can
        |track. It also lists every SLA status an entity can reach.
        |
        |Required license: Platinum or One
        |""".stripMargin
      )
      .get
      .in("sla" / "describe")
      .out(jsonBody[OutputSlaDescribe].description("Success"))
}
