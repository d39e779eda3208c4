/*
 * Declares the tapir descriptions of the v1 audit HTTP API: creating and polling an audit stream,
 * a server-sent-events stream, the audit flow, and list, count and get lookups. Each value starts
 * from secureEndpoint, inherited from V1Endpoints, so each is an AuthenticatedEndpoint whose two
 * type parameters are the decoded inputs and the output that server logic must consume and
 * produce. The values only describe routes, parameters and bodies, and hold no request handling.
 * outputStreamAudit is the one custom output: it turns a Source of audits into an event-stream
 * byte body and is used by startStream.
 */
package org.cyvetra.thehive.endpoints.v1

import java.util.Date

import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.thehive.dto.v1._
import play.api.libs.json.{JsObject, Json}
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.StatusCode
import sttp.model.sse.ServerSentEvent
import sttp.tapir._

object AuditEndpoints extends V1Endpoints {
  val tag = "Audit"

  /**
   * POST /stream takes no input (Unit) and answers with the new stream ID as a plain-text body
   * rather than JSON; getStreamLongPolling expects that ID as its path segment.
   */
  val createStreamLongPolling: AuthenticatedEndpoint[Unit, String] =
    secureEndpoint
      .tag(tag)
      .name("Create a stream of audits")
      .internal
      .summary("Create an audit stream")
      .description(
        """Open a new server-side audit stream and return its ID.
        |
        |Pass the returned ID to `GET /api/v1/stream/{streamId}` to poll
        |for new audit events. TheHive closes the stream automatically
        |after a period of inactivity, so create a new stream if
        |polling stops returning results.
        |""".stripMargin
      )
      .in("stream")
      .post
      .out(stringBody.description("Success"))

  /**
   * The two response variants carry the same JSON array schema and differ only in status code (200
   * or 220), so a client decoding either status gets the same Seq of audits.
   */
  val getStreamLongPolling: AuthenticatedEndpoint[String, Seq[OutputStreamAudit]] =
    secureEndpoint
      .tag(tag)
      .name("Get a stream of audits")
      .internal
      .summary("Get pending audit stream events")
      .description(
        """Waits for new audit events on a stream and returns them once
        |available.
        |
        |Returns an empty array if no event arrives within a short
        |timeout, so you can call this endpoint again immediately.
        |Returns HTTP status `220` instead of `200` when your session
        |is close to expiring, so TheHive interface can warn you
        |before you're logged out.
        |
        |Prerequisites: Create a stream first with `POST /api/v1/stream`,
        |which returns the stream ID to use here.
        |""".stripMargin
      )
      .in("stream" / path[String]("streamId").description("Stream ID returned by `POST /api/v1/stream`."))
      .get
      .out(
        oneOf[Seq[OutputStreamAudit]](
          oneOfVariantValueMatcher(statusCode(StatusCode.Ok).and(jsonBody[Seq[OutputStreamAudit]].description("Success")))(
            { case _ => true }
          ),
          // Check user session
          oneOfVariantValueMatcher(statusCode(StatusCode.apply(220)).and(jsonBody[Seq[OutputStreamAudit]].description("Success")))(
            { case _ => true }
          )
        )
      )

  /**
   * GET /stream shares its path with the POST above and is told apart only by method.
   * Codec.listHeadOption takes the first Last-Event-ID value, if any, and parses it with
   * millisecondsDateCodec; no header gives None. This pairs with outputStreamAudit, where each
   * event ID is the audit's creation time in milliseconds: a client that reconnects and sends back
   * ID 1500 gets Some(Date at 1500 ms).
   */
  val startStream: AuthenticatedEndpoint[Option[Date], Source[OutputStreamAudit, _]] =
    secureEndpoint
      .tag(tag)
      .name("Start a stream of audits")
      .description("[Warning] This is an internal endpoint. Breaking changes could happen.")
      .in("stream")
      .in(header[Option[Date]]("Last-Event-ID")(Codec.listHeadOption(millisecondsDateCodec)))
      .get
      .out(outputStreamAudit)

  /**
   * The inputs arrive as a (rootId, count) tuple in the order the query parameters are added.
   * Because count has default Some(10), a request without count decodes to Some(10), not None.
   */
  val flow: AuthenticatedEndpoint[(Option[String], Option[Int]), Seq[OutputStreamAudit]] =
    secureEndpoint
      .tag(tag)
      .name("Get flow of audit")
      .summary("Get the audit trail of an object")
      .description(
        """Returns the most recent audit trail entries for a case and its
        |linked objects, or the most recent entries across supported
        |object types when no case is specified. TheHive interface
        |uses this endpoint to build the case **History** tab and the
        |Live Feed.
        |
        |Without `rootId`, only actions on cases, alerts, tasks,
        |observables, organizations, case templates, dashboards,
        |shares, jobs, attachments, actions, and comments appear in
        |the results.
        |""".stripMargin
      )
      .in("flow")
      .get
      .in(
        query[Option[String]]("rootId")
          .description(
            """Case ID to scope the audit trail to a single case and its
            |linked objects. Unlike other case parameters, this doesn't
            |accept the case number. Must match an existing case. Use
            |`POST /api/v1/query` with `listCase` to retrieve available
            |cases and their IDs. Omit this parameter, or set it to
            |`any`, to retrieve the most recent audit entries across all
            |object types visible to you.""".stripMargin
          )
      )
      .in(
        query[Option[Int]]("count")
          .description("Maximum number of audit entries to return.")
          .default(Some(10))
      )
      .out(jsonBody[Seq[OutputStreamAudit]].description("Success"))

