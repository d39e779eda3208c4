/*
 * Runs each organisation's configured alert feeders on a Quartz schedule. When the actor is built,
 * it puts the shared services into the scheduler context, then registers one durable job per
 * feeder, keyed by organisation and feeder name, and adds a repeating trigger only for enabled
 * feeders. Add, update and delete messages delete the Quartz job and rebuild it. When a trigger
 * fires, AlertFeederRunJob uses the trigger name to read back the services and the feeder snapshot
 * from the scheduler context. It skips locked organisations, otherwise it blocks on
 * alertFeederSrv.run up to a combined timeout.
 */
package org.cyvetra.thehive.connector.alertfeeder.services

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.quartz._
import org.slf4j.{Logger, LoggerFactory}
import org.cyvetra.scalligraph.RichSeq
import org.cyvetra.scalligraph.auth.{AuthContext, PreAuthContext}
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.utils.{ConfigJson, Tracing}
import org.cyvetra.thehive.enterprise.services.notification.FunctionFakeRequest
import org.cyvetra.thehive.models.AlertFeeder
import org.cyvetra.thehive.services.TheHiveOpsNoDeps._
import org.cyvetra.thehive.services.{LocalUserSrv, OrganisationConfigContext, OrganisationSrv}
import org.cyvetra.thehive.utils.BackgroundExecutionContext

import java.util.concurrent.TimeoutException
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{Await, ExecutionContext}
import scala.util.{Failure, Success, Try}

/**
 * Snapshot stored in the scheduler context under the feeder's key, so the job can recover the
 * organisation, the feeder settings and the auth context to run as.
 */
sealed case class QuartzSchedulerAlertFeeder(
    organisationName: String,
    alertFeeder: AlertFeeder,
    preAuthContext: PreAuthContext
)

/**
 * Quartz will not run two executions of the same JobKey at once, so a slow feeder run delays later
 * firings instead of overlapping with them.
 */
@DisallowConcurrentExecution
sealed private class AlertFeederRunJob extends Job {

  override def execute(context: JobExecutionContext): Unit = {
    implicit val database: Database =
      context.getScheduler.getContext.get(AlertFeederActor.databaseKey).asInstanceOf[Database]
    implicit val ec: ExecutionContext =
      context.getScheduler.getContext.get(AlertFeederActor.backgroundExecutionContextKey).asInstanceOf[BackgroundExecutionContext]

    // The trigger and the job share the name built by contextFeederKey, so this name is also the
    // context key of the feeder snapshot.
    val key = context.getTrigger.getKey.getName
    Tracing.span(key + ":run")("AlertFeeder", traceAlways = true) {
      val alertFeeder =
        context.getScheduler.getContext.get(key).asInstanceOf[QuartzSchedulerAlertFeeder]

      val alertFeederSrv: AlertFeederSrv =
        context.getScheduler.getContext.get(AlertFeederActor.alertFeederSrvKey).asInstanceOf[AlertFeederSrv]
      val organisationSrv: OrganisationSrv =
        context.getScheduler.getContext.get(AlertFeederActor.organisationSrvKey).asInstanceOf[OrganisationSrv]
      val functionName = alertFeeder.alertFeeder.functionName
      // If the function is not found, this is a Failure and the timeout falls back to one minute.
      // With a function timeout of 30 seconds and a requestTimeout of 10 seconds, the await below
      // waits 40 seconds.
      val function =
        database.roTransaction(graph => alertFeederSrv.functionSrv.getByName(functionName)(graph).getOrFail(s"Function $functionName"))
      val functionTimeout = function.toOption
        .flatMap(f => (f.config \ "timeout").asOpt[FiniteDuration](ConfigJson.finiteDurationFormat))
        .getOrElse(1.minute)

      AuthContext(alertFeeder.preAuthContext) { implicit authContext =>
        // The lock check runs against the organisation of the feeder's auth context.
        val isNotLocked = database.roTransaction { implicit graph =>
          organisationSrv.current.isNotLocked.exists
        }
        if (isNotLocked) {
          // Await.result throws on timeout, and Try captures that. Timeouts and interrupts are
          // logged and stay Failures, while any other exception stays a Failure without a log line
          // here.
          Try {
            Await
              .result(
                AuthenticatedRequest(authContext, FunctionFakeRequest()) { authRequest =>
                  alertFeederSrv.run(alertFeeder.alertFeeder, dryRun = false, authRequest)
                },
                alertFeeder.alertFeeder.requestTimeout + functionTimeout
              )
              ._1
          }.recoverWith {
            case t: TimeoutException =>
              logger.warn(
                s"AlertFeeder await gets a timeout exception with url ${alertFeeder.alertFeeder.url} and key $key",
                t
              )
              Failure(t)
            case i: InterruptedException =>
              logger.warn(
                s"AlertFeeder await gets an interrupted exception with url ${alertFeeder.alertFeeder.url} and key $key",
                i
              )
              Failure(i)
          }
        } else {
          logger.info(s"Organisation ${authContext.organisation} is locked, alert feeder ${alertFeeder.alertFeeder.name} won't run")
          Success(())
        }
      }
    }
  }

