package org.cyvetra.thehive.connector.flow.controllers

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.cyvetra.scalligraph.auth.Permission
import org.cyvetra.thehive.dto.{PermissionDesc, Permissions}
import play.api.http.HttpVerbs.{DELETE, GET, HEAD, POST, PUT}

import scala.util.Try

/**
  * Allowlist of orchestrator HTTP routes reachable through the flow proxy,
  * together with the permissions required for each.
  *
  * Forwarding is deny-by-default: any request whose method + path shape is not
  * declared here has no matching route.
  *
  * Paths are matched structurally on the slash-split suffix, with wildcard
  * segments (`Param`) standing for opaque identifiers. Segments are matched in
  * raw (still percent-encoded) form so an encoded `/` (`%2F`) cannot split one
  * raw segment into many.
  */
object OrchestratorForwardRoutes {

  /**
   * Template segments are either a Literal compared exactly with the raw segment or a Param that
   * accepts any segment.
   */
  sealed trait Segment
  final case class Literal(value: String) extends Segment
  case object Param                       extends Segment

  /**
   * An empty permissions list means the route needs no permission, as for GET /version.
   */
  final case class Route(method: String, segments: List[Segment], permissions: List[Permission])

  /**
   * Splitting with -1 keeps empty segments, and a segment wrapped in braces becomes Param. For
   * example, "/runs/{workflowId}/{runId}" becomes [Literal("runs"), Param, Param].
   */
  private def route(method: String, template: String, permissions: List[PermissionDesc]): Route =
    Route(
      method,
      template.stripPrefix("/").split("/", -1).toList.map(s => if (s.startsWith("{") && s.endsWith("}")) Param else Literal(s)),
      permissions.map(_.permission)
    )

  // Orchestrator routes exposed via the flow proxy.
  // We intentionally do NOT forward all orchestrator sub-paths.
  //
  // Permission rationale (per route family):
  //  - read-only / metadata           -> readWorkflows
  //  - execution results / step data  -> readWorkflows
  //  - mutate definitions/state/runs  -> writeWorkflows (+ deleteWorkflows for deletes)
  //  - global vars                    -> readVariables/writeVariables/deleteVariables
  val allowed: Set[Route] = Set[Route](
    // Metadata
    route(GET, "/version", Nil),
    route(GET, "/activities", List(Permissions.readWorkflows)),
    route(GET, "/jq/functions", List(Permissions.readWorkflows)),
    // Playbooks (workflows)
    route(GET, "/playbooks", List(Permissions.readWorkflows)),
    route(POST, "/playbooks", List(Permissions.writeWorkflows)),
    route(GET, "/playbooks/{id}", List(Permissions.readWorkflows)),
    route(PUT, "/playbooks/{id}", List(Permissions.writeWorkflows)),
    route(DELETE, "/playbooks/{id}", List(Permissions.deleteWorkflows)),
    route(GET, "/playbooks/{id}/validations", List(Permissions.readWorkflows)),
    route(PUT, "/playbooks/{id}/revocation", List(Permissions.writeWorkflows)),
    route(POST, "/playbooks/{id}/run", List(Permissions.writeWorkflows)),
    // Webhooks
    route(GET, "/webhooks", List(Permissions.readWorkflows)),
    route(POST, "/webhooks", List(Permissions.writeWorkflows)),
    route(GET, "/webhooks/{id}", List(Permissions.readWorkflows)),
    route(PUT, "/webhooks/{id}", List(Permissions.writeWorkflows)),
    route(DELETE, "/webhooks/{id}", List(Permissions.deleteWorkflows)),
    // Cron jobs
    route(GET, "/crons", List(Permissions.readWorkflows)),
    route(POST, "/crons", List(Permissions.writeWorkflows)),
    route(GET, "/crons/{id}", List(Permissions.readWorkflows)),
    route(PUT, "/crons/{id}", List(Permissions.writeWorkflows)),
    route(DELETE, "/crons/{id}", List(Permissions.deleteWorkflows)),
    // Runs (executions)
    route(GET, "/runs", List(Permissions.readWorkflows)),
    route(GET, "/runs/{workflowId}/{runId}", List(Permissions.readWorkflows)),
    route(GET, "/runs/{workflowId}/{runId}/playbook", List(Permissions.readWorkflows)),
    route(GET, "/runs/{workflowId}/{runId}/events", List(Permissions.readWorkflows)),
    route(POST, "/runs/{workflowId}/{runId}/cancel", List(Permissions.writeWorkflows)),
    route(POST, "/runs/{workflowId}/{runId}/terminate", List(Permissions.writeWorkflows)),
    route(GET, "/runs/{workflowId}/{runId}/steps/{stepId}", List(Permissions.readWorkflows)),
    route(GET, "/runs/{workflowId}/{runId}/steps/{stepId}/iterations", List(Permissions.readWorkflows)),
    route(GET, "/runs/{workflowId}/{runId}/steps/{stepId}/outputs/{outputKey}", List(Permissions.readWorkflows)),
    route(GET, "/runs/{workflowId}/{runId}/steps/{stepId}/executions/{activityId}", List(Permissions.readWorkflows)),
    route(GET, "/runs/{workflowId}/{runId}/steps/{stepId}/executions/{activityId}/attempts/{attempt}", List(Permissions.readWorkflows)),
    route(GET, "/runs/latest/steps/{stepId}", List(Permissions.readWorkflows)),
    route(GET, "/runs/latest/steps/{stepId}/outputs/{outputKey}", List(Permissions.readWorkflows)),
    // Global variables
    route(GET, "/variables", List(Permissions.readVariables)),
    route(POST, "/variables", List(Permissions.writeVariables)),
    route(DELETE, "/variables", List(Permissions.deleteVariables)),
    route(GET, "/variables/{id}", List(Permissions.readVariables)),
    route(PUT, "/variables/{id}", List(Permissions.writeVariables)),
    route(DELETE, "/variables/{id}", List(Permissions.deleteVariables)),
    // LLM models
    route(POST, "/llm/models", List(Permissions.writeWorkflows))
  )

