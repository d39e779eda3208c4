/*
 * Keeps a Quartz job scheduled from a configuration item. scheduling stores the item in the
 * scheduler context, registers the job and schedules it, then reschedules on every update of the
 * item. The job and its trigger each take their key from contextKey, so a new schedule replaces
 * the previous one instead of adding a second trigger.
 */
package org.cyvetra.scalligraph.quartz

import org.cyvetra.scalligraph.services.config.ConfigItem
import org.quartz._
import play.api.Logger

import scala.concurrent.duration.FiniteDuration
import scala.util.Try

/** A job that runs every `interval` while it is `enabled` */
trait QuartzSchedulerConfig {
  def enabled: Boolean
  def interval: FiniteDuration
}

/**
 * Schedules the job `classJob` from a configuration item, and again each time the item changes.
 * The job finds the item in the scheduler context under `configKey`.
 */
trait ScalligraphQuartzScheduler {
  val logger: Logger
  val contextKey: String
  val classJob: Class[_ <: Job]

  lazy val jobKey: JobKey         = JobKey.jobKey(contextKey)
  lazy val triggerKey: TriggerKey = TriggerKey.triggerKey(contextKey)
  lazy val configKey: String      = s"$contextKey-config"

  /**
   * The context entry goes in before the job is added. storeDurably keeps the job stored while it
   * has no trigger, as when it is disabled, and addJob with true replaces a job of the same key.
   */
  def scheduling[C <: QuartzSchedulerConfig](scheduler: Scheduler, configItem: ConfigItem[C, C], onRefresh: () => Unit): Unit = {
    scheduler.getContext.put(configKey, configItem)
    scheduler.addJob(JobBuilder.newJob(classJob).withIdentity(jobKey).storeDurably().build(), true)
    schedule(scheduler, configItem.get)
    configItem.onUpdate { (_, config) =>
      schedule(scheduler, config)
      onRefresh()
    }
  }

  /**
   * Failures are logged, not thrown, so an update whose schedule fails still reaches onRefresh.
   */
  private def schedule(scheduler: Scheduler, config: QuartzSchedulerConfig): Unit =
    Try {
      if (config.enabled) {
        val trigger = TriggerBuilder
          .newTrigger()
          .withIdentity(triggerKey)
          .forJob(jobKey)
          .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(config.interval.toMillis).repeatForever())
          .startNow()
          .build()
        val nextRun =
          // rescheduleJob swaps the existing trigger for the new one with the new interval; both
          // calls return the next fire time that is logged.
          if (scheduler.checkExists(triggerKey)) scheduler.rescheduleJob(triggerKey, trigger)
          else scheduler.scheduleJob(trigger)
        logger.info(s"$contextKey job runs every ${config.interval}, next at $nextRun")
      } else {
        scheduler.unscheduleJob(triggerKey)
        logger.info(s"$contextKey job is disabled")
      }
    }.failed.foreach(logger.error(s"$contextKey job cannot be scheduled", _))
}
