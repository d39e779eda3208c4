/*
 * Starts Cortex analyzers on observables and turns their reports into graph data. submit resolves
 * the server, runs the analyzer while blocking for up to 30 seconds, and records a Job linked from
 * the observable. A commit listener then runs awaitReport, which waits for the report and calls
 * finish in a new transaction retried by JobSrv.retried. finish stores the status and report. For
 * a successful report it replaces the analyzer's report tags with its taxonomies and creates
 * observables from artifacts that carry data.
 */
package org.cyvetra.thehive.connector.cortex.services

import org.apache.tinkerpop.gremlin.structure.Transaction
import org.cyvetra.client.ApplicationError
import org.cyvetra.cortex.client.CortexClient
import org.cyvetra.cortex.dto.v0.{InputArtifact, OutputArtifact, OutputJob => CortexJob, JobStatus => CortexJobStatus}
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.models.{Database, Entity}
import org.cyvetra.scalligraph.services.config.ConfigItem
import org.cyvetra.scalligraph.services.{EdgeSrv, VertexSrv}
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.{BadRequestError, EntityId, NotFoundError, RichSeq}
import org.cyvetra.thehive.connector.cortex.models.{Job, JobStatus, ObservableJob, ReportObservable, RichJob}
import org.cyvetra.thehive.models.{Observable, ObservableReportTag, ReportTag, ReportTagLevel, RichObservable}
import org.cyvetra.thehive.services.{CustomFieldSrv, LocalUserSrv, OrganisationSrv}
import play.api.libs.json.{JsObject, JsString, Json}

import java.util.Date
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * The jobs of the analyzers: `submit` starts the analyzer on the Cortex server and records the job on
 * the observable; once the transaction is committed, the report is awaited (at most `cortex.jobTimeout`)
 * and stored in the job, and its taxonomies replace the report tags of that analyzer on the observable.
 */
