/*
 * Request bodies for the task-log API: one for creating a log entry (text, optional dates and
 * uploaded files), one for partially updating one, and one for adding attachments. Each companion
 * supplies a derived Tapir schema for API documentation, and the first two also supply Play JSON
 * formats for JSON request bodies.
 */
package org.cyvetra.thehive.dto.v1

import java.util.Date

import com.gu.ai.x.play.json.Encoders.encoder
import com.gu.ai.x.play.json.Jsonx
import org.cyvetra.scalligraph.models.UpdateOrDelete
import org.cyvetra.thehive.dto.Description
import play.api.libs.json.{Format, OFormat}
import sttp.model.Part
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir._
import sttp.tapir.generic.auto._

/**
 * Only message is required; the other fields have defaults, so a JSON body can carry just the
 * message.
 */
case class InputCreateLog(
    @description(
      "Content of the task log. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/). Don't include observables\u2014links within task logs are clickable, which can be a security risk. Add them to the case instead."
    )
    @encodedExample("Ran memory analysis on CORP-LAPTOP-056 using Volatility. Found evidence of code injection into explorer.exe.")
    message: Description,
    @description(
      "Date and time of the log entry. Expected format: Unix timestamp in milliseconds. Defaults to the current date and time when omitted."
    )
    @encodedExample(1742048580000L) startDate: Option[Date] = None,
    @description("When set, pins the log entry to the case timeline at this date. Expected format: Unix timestamp in milliseconds.")
    @encodedExample(1742046000000L) includeInTimeline: Option[Date] = None,
    @description("Attachments to include with the log entry. Ignored when using JSON content type. Use multipart/form-data to upload files.")
    attachments: Seq[Part[TapirFile]] = Nil
)

object InputCreateLog {
  /**
   * The derived format below needs a Format for every field, including the multipart attachments
   * field. This val is declared before format so it is already set when format is built during
   * object initialisation.
   */
  implicit val attachmentFormats: Format[Seq[Part[TapirFile]]] = formatDummyFiles
  implicit val schema: Schema[InputCreateLog]                  = Schema.derived
  /**
   * The UseDefaults variant fills missing keys from the constructor defaults, so {"message":"x"}
   * yields startDate None, includeInTimeline None and attachments Nil.
   */
  implicit val format: OFormat[InputCreateLog]                 = Jsonx.formatCaseClassUseDefaults[InputCreateLog]
}

case class InputUpdateLog(
    @description("New content of the task log. Supports [TheHive-flavored Markdown](https://docs.vendor.example/thehive/user-guides/thehive-flavored-markdown/).")
    @encodedExample("Ran memory analysis on CORP-LAPTOP-056 using Volatility. Found evidence of code injection into explorer.exe.")
    message: Option[Description] = None,
    @description(
      "New date at which to pin the log entry in the case timeline. Expected format: Unix timestamp in milliseconds. Send `null` to remove the pin."
    )
    @encodedExample(1742046000000L) includeInTimeline: Option[
      UpdateOrDelete[Date]
    ] = None
)

object InputUpdateLog {
  implicit val schema: Schema[InputUpdateLog]  = Schema.derived
  implicit val format: OFormat[InputUpdateLog] = Jsonx.formatCaseClassUseDefaults[InputUpdateLog]
}

/**
 * Unlike the other inputs, the companion defines only a Tapir schema and no Play JSON format.
 */
case class InputAddAttachments(attachments: List[Part[TapirFile]])

object InputAddAttachments {
  implicit val schema: Schema[InputAddAttachments] = Schema.derived
}
