/*
 * Defines the JSON shape that the API returns for a responder action run on a Cortex server. A
 * single case class drives two outputs: a Play JSON format that serialises it, and a Tapir schema
 * that documents it. The Tapir annotations on each field become the schema's descriptions and
 * examples. The companion object supplies a schema for `JsObject` before deriving the class
 * schema, because the `extraData` field needs one.
 */
package org.cyvetra.thehive.connector.cortex.dto.v1

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}

import java.util.Date

/**
 * `operations` and `report` hold JSON as plain text, so clients get a string and must parse it
 * again. `extraData` is a real object and starts out empty. Only the optional fields and
 * `extraData` have defaults; every other field must be given when an instance is built.
 */
case class OutputAction(
    @description("Internal unique identifier of the action.")
    @encodedExample("~327696")
    _id: String,
    @description("Entity type, always `Action`.")
    @encodedExample("Action")
    _type: String,
    @description("Login of the user who triggered the action.")
    @encodedExample("emma@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the action.")
    @encodedExample("sami@example.com")
    _updatedBy: Option[String] = None,
    @description("Date and time when the action was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L)
    _createdAt: Date,
    @description("Date and time when the action was last updated. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739605000L)
    _updatedAt: Option[Date] = None,
    @description("ID of the responder that ran.")
    @encodedExample("b7fa3af4dd7a6de1d8c1f1f4a9c6e7ab")
    responderId: String,
    @description("Display name of the responder that ran.")
    @encodedExample("Mailer")
    responderName: Option[String],
    @description("Definition of the responder that ran, as returned by Cortex.")
    @encodedExample("{\"name\": \"Mailer_1_0\", \"version\": \"1.0\"}")
    responderDefinition: Option[String],
    @description("Name of the Cortex server the responder ran on.")
    @encodedExample("Cortex1")
    cortexId: Option[String],
    @description("ID of the corresponding job on the Cortex server.")
    @encodedExample("AWmX6HGxi3s3zwsBQJer")
    cortexJobId: Option[String],
    @description("Type of the entity the action targeted. One of `Case`, `Alert`, `Observable`, `Task`, or `Log`.")
    @encodedExample("Observable")
    objectType: String,
    @description("ID of the entity the action targeted.")
    @encodedExample("~276824")
    objectId: String,
    @description("Status of the action. One of `Waiting`, `InProgress`, `Success`, `Failure`, or `Deleted`.")
    @encodedExample("Success")
    status: JobStatus,
    @description("Date and time when the action started. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L)
    startDate: Date,
    @description("Date and time when the action finished. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739605000L)
    endDate: Option[Date],
    @description("JSON-encoded array of operations the responder performed, such as adding a tag or closing the case.")
    @encodedExample("[{\"tag\":\"ransomware\",\"type\":\"AddTagToCase\",\"status\":\"Success\",\"message\":\"Tag added to the case.\"}]")
    operations: String,
    @description("JSON-encoded report returned by the responder.")
    @encodedExample("{\"success\":true,\"full\":{\"message\":\"Email successfully sent to soc@example.com\"}}")
    report: String,
    @description("Extra data fields populated when specific keys are requested in the `extraData` query parameter.")
    extraData: JsObject = JsObject.empty
)
object OutputAction {
  /**
   * Tapir cannot derive a schema for `JsObject`, so this declares it as an object of any shape. It
   * is private so only the derivation below picks it up.
   */
  implicit private val schemaForJsObject: Schema[JsObject] = Schema.anyObject
  implicit val format: OFormat[OutputAction]               = Json.format[OutputAction]
  /**
   * This line must stay after the `JsObject` schema. Object vals are set in order, so if it moved
   * above that line, derivation would capture a schema that is not yet initialised.
   */
  implicit val schema: Schema[OutputAction]                = Schema.derived[OutputAction]
}
