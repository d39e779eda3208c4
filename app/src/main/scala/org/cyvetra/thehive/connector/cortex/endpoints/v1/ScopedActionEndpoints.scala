/*
 * Defines two authenticated GET endpoints that share the path prefix
 * responder-execution/{scope}/{rootId}, where scope picks case or alert and rootId names that case
 * or alert. searchInScope returns the matching actions as a JSON list and takes a filter, a sort
 * and page bounds, each passed as a JSON-encoded query parameter. countInScope adds a trailing
 * count segment and accepts only the filter, so a client pairs the two calls by sending the same
 * filter value to both. These values describe inputs, outputs and documentation only; they hold no
 * request-handling logic.
 */
package org.cyvetra.thehive.connector.cortex.endpoints.v1

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.thehive.connector.cortex.dto.v1.{ ActionScope, OutputAction }
import org.cyvetra.thehive.dto.v1.InputQuerySort
import org.cyvetra.thehive.dto.v1.entityIdOrNameCodec
import org.cyvetra.thehive.endpoints.v1.V1Endpoints
import play.api.libs.json.JsObject

/**
 * secureEndpoint, jsonQuery, jsonBody, path and stringToPath are not imported here, so they are
 * reached through V1Endpoints.
 */
object ScopedActionEndpoints extends V1Endpoints {
  /**
   * Reuses the Cortex tag so these operations are grouped under the same heading as the other
   * Cortex endpoints in the generated API documentation.
   */
  val tag: String = CortexEndpoints.tag

  /**
   * The tuple lists the inputs in the order of the .in calls below: scope and rootId from the
   * path, then filter, sort, pageFrom and pageTo. Moving or adding an .in call changes this type
   * and the tuple that the serving code receives.
   */
  val searchInScope: AuthenticatedEndpoint[(ActionScope, EntityIdOrName, Option[JsObject], Option[Seq[InputQuerySort.FieldDirection]], Option[Int], Option[Int]), Seq[
    OutputAction
  ]] =
    // The paging rules in the description and parameter texts, such as 30 results by default and a
    // 300-result range at most, are text for readers. Nothing in this definition applies them, so
    // a change to those limits must also be made wherever the endpoint is served.
    secureEndpoint
      .tag(tag)
      .name("List actions scoped to a case or alert")
      .summary("List responder executions for a case or alert")
      .description("""Retrieves the responder executions, called actions, linked to
        |a case and its tasks, observables, and task logs, or to an
        |alert and its observables. Actions that ran before this
        |endpoint was introduced aren't returned.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve
        |available cases, their IDs, and numbers, and with
        |`listAlert` to retrieve available alerts and their IDs.
        |
        |Filter, sort, and paginate with the `filter`, `sort`,
        |`pageFrom`, and `pageTo` query parameters, URL-encoded as
        |shown below. Results are limited to 30 actions by default
        |and 300 at most. The response carries no total count and no
        |`X-Total` header. Use
        |`GET /api/v1/responder-execution/{scope}/{rootId}/count` with
        |the same `filter` value to retrieve the number of matching
        |actions.
        |
        |#### Example
        |
        |```
        |curl -G 'https://<thehive_host>/api/v1/responder-execution/case/~276824?pageFrom=0&pageTo=30' -H 'Authorization: Bearer <api_key>' \
        |--data-urlencode 'filter={"_eq": {"_field": "status", "_value": "Success"}}' \
        |--data-urlencode 'sort=[{"field": "responderId", "direction": "asc"}]'
        |```
        |""".stripMargin)
      .get
      .in(
        stringToPath("responder-execution") /
          path[ActionScope]("scope")
            .description("Type of the target: `case` for a case, or `alert` for an alert.") /
          path[EntityIdOrName]("rootId")
            .description(
              "The case ID preceded by `~` or the case number when `scope` is `case`, or the alert ID preceded by `~` when `scope` is `alert`."
            )
      )
      .in(
        jsonQuery[Option[JsObject]]("filter")
          .description("Filter expression, using the JSON syntax of the `filter` operation of `POST /api/v1/query` without its `_name` field.")
      )
      .in(
        jsonQuery[Option[Seq[InputQuerySort.FieldDirection]]]("sort")
          .description("Sort criteria, using the JSON syntax of the `_fields` value of the `sort` operation of `POST /api/v1/query`.")
      )
      .in(jsonQuery[Option[Int]]("pageFrom").description("Index of the first result to return, 0-based. Defaults to `0`."))
      .in(
        jsonQuery[Option[Int]]("pageTo")
          .description("Index of the last result to return, exclusive. Defaults to `pageFrom` plus 30. The range between `pageFrom` and `pageTo` can't exceed 300.")
      )
      .out(jsonBody[Seq[OutputAction]].description("Success"))

  /**
   * Takes the same scope, rootId and filter as searchInScope, but no sort or paging, and answers
   * with a bare JSON number.
   */
  val countInScope: AuthenticatedEndpoint[(ActionScope, EntityIdOrName, Option[JsObject]), Int] =
    // The literal count segment after rootId is what separates this route from searchInScope,
    // since both are GET requests with otherwise identical paths.
    secureEndpoint
      .tag(tag)
      .name("Count actions scoped to a case or alert")
      .summary("Count responder executions for a case or alert")
      .description("""Counts the responder executions, called actions, linked to a
        |case and its tasks, observables, and task logs, or to an
        |alert and its observables, matching the optional filter.
        |Actions that ran before this endpoint was introduced aren't
        |counted.
        |
        |Use `POST /api/v1/query` with `listCase` to retrieve
        |available cases, their IDs, and numbers, and with
        |`listAlert` to retrieve available alerts and their IDs.
        |
        |Filter with the `filter` query parameter, URL-encoded as
        |shown below.
        |
        |#### Example
        |
        |```
        |curl -G 'https://<thehive_host>/api/v1/responder-execution/case/~276824/count' -H 'Authorization: Bearer <api_key>' \
        |--data-urlencode 'filter={"_eq": {"_field": "status", "_value": "Success"}}'
        |```
        |""".stripMargin)
      .get
      .in(
        stringToPath("responder-execution") /
          path[ActionScope]("scope")
            .description("Type of the target: `case` for a case, or `alert` for an alert.") /
          path[EntityIdOrName]("rootId")
            .description(
              "The case ID preceded by `~` or the case number when `scope` is `case`, or the alert ID preceded by `~` when `scope` is `alert`."
            ) /
          "count"
      )
      .in(
        jsonQuery[Option[JsObject]]("filter")
          .description("Filter expression, using the JSON syntax of the `filter` operation of `POST /api/v1/query` without its `_name` field.")
      )
      .out(jsonBody[Int].description("Success").example(4))
}
