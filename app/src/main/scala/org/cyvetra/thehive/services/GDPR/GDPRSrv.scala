package org.cyvetra.thehive.services.GDPR

import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import org.apache.pekko.util.Timeout
import org.cyvetra.scalligraph.NotFoundError
import org.cyvetra.scalligraph.utils.ConfigJson._
import play.api.libs.json.{Format, Json}

import java.util.Date
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}

/**
 * The settings of the cleanup of personal data: when it runs (a cron expression), what it does
 * (delete or redact) with the cases, alerts and audits not updated for maxAge, by batches.
 */
case class GDPRConfig(
    enabled: Boolean,
    schedule: String,
    jobTimeout: FiniteDuration,
    maxAge: FiniteDuration,
    batchSizeCase: Int,
    batchSizeAlert: Int,
    batchSizeAudit: Int,
    strategy: GDPRCleanupSrv.Strategy,
    dataTypesToDelete: Seq[String]
) {

  /** The entities updated before this date are cleaned */
  def limitDate: Date = new Date(System.currentTimeMillis() - maxAge.toMillis)
}

object GDPRConfig {
  implicit val format: Format[GDPRConfig] = Json.using[Json.WithDefaultValues].format[GDPRConfig]
}

/** Runs the cleanup now, or tells when it runs next */
class GDPRSrv(gdprActor: => ActorRef[GDPRActor.Request])(implicit scheduler: Scheduler, ec: ExecutionContext) {
  implicit private val timeout: Timeout = Timeout(10.seconds)

  def triggerCleanup(): Unit = gdprActor ! GDPRActor.Run

  /** Fails with a NotFoundError when the cleanup is disabled */
  def getNextScheduling: Future[Date] =
    gdprActor.ask[GDPRActor.NextScheduling](GDPRActor.GetNextScheduling).flatMap(_.date.fold[Future[Date]](Future.failed(NotFoundError("The GDPR cleanup is not scheduled")))(Future.successful))
}
