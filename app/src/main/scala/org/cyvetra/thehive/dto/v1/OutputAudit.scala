/*
 * Defines the JSON view of audit log entries, and a stream form that wraps one entry together with
 * per-type action counts for its request. Both pair a Play JSON format with a tapir Schema derived
 * from the annotated fields. `OutputStreamAudit` embeds an `OutputAudit` as `base`, so it reads
 * and writes that part through `OutputAudit`'s format.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * `details`, `object` and `base` are free-form JSON objects whose keys depend on the affected
 * entity, so the schema describes them only as objects. Entries written by one request share
 * `requestId`.
 */
case class OutputAudit(
    @description("Internal unique identifier of the audit log entry.")
    @encodedExample("~40964200")
    _id: String,
    @description("Login of the user who performed the action.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Date and time of the action. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    _createdAt: Date,
    @description("Entity type, always `Audit`.")
    @encodedExample("Audit")
    _type: String,
    @description("Action performed: `create`, `update`, `delete`, `merge`…")
    @encodedExample("update")
    operation: String,
    @description("Attributes changed by the action, with their new values.")
    details: JsObject,
    @description("ID of the case or alert the affected object belongs to.")
    @encodedExample("~4123456789")
    rootId: String,
    @description("ID of the affected object.")
    @encodedExample("~28704")
    objectId: Option[String] = None,
    @description("Type of the affected object.")
    @encodedExample("Task")
    objectType: Option[String] = None,
    @description("The affected object, when it still exists and the user can see it.")
    `object`: Option[JsObject] = None,
    @description("The case or alert the affected object belongs to, when the user can see it.")
    base: Option[JsObject] = None,
    @description("ID of the request that performed the action; the audit log entries of one request share it.")
    @encodedExample("a1b2c3d4:17")
    requestId: String,
    @description("Whether the action is the main action of its request, not one of its side effects.")
    @encodedExample(true)
    mainAction: Boolean
)

object OutputAudit {
  /**
   * Under plain `Json.format`, Option fields may be missing and read as None. Every other key must
   * be present, `details` and `mainAction` included.
   */
  implicit val format: OFormat[OutputAudit] = Json.format[OutputAudit]
  implicit val schema: Schema[OutputAudit]  = Schema.derived
}

/**
 * An audit log entry of the stream, with the number of actions of its request by object type.
 */
case class OutputStreamAudit(
    @description("The main audit log entry of the request.")
    base: OutputAudit,
    @description("Number of actions of the request, by object type and action.")
    @encodedExample("{\"Task\": {\"update\": 2}}")
    summary: Map[String, Map[String, Int]] = Map.empty
)

object OutputStreamAudit {
  /**
   * With defaults, a stream entry lacking `summary` reads as an empty map. The map nests object
   * type, then action, then count: `{"Task": {"update": 2}}` means the request updated two tasks.
   */
  implicit val format: OFormat[OutputStreamAudit] = Json.using[Json.WithDefaultValues].format[OutputStreamAudit]
  implicit val schema: Schema[OutputStreamAudit]  = Schema.derived
}
