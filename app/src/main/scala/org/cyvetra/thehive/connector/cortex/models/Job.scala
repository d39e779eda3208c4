package org.cyvetra.thehive.connector.cortex.models

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import org.cyvetra.scalligraph.models._
import org.cyvetra.scalligraph.{BuildEdgeEntity, BuildVertexEntity, EntityId}
import org.cyvetra.thehive.models.{Observable, RichObservable}
import play.api.libs.json.JsObject

import java.util.Date

sealed trait JobStatus extends EnumEntry

object JobStatus extends Enum[JobStatus] with PlayJsonEnum[JobStatus] {
  case object Waiting    extends JobStatus
  case object InProgress extends JobStatus
  case object Success    extends JobStatus
  case object Failure    extends JobStatus
  case object Deleted    extends JobStatus

  override def values: IndexedSeq[JobStatus] = findValues

  implicit val mapping: SingleMapping[JobStatus, String] = UMapping.enumeratum(JobStatus, Waiting)
}

/**
 * An analyzer run by a Cortex server (`cortexId`, its job `cortexJobId`) on an observable; its
 * report once the job has ended: `{summary, full, artifacts}`, or `{errorMessage}` for a failure.
 */
@BuildVertexEntity
case class Job(
    workerId: String,
    workerName: String,
    workerDefinition: String,
    status: JobStatus,
    startDate: Date,
    endDate: Option[Date] = None,
    @NoIndex report: Option[JsObject] = None,
    cortexId: String,
    cortexJobId: String,
    relatedId: EntityId = EntityId.empty
)

/** The observable that the job analyses */
@BuildEdgeEntity[Observable, Job]
case class ObservableJob()

/** An observable that the analyzer found, from the artifacts of its report */
@BuildEdgeEntity[Job, Observable]
case class ReportObservable()

/** A job with the observables of its report */
case class RichJob(job: Job with Entity, observables: Seq[RichObservable]) {
  def _id: EntityId               = job._id
  def _createdBy: String          = job._createdBy
  def _updatedBy: Option[String]  = job._updatedBy
  def _createdAt: Date            = job._createdAt
  def _updatedAt: Option[Date]    = job._updatedAt
  def workerId: String            = job.workerId
  def workerName: String          = job.workerName
  def workerDefinition: String    = job.workerDefinition
  def status: JobStatus           = job.status
  def startDate: Date             = job.startDate
  def endDate: Option[Date]       = job.endDate
  def report: Option[JsObject]    = job.report
  def cortexId: String            = job.cortexId
  def cortexJobId: String         = job.cortexJobId
}
