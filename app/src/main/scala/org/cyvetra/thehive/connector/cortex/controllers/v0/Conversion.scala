package org.cyvetra.thehive.connector.cortex.controllers.v0

import org.cyvetra.scalligraph.controllers.Renderer
import org.cyvetra.thehive.connector.cortex.dto.v0.OutputJob
import org.cyvetra.thehive.connector.cortex.models.{JobStatus, RichJob}
import play.api.libs.json.{JsBoolean, JsObject}

/** The outputs of the Cortex connector's models in the v0 DTOs */
object Conversion {

  /** The report says whether the job succeeded: `{success: true, summary, full, artifacts}` or `{success: false, errorMessage}` */
  def jobReport(status: JobStatus, report: Option[JsObject]): Option[JsObject] =
    report.map(_ + ("success" -> JsBoolean(status == JobStatus.Success)))

  implicit val jobOutput: Renderer.Aux[RichJob, OutputJob] =
    Renderer.toJson[RichJob, OutputJob](job =>
      OutputJob(
        _id = job._id.toString,
        _type = "case_artifact_job",
        _createdBy = job._createdBy,
        _updatedBy = job._updatedBy,
        _createdAt = job._createdAt,
        _updatedAt = job._updatedAt,
        analyzerId = job.workerId,
        analyzerName = job.workerName,
        analyzerDefinition = job.workerDefinition,
        status = job.status.toString,
        startDate = job.startDate,
        endDate = job.endDate,
        report = jobReport(job.status, job.report),
        cortexId = job.cortexId,
        cortexJobId = job.cortexJobId
      )
    )
}