  /**
    * Returns the matching allowlist route for the given method and path suffix
    * (with leading slash), or `None` if no route is declared for this
    * method + path shape.
    *
    * The suffix is the *raw* (still percent-encoded) path. Structural guards
    * (empty/dot-segment, query/fragment, control characters, undecodable
    * segments) are applied, while matching uses the raw segments so
    * decode-collisions like `foo%2Fbar` cannot alias `foo/bar` onto a different
    * allowlist entry.
    */
  def matchingRoute(method: String, rawSuffix: String): Option[Route] =
    rawSegments(rawSuffix).flatMap { segments =>
      // Routes can overlap: GET /runs/latest/steps/events fits both
      // /runs/{workflowId}/{runId}/events and /runs/latest/steps/{stepId}. Set iteration order is
      // unspecified, so overlapping shapes must require the same permissions.
      allowed.find(route => matches(route, method, segments))
    }

  def isAllowed(method: String, rawSuffix: String): Boolean = matchingRoute(method, rawSuffix).isDefined

  private def matches(route: Route, method: String, segments: List[String]): Boolean = {
    // HEAD is accepted wherever GET is declared and is checked against the GET route's
    // permissions.
    val methodMatch = route.method == method || (method == HEAD && route.method == GET)
    // The length check is required because zip stops at the shorter list, so a longer path would
    // otherwise match a shorter template.
    methodMatch && route.segments.length == segments.length && route.segments.zip(segments).forall {
      case (Literal(value), segment) => value == segment
      case (Param, _)                => true
    }
  }

  /**
    * Split a raw request suffix into its raw (still percent-encoded) segments.
    * The only separator is a literal `/`; an encoded `%2F` is NOT treated as a
    * separator, so one raw segment can never split into several. Returns `None`
    * for structurally invalid paths:
    *   - must start with `/`;
    *   - an empty raw segment;
    *   - a literal `?` or `#`;
    *   - an unsafe decoded segment (empty, `.`/`..`, slash, backslash, control characters, undecodable).
    */
  private[controllers] def rawSegments(rawSuffix: String): Option[List[String]] = {
    if (!rawSuffix.startsWith("/")) return None
    // The -1 limit keeps trailing empty segments, so "/playbooks/" yields ["playbooks", ""] and
    // "/" yields [""]. Both are then rejected as empty segments.
    val segments = rawSuffix.substring(1).split("/", -1).toList
    // The query string and fragment must already be removed from the suffix; a literal '?' or '#'
    // rejects the whole path.
    if (segments.exists(s => s.isEmpty || s.contains("?") || s.contains("#"))) return None
    if (segments.forall(isSafeRawSegment)) Some(segments) else None
  }

  private def isSafeRawSegment(rawSegment: String): Boolean =
    // A segment that fails to decode gives None, which counts as unsafe.
    decodeSegment(rawSegment).exists(isSafeDecoded)

  // Decode with '+' -> '%2B' so a literal '+' survives (URLDecoder maps '+' to
  // space); encoded spaces (%20) still decode to ' '.
  //
  // Decoding fails closed on invalid percent-triplets: the decoder error yields None.
  private[controllers] def decodeSegment(rawSegment: String): Option[String] =
    // For example, "a+b" decodes to "a+b", "a%20b" to "a b", and "%zz" throws, which gives None.
    Try(URLDecoder.decode(rawSegment.replace("+", "%2B"), StandardCharsets.UTF_8)).toOption

  /**
   * These checks run on the decoded value, so "%2F" (decoding to "/") and "%2E%2E" (decoding to
   * "..") are rejected even though their raw forms look harmless.
   */
  private def isSafeDecoded(segment: String): Boolean =
    segment.nonEmpty &&
      segment != "." &&
      segment != ".." &&
      !segment.contains("/") &&
      !segment.contains("\\") &&
      segment.forall(c => !Character.isISOControl(c))
}