  /**
   * The tuple follows the order of the .in calls: filter, sort, pageFrom, pageTo. filter is typed
   * JsObject rather than Option, unlike the other three parameters. All four are read through
   * jsonQuery, so their values are JSON text in the query string.
   */
  val list: AuthenticatedEndpoint[(JsObject, Option[Seq[InputQuerySort.FieldDirection]], Option[Int], Option[Int]), Seq[OutputAudit]] =
    secureEndpoint
      .tag("Audit")
      .name("List audits")
      .internal
      .description(
        """
                   |List audits with filter, sort and range.
                   |
                   |### With curl
                   |
                   |```
                   |curl -G 'http://localhost:9000/api/v1/audit?pageFrom=0&pageTo=5' -H 'Authorization: Bearer <api_key>'
                   |--data-urlencode 'filter={"_eq": {"_field": "objectId", "_value": "~696324256"}}'
                   |--data-urlencode 'sort=[{"field": "_createdAt", "direction": "desc"}]'
                   |```
                   |
                   |### Sort options:
                   |
                   |```
                   |'sort=[{"_createdAt" : "asc"}]'
                   |'sort=[{"_createdAt" : "asc"}, {"_createdBy" : "desc"}]'
                   |'sort=[{"field": "_createdAt", "direction": "desc"}]'
                   |'sort=[{"field": "_createdAt", "direction": "asc"}, {"field": "_createdBy", "direction": "desc"}]'
                   |'sort=["+_createdAt"]'
                   |'sort=["-_createdAt", "+_createdBy"]'
                   |```
                   |""".stripMargin
      )
      .get
      .in("audit")
      .in(jsonQuery[JsObject]("filter"))
      .in(jsonQuery[Option[Seq[InputQuerySort.FieldDirection]]]("sort"))
      .in(jsonQuery[Option[Int]]("pageFrom"))
      .in(jsonQuery[Option[Int]]("pageTo"))
      .out(jsonBody[Seq[OutputAudit]])

  /**
   * Uses the same JSON filter parameter as list, but returns only the number of matching audits as
   * a JSON integer.
   */
  val count: AuthenticatedEndpoint[JsObject, Int] = secureEndpoint
    .tag("Audit")
    .name("Count audits")
    .internal
    .description(
      """
                   |Count audits with filter
                   |
                   |### With curl
                   |
                   |```
                   |curl -G 'http://localhost:9000/api/v1/audit/count' -H 'Authorization: Bearer <api_key>'
                   |--data-urlencode 'filter={"_eq": {"_field": "objectId", "_value": "~696324256"}}'
                   |```
                   |""".stripMargin
    )
    .get
    .in("audit" / "count")
    .in(jsonQuery[JsObject]("filter"))
    .out(jsonBody[Int])

  /**
   * The auditId path segment is decoded straight into an EntityId before any handler sees it.
   */
  val get: AuthenticatedEndpoint[EntityId, OutputAudit] = secureEndpoint
    .tag("Audit")
    .name("Get one audit")
    .internal
    .description(
      """
                   |Get one audit
                   |
                   |### With curl
                   |
                   |```
                   |curl 'http://localhost:9000/api/v1/audit/c3b36b4d-1bd5-4f63-8929-0b57999aea43' -H 'Authorization: Bearer <api_key>'
                   |```
                   |""".stripMargin
    )
    .get
    .in("audit" / path[EntityId]("auditId"))
    .out(jsonBody[OutputAudit])

  // Server-sent events output; only encoding is supported
  lazy val outputStreamAudit: EndpointOutput[Source[OutputStreamAudit, _]] =
    // The value is lazy because startStream, which is set up earlier in this object, reads it
    // during object initialisation; a strict val declared here would still be null at that point.
    // The stream body is declared with the text/event-stream format and a fixed 200 status.
    EndpointIO.StreamBodyWrapper(streamBody(PekkoStreams)(implicitly[Schema[OutputStreamAudit]], CodecFormat.TextEventStream()))
      .and(statusCode(StatusCode.Ok))
      .map(_ => ???)(source => {
        // Each audit becomes one event: its JSON as data and its creation time in milliseconds as
        // the ID. For example, _createdAt at 1500 ms gives id "1500". eventType and retry are
        // None, so no event name or reconnect delay is sent.
        val eventSource: Source[ServerSentEvent, Any] = source.map { message =>
          ServerSentEvent(
            data = Some(Json.toJson(message).toString()),
            eventType = None,
            id = Some(message.base._createdAt.getTime.toString),
            retry = None
          )
        }

        // ServerSentEvent.toString renders the event's field lines, such as data: and id:.
        // Appending "\n\n" adds the blank line that ends each event in the event-stream format.
        // Without it, clients would merge successive audits into one event.
        eventSource
          .map(_.toString + "\n\n")
          .map(ByteString.fromString)
      })
}