class JobSrv(
    cortexClientsSrv: CortexClientsSrv,
    jobTimeout: ConfigItem[FiniteDuration, FiniteDuration],
    db: Database,
    override val organisationSrv: OrganisationSrv,
    override val customFieldSrv: CustomFieldSrv,
    implicit val ec: ExecutionContext
) extends VertexSrv[Job]
    with CortexOps {
  /**
   * Plain vertex and edge services for the writes of finish: report tags and their link to the
   * observable, and report observables and their link from the job.
   */
  private val observableJobSrv = new EdgeSrv[ObservableJob, Observable, Job]
  private val reportTagSrv     = new VertexSrv[ReportTag] {}
  private val observableTagSrv = new EdgeSrv[ObservableReportTag, Observable, ReportTag]
  private val reportObservableSrv    = new VertexSrv[Observable] {}
  private val jobReportObservableSrv = new EdgeSrv[ReportObservable, Job, Observable]

  /** How long submit waits for the Cortex server to take the job */
  private val submitTimeout = 30.seconds

  private def client(cortexId: String): Try[CortexClient] =
    cortexClientsSrv.get.find(_.name == cortexId).fold[Try[CortexClient]](Failure(NotFoundError(s"Cortex server $cortexId not found")))(Success(_))

  private def status(s: CortexJobStatus): JobStatus = JobStatus.withName(s.entryName)

  def submit(cortexId: String, workerId: String, observable: RichObservable, message: String, parameters: JsObject)(implicit
      graph: Graph,
      authContext: AuthContext
  ): Try[RichJob] =
    for {
      cortex <- client(cortexId)
      // An observable without data, such as a file observable, is refused before Cortex is called.
      data   <- observable.data.fold[Try[String]](Failure(BadRequestError(s"The file of observable ${observable._id} can't be sent to Cortex")))(Success(_))
      (analyzer, cortexJob) <- Try {
        val artifact = InputArtifact(observable.dataType, JsString(data), observable.tlp, observable.pap, message, parameters)
        // Blocking keeps submit a Try inside the caller's transaction. An analyzer 404 becomes
        // NotFoundError, and an Await timeout lands in the Try as a failure.
        Await.result(
          cortex
            .getAnalyzer(workerId)
            .recoverWith { case ApplicationError(404, _) => Future.failed(NotFoundError(s"Analyzer $workerId not found on Cortex $cortexId")) }
            .flatMap(a => cortex.runAnalyzer(workerId, artifact).map(a -> _)), submitTimeout)
      }
      job <- createEntity(
        Job(
          workerId = workerId,
          workerName = analyzer.name,
          workerDefinition = cortexJob.workerDefinitionId,
          status = status(cortexJob.status),
          startDate = new Date,
          cortexId = cortexId,
          cortexJobId = cortexJob.id,
          relatedId = observable.relatedId
        )
      )
      _ <- observableJobSrv.create(ObservableJob(), observable.observable, job)
    } yield {
      // The report is awaited only after commit, because finish reads the job by id in another
      // transaction. The RichJob returned here has no report observables yet.
      graph.addTransactionListener {
        case Transaction.Status.COMMIT => awaitReport(cortex, job._id, cortexJob.id)
        case _                         => ()
      }
      RichJob(job, Nil)
    }

  private def awaitReport(cortex: CortexClient, jobId: EntityId, cortexJobId: String): Future[Unit] =
    // The .get rethrows a failed finish into the future. recover then logs every failure, so the
    // returned Future always succeeds.
    cortex
      .waitReport(cortexJobId, jobTimeout.get)
      .map(cortexJob => JobSrv.retried(db.tryTransaction(implicit graph => LocalUserSrv.systemAuthContext(implicit authContext => finish(jobId, cortexJob)))).get)
      .map(_ => ())
      .recover { case error => logger.warn(s"The report of job $cortexJobId of Cortex ${cortex.name} can't be imported", error) }

  /** Stores the state and the report of the Cortex job in the job; a success replaces the report tags of the analyzer */
  def finish(jobId: EntityId, cortexJob: CortexJob)(implicit graph: Graph, authContext: AuthContext): Try[Job with Entity] =
    getOrFail(jobId).flatMap { job =>
      val report = cortexJob.report.map { r =>
        if (r.success) Json.obj("summary" -> r.summary, "full" -> r.full, "artifacts" -> r.artifacts, "operations" -> r.operations)
        else Json.obj("errorMessage" -> r.errorMessage)
      }
      get(job)
        .update(_.status, status(cortexJob.status))
        .update(_.endDate, cortexJob.endDate.orElse(Some(new Date).filter(_ => cortexJob.report.isDefined)))
        .update(_.report, report)
        .iterate()
      // A taxonomy becomes a tag only when it has a level known ignoring case, a namespace, a
      // predicate and a value of any JSON type. If any of these is missing, that taxonomy is
      // dropped.
      val tags = cortexJob.report.filter(_.success).toSeq.flatMap(r => (r.summary \ "taxonomies").asOpt[Seq[JsObject]].getOrElse(Nil)).flatMap { t =>
        for {
          level     <- (t \ "level").asOpt[String].flatMap(ReportTagLevel.withNameInsensitiveOption)
          namespace <- (t \ "namespace").asOpt[String]
          predicate <- (t \ "predicate").asOpt[String]
          value     <- (t \ "value").toOption
        } yield ReportTag(job.workerName, level, namespace, predicate, value)
      }
      val artifacts = cortexJob.report.filter(_.success).toSeq.flatMap(_.artifacts).filter(_.data.isDefined)
      // Nothing more is written when there are no tags and no artifacts with data, which covers
      // every failed report.
      if (tags.isEmpty && artifacts.isEmpty) getOrFail(jobId)
      else
        for {
          observable <- get(job).observable.getOrFail("Observable")
          // Old tags of this analyzer are removed only when new ones exist, so a success without
          // taxonomies keeps the previous tags.
          _ = if (tags.nonEmpty) observableSrvTags(observable).has(_.origin, job.workerName).remove()
          _ <- tags.toTry(tag => reportTagSrv.createEntity(tag).flatMap(t => observableTagSrv.create(ObservableReportTag(), observable, t)))
          _ <- artifacts.toTry(a => reportObservableSrv.createEntity(reportObservable(observable, a)).flatMap(o => jobReportObservableSrv.create(ReportObservable(), job, o)))
          j <- getOrFail(jobId)
        } yield j
    }

  /** An observable found by the analyzer, seen by those who see the analysed observable, in neither case nor alert */
  private def reportObservable(analysed: Observable with Entity, artifact: OutputArtifact): Observable =
    // The TLP comes from the artifact, else from the analysed observable. PAP, access, relatedId
    // and organisations are always copied from the analysed observable.
    Observable(
      message = artifact.message,
      tlp = artifact.tlp.getOrElse(analysed.tlp),
      pap = analysed.pap,
      ioc = false,
      sighted = false,
      ignoreSimilarity = None,
      isZip = false,
      dataType = artifact.dataType,
      tags = artifact.tags,
      data = artifact.data,
      access = analysed.access,
      accessUsers = analysed.accessUsers,
      relatedId = analysed.relatedId,
      organisationIds = analysed.organisationIds
    )

  private def observableSrvTags(observable: Observable with Entity)(implicit graph: Graph) = graph.V[Observable](observable._id).reportTags
}

object JobSrv {

  /** Runs the transaction again when it fails (the storage may pick it as the victim of a deadlock) */
  def retried[A](transaction: => Try[A], attempts: Int = 5): Try[A] =
    // The by-name transaction is evaluated anew on each try. With the default of 5 there are at
    // most five runs, 100 ms apart and blocking the calling thread, and the last failure is
    // returned. Any value of 1 or less means a single run.
    transaction.recoverWith { case _ if attempts > 1 => Thread.sleep(100); retried(transaction, attempts - 1) }
}
