package org.cyvetra.cortex.dto.v0

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import play.api.libs.json.{JsObject, JsValue, Json, OFormat}

import java.util.Date
import scala.collection.immutable

sealed trait JobStatus extends EnumEntry

object JobStatus extends Enum[JobStatus] with PlayJsonEnum[JobStatus] {
  case object Waiting    extends JobStatus
  case object InProgress extends JobStatus
  case object Success    extends JobStatus
  case object Failure    extends JobStatus
  case object Deleted    extends JobStatus

  override def values: immutable.IndexedSeq[JobStatus] = findValues
}

/**
 * What a worker runs on: for an analyzer the observable's value (a string), for a responder the JSON
 * of the case, alert, task, log or observable (data type `thehive:case`, `thehive:alert`…).
 */
case class InputArtifact(dataType: String, data: JsValue, tlp: Int, pap: Int, message: String, parameters: JsObject = JsObject.empty)

object InputArtifact {
  implicit val format: OFormat[InputArtifact] = Json.using[Json.WithDefaultValues].format[InputArtifact]
}

/** An observable found by an analyzer */
case class OutputArtifact(dataType: String, data: Option[String], message: Option[String] = None, tags: Seq[String] = Nil, tlp: Option[Int] = None)

object OutputArtifact {
  implicit val format: OFormat[OutputArtifact] = Json.using[Json.WithDefaultValues].format[OutputArtifact]
}

/**
 * The report of a finished job: `summary` holds the short results (`{"taxonomies": [{level, namespace,
 * predicate, value}]}`), `full` the whole result; a responder's report lists the operations it asks
 * for (`{"type": "AddTagToCase", "tag": …}`). A failed job has only `success = false` and its error.
 */
case class OutputReport(
    success: Boolean,
    summary: JsObject = JsObject.empty,
    full: JsObject = JsObject.empty,
    artifacts: Seq[OutputArtifact] = Nil,
    operations: Seq[JsObject] = Nil,
    errorMessage: Option[String] = None
)

object OutputReport {
  implicit val format: OFormat[OutputReport] = Json.using[Json.WithDefaultValues].format[OutputReport]
}

/** A job of a Cortex server: an analyzer or a responder run on some data; its report once it has ended */
case class OutputJob(
    id: String,
    workerId: String,
    workerName: String,
    workerDefinitionId: String,
    dataType: String,
    status: JobStatus,
    date: Date,
    startDate: Option[Date] = None,
    endDate: Option[Date] = None,
    report: Option[OutputReport] = None
)

object OutputJob {
  implicit val format: OFormat[OutputJob] = Json.using[Json.WithDefaultValues].format[OutputJob]
}