  /**
   * Named by a fixed string rather than a class, because Quartz creates a fresh job instance for
   * every execution.
   */
  val logger: Logger = LoggerFactory.getLogger("AlertFeederRunJob")
}
object AlertFeederActor {

  sealed trait Message
  final case class AddFeeder(
      alertFeeder: QuartzSchedulerAlertFeeder,
      replyTo: ActorRef[Message]
  ) extends Message
  case object FeederAdded extends Message
  final case class UpdateFeeder(
      oldAlertFeederName: String,
      alertFeeder: QuartzSchedulerAlertFeeder,
      replyTo: ActorRef[Message]
  ) extends Message
  case object FeederUpdated extends Message
  final case class DeleteFeeder(
      alertFeeder: QuartzSchedulerAlertFeeder,
      replyTo: ActorRef[Message]
  ) extends Message
  case object FeederDeleted extends Message

  /**
   * Fixed scheduler-context keys. Feeder keys start with "alert-feeder-", so they differ from all
   * five of these.
   */
  val alertFeederSrvKey             = "alert-feeder-srv"
  val organisationSrvKey            = "organisation-srv"
  val backgroundExecutionContextKey = "background-execution-context"
  val contextKey                    = "alert-feeder"
  val databaseKey                   = "database"

  /**
   * For organisation "acme" and feeder "ids", this gives "alert-feeder-acme-ids", used as the
   * context key, the JobKey and the TriggerKey.
   */
  def contextFeederKey(orgName: String, feederName: String): String = contextKey + "-" + orgName + "-" + feederName

  def apply(
      quartzScheduler: Scheduler,
      appConfig: ApplicationConfig,
      organisationConfigContext: OrganisationConfigContext,
      alertFeederSrv: AlertFeederSrv,
      organisationSrv: OrganisationSrv,
      database: Database,
      backgroundExecutionContext: BackgroundExecutionContext
  ): Behavior[Message] =
    // Setup schedules every configured feeder once, before the first message is handled.
    Behaviors.setup { ctx =>
      val actor = new AlertFeederActor(
        quartzScheduler,
        appConfig,
        organisationConfigContext,
        alertFeederSrv,
        organisationSrv,
        database,
        backgroundExecutionContext,
        ctx.log
      )
      actor.setup()
      actor.handleMessages
    }
}

/**
 * The constructor fills the scheduler context, so the services are present before any job
 * scheduled by setup or by a message can fire.
 */
