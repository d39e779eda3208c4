/*
 * Request bodies for creating and updating a task in the v1 API. Each case class pairs a tapir
 * Schema, derived from its field annotations for docs and validation, with a Play JSON OFormat
 * that reads and writes the body. Creation needs only a title, while an update makes every field
 * optional so a client sends only what changes. Description, startDate, dueDate and assignee on
 * update are wrapped in UpdateOrDelete, and their descriptions say a null value clears the field.
 */
package org.cyvetra.thehive.dto.v1

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto._
import play.api.libs.json._
import sttp.tapir.{Schema, Validator}
import sttp.tapir.Schema.annotations.{default => apiDefault, _}

import java.util.Date

/**
 * Title is the only field without a default; every other field is an Option defaulting to None.
 * The apiDefault values appear only in the schema, so a body without group is read as None, not
 * "default". The status validator lists None, so an absent status passes while any string outside
 * the four names is rejected.
 */
case class InputCreateTask(
    @description("Title of the task.")
    @encodedExample("Isolate affected workstation from the network")
    title: String128,
    @description("Group name used to organize tasks within the case.")
    @apiDefault(Some("default"))
    @encodedExample("Containment")
    group: Option[String64] = None,
    @description(
      "Details of the task. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/)."
    )
    @encodedExample("Disconnect CORP-LAPTOP-056 from the network immediately.")
    description: Option[Description] = None,
    @description("Enum: `Waiting` `InProgress` `Completed` `Cancel`<br>Initial status of the task.")
    @apiDefault(Some("Waiting"))
    @validate(Validator.enumeration(List(None, Some("Waiting"), Some("InProgress"), Some("Completed"), Some("Cancel"))))
    @encodedExample("Waiting")
    status: Option[String] = None,
    @description("Marks the task as important for quick filtering.")
    @apiDefault(Some(false))
    @encodedExample(false)
    flag: Option[Boolean] = None,
    @description("Date and time when the task started. Unix timestamp in milliseconds.")
    @encodedExample(1748476800000L)
    startDate: Option[Date] = None,
    @description("Date and time when the task ended. Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    endDate: Option[Date] = None,
    @description("Display order of the task within its group.")
    @apiDefault(Some(0))
    @encodedExample(1)
    order: Option[Int] = None,
    @description("Due date for the task. Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    dueDate: Option[Date] = None,
    @description(
      "Email address of the user assigned to the task. Use `POST /api/v1/query` with `listUser` to retrieve available users and their logins."
    )
    @encodedExample("lucas@example.com")
    assignee: Option[String128] = None,
    @description("Whether the task must be completed before the case can be closed.")
    @apiDefault(Some(false))
    @encodedExample(false)
    mandatory: Option[Boolean] = None
)

/**
 * The companion holds the implicits so tapir and Play find them by implicit scope, with no import.
 */
object InputCreateTask {
  /**
   * Reads the description, apiDefault, encodedExample and validate annotations on each field.
   */
  implicit val schema: Schema[InputCreateTask] = Schema.derived
  /**
   * WithDefaultValues lets missing keys take their Scala defaults, so {"title":"Isolate host"}
   * reads with every other field None, while a body without title fails.
   */
  implicit val format: OFormat[InputCreateTask] = Json.using[Json.WithDefaultValues].format[InputCreateTask]
}

/**
 * Absent fields mean "leave unchanged". Title, status, flag, endDate, order and mandatory are
 * plain Options, so they carry no separate clear case; only the four UpdateOrDelete fields have
 * one.
 */
case class InputUpdateTask(
    @description("New title of the task.")
    @encodedExample("Isolate affected workstation from the network")
    title: Option[String128] = None,
    @description("New group of the task.")
    @encodedExample("Containment")
    group: Option[String64] = None,
    @description(
      "New details of the task. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/). Send `null` to clear this field."
    )
    @encodedExample("Disconnect CORP-LAPTOP-056 from the network immediately.")
    description: Option[UpdateOrDelete[Description]] = None,
    @description("Enum: `Waiting` `InProgress` `Completed` `Cancel`<br>New status of the task.")
    @validate(Validator.enumeration(List(None, Some("Waiting"), Some("InProgress"), Some("Completed"), Some("Cancel"))))
    @encodedExample("InProgress")
    status: Option[String] = None,
    @description("Marks the task as important for quick filtering.")
    @encodedExample(false)
    flag: Option[Boolean] = None,
    @description("New start date of the task. Unix timestamp in milliseconds. Send `null` to clear this field.")
    @encodedExample(1748476800000L)
    startDate: Option[UpdateOrDelete[Date]] = None,
    @description("New end date of the task. Unix timestamp in milliseconds.")
    @encodedExample(1748563200000L)
    endDate: Option[Date] = None,
    @description("New display order of the task within its group.")
    @encodedExample(1)
    order: Option[Int] = None,
    @description("New due date of the task. Unix timestamp in milliseconds. Send `null` to clear this field.")
    @encodedExample(1748563200000L)
    dueDate: Option[UpdateOrDelete[Date]] = None,
    @description(
      "Login of the user to assign to the task. Typically an email address. If a default domain is configured in the [authentication settings](https://docs.vendor.example/thehive/administration/authentication/configure-authentication), a plain username is also accepted. Use `POST /api/v1/query` with `listUser` to retrieve available users and their logins. Send `null` to unassign."
    )
    @encodedExample("sami@example.com")
    assignee: Option[UpdateOrDelete[String128]] = None,
    @description("Whether the task must be completed before the case can be closed.")
    @encodedExample(false)
    mandatory: Option[Boolean] = None
)

object InputUpdateTask {
  implicit val schema: Schema[InputUpdateTask] = Schema.derived
  /**
   * Uses the play-json-extensions macro rather than Json.format, filling missing keys from the
   * None defaults so an empty object reads as an update that changes nothing.
   */
  implicit val format: OFormat[InputUpdateTask] = Jsonx.formatCaseClassUseDefaults[InputUpdateTask]
}
