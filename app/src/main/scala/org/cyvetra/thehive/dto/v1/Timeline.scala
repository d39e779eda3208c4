/*
 * Defines the v1 output shape of a case timeline: a wrapper around a sequence of events, each with
 * a start date, kind, entity type and id, a JSON details object and an optional end date. Each
 * companion supplies a Play JSON format and a tapir schema derived from the case class. The
 * annotations on the fields become the descriptions and examples in that schema.
 */
package org.cyvetra.thehive.dto.v1

import org.cyvetra.scalligraph.EntityId
import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

case class OutputTimeline(
    @description("Chronological list of all events in the case timeline, sorted by date.") events: Seq[OutputTimelineEvent]
)

object OutputTimeline {
  /**
   * Although named writes, this OFormat also reads, so the same value serves both directions.
   */
  implicit val writes: OFormat[OutputTimeline] = Json.format[OutputTimeline]
  implicit val schema: Schema[OutputTimeline]  = Schema.derived
}

case class OutputTimelineEvent(
    @description("Start date and time of the event. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1736849400000L) date: Date,
    @description("""The event type. Possible values: `case.start`, `case.created`, `case.new`,
        |`case.inProgress`, `case.closed`, `case.end`, `alert.occurred`,
        |`procedure.occurred`, `observable.sighted`, `task`, `log.created`,
        |`custom`.""".stripMargin)
    @encodedExample("task") kind: String,
    @description("""The entity type involved in the event. Possible values: `Case`, `Alert`,
        |`Procedure`, `Observable`, `Task`, `Log`, `CustomEvent`.""".stripMargin)
    @encodedExample("Task") entity: String,
    @description("Unique identifier of the entity involved in the event.")
    @encodedExample("~72637286") entityId: EntityId,
    @description("""Event-specific details. Content varies by `kind`. For entity events, holds the full JSON representation of the
        |related entity under a key matching the entity type
        |(for example, `{"task": {...}}`). Empty for case lifecycle events.""".stripMargin)
    @encodedExample("""{"task":{"title":"Isolate affected workstation from the network","status":"InProgress"}}""") details: JsObject =
      JsObject.empty,
    @description("End date and time of range events such as tasks. `null` for point-in-time events. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1736939400000L) endDate: Option[Date]
)

object OutputTimelineEvent {
  /**
   * Tapir cannot derive a schema for the free-form details object, so this private implicit
   * describes it as any object and must be in scope before the derived schema on the line below.
   */
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject
  /**
   * The macro reads endDate as nullable, and by default it does not apply the details default when
   * reading.
   */
  implicit val writes: OFormat[OutputTimelineEvent]        = Json.format[OutputTimelineEvent]
  implicit val schema: Schema[OutputTimelineEvent]         = Schema.derived
}
