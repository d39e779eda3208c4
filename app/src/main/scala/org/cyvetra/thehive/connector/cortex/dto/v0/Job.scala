/*
 * Request for running an analyzer on an observable, and the job it returns, each with a Play JSON
 * format and a tapir schema. OutputJob is filled by the v0 jobOutput renderer. That renderer fixes
 * _type, copies the model status's toString and adds a success flag to the report.
 */
package org.cyvetra.thehive.connector.cortex.dto.v0

import play.api.libs.json.{JsObject, Json, OFormat}
import sttp.tapir.Schema
import sttp.tapir.Schema.annotations.{description, encodedExample}
import sttp.tapir.json.play._

import java.util.Date

/**
 * Unlike InputAction, cortexId has no default, so the server must always be named.
 */
case class InputJob(
    @description("ID of the analyzer to run. Use `GET /api/v1/connector/cortex/analyzer` to list the available analyzers.")
    @encodedExample("220483fde9608c580fb6a2508ff3d2d3")
    analyzerId: String,
    @description("Name of the Cortex server to run the analyzer on.")
    @encodedExample("Cortex1")
    cortexId: String,
    @description("ID of the observable to analyze.")
    @encodedExample("~276824")
    artifactId: String,
    @description("Parameters given to the analyzer.")
    parameters: Option[JsObject] = None
)

object InputJob {
  /**
   * A missing parameters key reads as None; the three ids are required.
   */
  implicit val format: OFormat[InputJob] = Json.using[Json.WithDefaultValues].format[InputJob]
  implicit val schema: Schema[InputJob]  = Schema.derived
}

/**
 * The report is filled through Conversion.jobReport, which adds success true only when the status
 * is Success; otherwise success is false. Both dates use the millisecond number format of Play's
 * default Date writes.
 */
case class OutputJob(
    @description("Internal unique identifier of the job.")
    @encodedExample("~327712")
    _id: String,
    @description("Entity type, always `case_artifact_job`.")
    @encodedExample("case_artifact_job")
    _type: String,
    @description("Login of the user who ran the analyzer.")
    @encodedExample("emma@example.com")
    _createdBy: String,
    @description("Login of the user who last updated the job.")
    _updatedBy: Option[String] = None,
    @description("Date and time when the job was created. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L)
    _createdAt: Date,
    @description("Date and time when the job was last updated. Returned as a Unix timestamp in milliseconds.")
    _updatedAt: Option[Date] = None,
    @description("ID of the analyzer.")
    @encodedExample("220483fde9608c580fb6a2508ff3d2d3")
    analyzerId: String,
    @description("Name of the analyzer.")
    @encodedExample("VirusTotal_GetReport_3_0")
    analyzerName: String,
    @description("Definition of the analyzer.")
    @encodedExample("VirusTotal_GetReport_3_0")
    analyzerDefinition: String,
    @description("Status of the job: `Waiting`, `InProgress`, `Success`, `Failure` or `Deleted`.")
    @encodedExample("Success")
    status: String,
    @description("Date and time when the job started. Returned as a Unix timestamp in milliseconds.")
    @encodedExample(1748739600000L)
    startDate: Date,
    @description("Date and time when the job ended. Returned as a Unix timestamp in milliseconds.")
    endDate: Option[Date] = None,
    @description("Report of the analyzer, once the job ends.")
    report: Option[JsObject] = None,
    @description("Name of the Cortex server the job ran on.")
    @encodedExample("Cortex1")
    cortexId: String,
    @description("ID of the job on the Cortex server.")
    @encodedExample("AWmX6HGxi3s3zwsBQJer")
    cortexJobId: String
)

object OutputJob {
  /**
   * WithDefaultValues gives the defaults to _updatedBy, _updatedAt, endDate and report; all the
   * other fields are required on read.
   */
  implicit val format: OFormat[OutputJob] = Json.using[Json.WithDefaultValues].format[OutputJob]
  implicit val schema: Schema[OutputJob]  = Schema.derived
}