private class AlertFeederActor private (
    quartzScheduler: Scheduler,
    appConfig: ApplicationConfig,
    organisationConfigContext: OrganisationConfigContext,
    alertFeederSrv: AlertFeederSrv,
    organisationSrv: OrganisationSrv,
    database: Database,
    backgroundExecutionContext: BackgroundExecutionContext,
    logger: Logger
) {
  import AlertFeederActor._

  // Shared services, read back by AlertFeederRunJob from the scheduler context
  quartzScheduler.getContext.put(alertFeederSrvKey, alertFeederSrv)
  quartzScheduler.getContext.put(organisationSrvKey, organisationSrv)
  quartzScheduler.getContext.put(backgroundExecutionContextKey, backgroundExecutionContext)
  quartzScheduler.getContext.put(databaseKey, database)

  /**
   * For every organisation, runs as that organisation's system user so the per-organisation
   * "alertFeeder.items" config is resolved, then schedules each feeder in the list.
   */
  private def setup(): Unit =
    database.roTransaction { implicit graph =>
      organisationSrv
        .startTraversal
        .toIterator
        .foreach(org =>
          LocalUserSrv
            .systemAuthContextForOrg(org._id) { implicit authContext =>
              val alertFeeders = appConfig.context(organisationConfigContext).item[Seq[AlertFeeder]]("alertFeeder.items", "The list of AlertFeeders").get

              logger.info(s"Setting up $contextKey actor with its schedule for org ${org.name}")
              alertFeeders.toTry(scheduleAlertFeeder(_, org.name))
            }
        )
    }

  /**
   * Stores the snapshot, then adds the job with replace set to true. storeDurably lets the job
   * exist without a trigger, which a disabled feeder needs. Quartz rejects a trigger key that
   * already exists, so callers delete the old job (and its trigger) first.
   */
  private def scheduleAlertFeeder(alertFeeder: AlertFeeder, org: String)(implicit preAuthContext: PreAuthContext): Try[Unit] =
    Try {
      val key = contextFeederKey(org, alertFeeder.name)
      quartzScheduler.getContext.put(key, QuartzSchedulerAlertFeeder(org, alertFeeder, preAuthContext))

      val jobDetail: JobDetail = JobBuilder
        .newJob()
        .ofType(classOf[AlertFeederRunJob])
        .withIdentity(JobKey.jobKey(key))
        .storeDurably
        .build

      quartzScheduler.addJob(jobDetail, true)
      if (alertFeeder.enabled) {
        // The interval is converted to whole seconds, so an interval of 5 minutes gives 300.
        val trigger = jobTrigger(key, jobDetail, alertFeeder.interval.toSeconds.toInt)
        val nextRun = quartzScheduler.scheduleJob(trigger)
        logger.info(s"${alertFeeder.name} for org $org is enabled and will start at $nextRun")
      } else {
        logger.info(s"${alertFeeder.name} for org $org is disabled")
      }
    }

  private def handleMessages: Behavior[Message] =
    Behaviors.receiveMessage[Message] {

      case AddFeeder(alertFeeder @ QuartzSchedulerAlertFeeder(org, af, authContext), replyTo) =>
        logger.debug(s"Received $alertFeeder to add")
        val jk                   = JobKey.jobKey(contextFeederKey(org, af.name))
        // getJobDetail returns null when the job is absent, and Option(...).get turns that into a
        // Failure.
        val maybeExistingJob: Try[JobDetail] = Try(Option(quartzScheduler.getJobDetail(jk)).get) // Look for existing Jobs
        if (maybeExistingJob.isSuccess) {
          logger.info(s"Adding (replacing) an existing alert feeder job ${maybeExistingJob.get} $af")
          // Deleting the job also removes its trigger, so rescheduling under the same key does not
          // clash.
          quartzScheduler.deleteJob(jk)
        }
        // On failure no reply is sent, so an asking caller only sees its own timeout.
        scheduleAlertFeeder(af, org)(authContext) match {
          case Failure(t) =>
            logger.error("Failed adding alert feeder", t)
          case Success(_) =>
            replyTo ! FeederAdded
        }
        Behaviors.same

      case UpdateFeeder(oldName, alertFeeder @ QuartzSchedulerAlertFeeder(org, af, authContext), replyTo) =>
        logger.debug(s"Received $alertFeeder to update")
        // The lookup uses the old name, so a renamed feeder has its old job removed and is then
        // scheduled under its new name.
        val jk                   = JobKey.jobKey(contextFeederKey(org, oldName))
        val maybeExistingJob: Try[JobDetail] = Try(Option(quartzScheduler.getJobDetail(jk)).get)

        if (maybeExistingJob.isFailure)
          logger.warn(s"Updated alert feeder wasn't found $jk $af")
        else
          quartzScheduler.deleteJob(jk)

        scheduleAlertFeeder(af, org)(authContext) match {
          case Failure(t) =>
            logger.error("Failed updating alert feeder", t)
          case Success(_) =>
            replyTo ! FeederUpdated
        }
        Behaviors.same

      case DeleteFeeder(alertFeeder @ QuartzSchedulerAlertFeeder(org, af, _), replyTo) =>
        logger.debug(s"Received $alertFeeder to delete")
        val jk = JobKey.jobKey(contextFeederKey(org, af.name))
        // Quartz returns false for a missing job; that result is ignored and the reply is sent
        // regardless.
        quartzScheduler.deleteJob(jk)
        replyTo ! FeederDeleted
        Behaviors.same

      // Catches the reply messages (FeederAdded and the like) if they are ever sent to this actor.
      case unhandled =>
        logger.warn(s"Received unhandled message $unhandled")
        Behaviors.unhandled
    }

  /**
   * Builds a calendar-interval trigger whose first firing is delayed by a random whole number of
   * minutes in [0, max). With a max of 10, the first run is 0 to 9 minutes away. Random.nextInt
   * throws when the configured max is not positive.
   */
  private def jobTrigger(key: String, jobDetail: JobDetail, interval: Int): CalendarIntervalTrigger =
    TriggerBuilder
      .newTrigger
      .withIdentity(TriggerKey.triggerKey(key))
      .withSchedule(CalendarIntervalScheduleBuilder.calendarIntervalSchedule.withIntervalInSeconds(interval))
      .forJob(jobDetail)
      .startAt(
        // delay the first run by a random number of minutes
        DateBuilder.futureDate(
          scala.util.Random.nextInt(appConfig.item[Int]("alertFeeder.scheduling.maxRandomRunMinutesDelay", "").get),
          DateBuilder.IntervalUnit.MINUTE
        )
      )
      .build

}
