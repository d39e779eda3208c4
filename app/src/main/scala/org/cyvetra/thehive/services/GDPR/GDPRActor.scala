/*
 * Runs a periodic GDPR cleanup through a Quartz scheduler, controlled by a typed actor. On setup
 * the actor registers one durable job and stores the cleanup service and config item in the
 * scheduler context. It schedules a cron trigger when the config is enabled, and config updates
 * reschedule or remove that trigger. When the job fires it reads both values back from the context
 * and blocks until the cleanup ends or the timeout elapses. Run adds a one-off immediate trigger,
 * and GetNextScheduling reports the cron trigger's next fire time.
 */
package org.cyvetra.thehive.services.GDPR

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.quartz._
import org.cyvetra.scalligraph.services.config.ApplicationConfig._
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.utils.Tracing
import play.api.Logger

import java.util.Date
import scala.concurrent.Await

object GDPRActor {
  sealed trait Message
  sealed trait Request extends Message

  case object Run                                                  extends Request
  case class GetNextScheduling(replyTo: ActorRef[NextScheduling]) extends Request

  sealed trait Response extends Message

  /** None when the cleanup is not scheduled (disabled) */
  case class NextScheduling(date: Option[Date]) extends Response

  private val logger    = Logger(getClass)
  private val jobKey    = JobKey.jobKey("GDPR")
  private val triggerKey: TriggerKey = TriggerKey.triggerKey("GDPR")
  private val contextKey             = "GDPR"

  def behavior(cleanupSrv: GDPRCleanupSrv, quartzScheduler: Scheduler, applicationConfig: ApplicationConfig): Behavior[Request] =
    Behaviors.setup { _ =>
      setupScheduling(quartzScheduler, cleanupSrv, applicationConfig)
      Behaviors.receiveMessage {
        case Run =>
          // Allow to run GDPR job now
          val trigger: Trigger =
            // The "-NOW" identity keeps this one-shot trigger apart from the cron trigger under
            // triggerKey, so GetNextScheduling and config updates never touch it.
            TriggerBuilder.newTrigger().withIdentity(s"$triggerKey-NOW").startNow().forJob(jobKey).build()
          val nextRun = quartzScheduler.scheduleJob(trigger)
          logger.info(s"GDPR cleanup job scheduled, it will start at $nextRun")
          Behaviors.same
        case GetNextScheduling(replyTo) =>
          // Option turns the null from getTrigger into None when no cron trigger is registered,
          // for example while cleanup is disabled.
          replyTo ! NextScheduling(Option(quartzScheduler.getTrigger(triggerKey)).map(_.getNextFireTime))
          Behaviors.same
      }
    }

  private def setupScheduling(quartzScheduler: Scheduler, cleanupSrv: GDPRCleanupSrv, applicationConfig: ApplicationConfig): Unit = {
    logger.debug("Setting up GDPR actor with its schedule")
    // The replace flag set to true lets setup overwrite a job already stored under jobKey instead
    // of failing.
    quartzScheduler.addJob(job(), true)
    // Quartz creates RunJob itself, so the service reaches it through the scheduler context rather
    // than through a constructor.
    quartzScheduler.getContext.put(contextKey, cleanupSrv)
    val configItem = applicationConfig.validatedItem[GDPRConfig](
      "gdpr",
      "GDPR clean up service config",
      config =>
        scala
          .util
          .Try {
            // The schedule is built only to validate it: an invalid cron expression throws inside
            // Try, so the config item rejects it.
            CronScheduleBuilder.cronSchedule(config.schedule)
            config
          },
      GDPRConfig.format
    )
    configItem.onUpdate { (_, newConfig) =>
      if (newConfig.enabled) {
        val trigger = jobTrigger(newConfig.schedule)
        // If a trigger already has this key, rescheduleJob replaces it, which scheduling a second
        // trigger with the same key would not do.
        val nextRun = Option(quartzScheduler.getTrigger(triggerKey)) match {
          case Some(_) => quartzScheduler.rescheduleJob(triggerKey, trigger)
          case None    => quartzScheduler.scheduleJob(trigger)
        }
        logger.info(s"Config updated, will run next GDPR cleanup at $nextRun")
      } else {
        quartzScheduler.unscheduleJob(triggerKey)
        logger.info(s"Config updated, removing scheduling for GDPR job")
      }
    }
    // The config item is stored so that each run reads the current config, including jobTimeout,
    // when it fires.
    quartzScheduler.getContext.put(contextKey + "-config", configItem)
    val initConfig = configItem.get
    if (initConfig.enabled) {
      val trigger = jobTrigger(initConfig.schedule)
      val nextRun = quartzScheduler.scheduleJob(trigger)
      logger.info(s"GDPR cleanup is enabled and will start at $nextRun")
    } else logger.info("GDPR cleanup is disabled")
  }

  private def job(): JobDetail = JobBuilder.newJob().ofType(classOf[RunJob]).withIdentity(jobKey).storeDurably().build()

  private def jobTrigger(cronExpression: String): CronTrigger =
    TriggerBuilder
      .newTrigger()
      .withIdentity(triggerKey)
      .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
      .forJob(jobKey)
      .build()

  /**
   * Quartz will not start a second run while one is executing, for example when a manual Run
   * overlaps a cron run.
   */
  @DisallowConcurrentExecution
  private class RunJob() extends Job {

    override def execute(context: JobExecutionContext): Unit =
      Tracing.span("gdpr:run", root = true) {
        val cleanupSrv = context.getScheduler.getContext.get(contextKey).asInstanceOf[GDPRCleanupSrv]
        val configItem = context.getScheduler.getContext.get(s"$contextKey-config").asInstanceOf[ConfigItem[GDPRConfig, GDPRConfig]]
        val config     = configItem.get
        val running    = cleanupSrv.run(config)
        // Blocking keeps execute running until the cleanup finishes, so
        // DisallowConcurrentExecution covers the whole cleanup. Exceeding jobTimeout throws a
        // TimeoutException out of execute.
        Await.result(running, config.jobTimeout)
      }
  }
}
