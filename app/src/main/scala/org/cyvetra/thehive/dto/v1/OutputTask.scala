/*
 * Describes a task as the API returns it: audit fields, title, group, description, status, flag,
 * start and end dates, assignee, its order within the group, due date, mandatory flag and
 * requested extra data. The companion derives a play-json format with default values and a tapir
 * schema from the annotated fields, so each field name is both a JSON key and a documented
 * property. Dates are written as millisecond numbers.
 */
package org.cyvetra.thehive.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * `status` is a free string, so the four documented values are not enforced by the class;
 * `startDate`, `endDate`, `dueDate` and `assignee` are independent options, and no ordering is
 * checked between the dates.
 */
case class OutputTask(
    @description("Internal unique identifier of the task.")
    @encodedExample("~28704")
    _id: String,
    @description("Entity type, always `Task`.")
    @encodedExample("Task")
    _type: String,
    @description("Login of the user who created the task.")
    @encodedExample("lucas@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the task.")
    @encodedExample("emma@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the task was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    _createdAt: Date,
    @description("Date and time when the task was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    _updatedAt: Option[Date] = None,
    @description("Title of the task.")
    @encodedExample("Isolate affected workstation from the network")
    title: String,
    @description("Group of the task.")
    @encodedExample("Containment")
    group: String,
    @description("Details of the task.")
    @encodedExample("Disconnect CORP-LAPTOP-056 from the network immediately.")
    description: Option[String] = None,
    @description("Status of the task: `Waiting`, `InProgress`, `Completed` or `Cancel`.")
    @encodedExample("InProgress")
    status: String,
    @description("Whether the task is flagged as important.")
    @encodedExample(false)
    flag: Boolean,
    @description("Date and time when the task started. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    startDate: Option[Date] = None,
    @description("Date and time when the task ended. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    endDate: Option[Date] = None,
    @description("Login of the user assigned to the task.")
    @encodedExample("lucas@example.com")
    assignee: Option[String] = None,
    @description("Display order of the task within its group.")
    @encodedExample(1)
    order: Int,
    @description("Due date of the task. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    dueDate: Option[Date] = None,
    @description("Whether the task must be completed before the case can be closed.")
    @encodedExample(false)
    mandatory: Boolean,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)

object OutputTask {
  /**
   * A body lacking an optional date reads as None rather than failing, while `order`, `flag` and
   * `mandatory` must be present; None dates are omitted on write.
   */
  implicit val format: OFormat[OutputTask] = Json.using[Json.WithDefaultValues].format[OutputTask]
  implicit val schema: Schema[OutputTask]  = Schema.derived
}
