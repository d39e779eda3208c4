/*
 * Runs email intake as a Quartz job that a singleton typed actor controls. On setup, the actor
 * hands the "emailIntake" config item and the status refresh callback to the inherited scheduling
 * routine. It also stores the intake service and the refreshable status in the scheduler context
 * under fixed keys. Each Run message adds a one-shot trigger for the same job. EmailRunJob reads
 * those context entries back by key, processes the configs and then refreshes the status.
 */
package org.cyvetra.thehive.connector.emailintake.services.actor

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{Behavior, SupervisorStrategy}
import org.quartz.{DisallowConcurrentExecution, Job, JobExecutionContext, Scheduler, TriggerBuilder}
import org.cyvetra.scalligraph.quartz.ScalligraphQuartzScheduler
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.utils.{RefreshableResource, Tracing}
import org.cyvetra.scalligraph.{ActorBehaviorSingleton, ScalligraphApplication}
import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntake
import org.cyvetra.thehive.connector.emailintake.services.actor.EmailIntakeActor.Action
import org.cyvetra.thehive.connector.emailintake.services.{EmailIntakeSrv, RefreshableEmailStatus}
import play.api.Logger

import java.util.{ConcurrentModificationException, Date}
import scala.concurrent.duration.DurationInt

/**
 * Adapts the companion's behavior to ActorBehaviorSingleton, passing in the application config.
 */
class EmailIntakeActor(
    val app: ScalligraphApplication,
    quartzScheduler: Scheduler,
    emailIntakeSrv: EmailIntakeSrv,
    refreshableStatus: RefreshableResource[RefreshableEmailStatus]
) extends ActorBehaviorSingleton[Action] {
  override val name: String = "EmailIntakeActor"
  override def behavior(): Behavior[Action] =
    EmailIntakeActor
      .behavior(
        quartzScheduler,
        app.applicationConfig,
        emailIntakeSrv,
        refreshableStatus
      )
}

object EmailIntakeActor extends ScalligraphQuartzScheduler {
  override val logger: Logger                 = Logger(getClass)
  override val contextKey: String             = "EmailIntake"
  override val classJob: Class[_ <: Job]      = classOf[EmailRunJob]
  sealed trait Action
  case class Run(configId: Option[String]) extends Action

  def behavior(
      quartzScheduler: Scheduler,
      appConfig: ApplicationConfig,
      emailIntakeSrv: EmailIntakeSrv,
      refreshableStatus: RefreshableResource[RefreshableEmailStatus]
  ): Behavior[Action] =
    Behaviors
      .supervise(
        Behaviors.setup[Action] { ctx =>
          scheduling(
            quartzScheduler,
            appConfig.item[EmailIntake]("emailIntake", "Email Intake service configuration"),
            refreshableStatus.refreshNow
          )
          // These keys must match the lookups in EmailRunJob.execute, which casts whatever it
          // finds under them.
          quartzScheduler.getContext.put(contextKey, emailIntakeSrv)
          quartzScheduler.getContext.put(s"$contextKey-refreshable", refreshableStatus)
          Behaviors.receiveMessage[Action] {
            case Run(configId) =>
              // Run(Some("a")) gives "<triggerKey>-Now:a" and Run(None) gives
              // "<triggerKey>-Now:all". While a trigger with that identity still exists,
              // scheduleJob throws and the error is logged below.
              val triggerId = s"$triggerKey-Now:${configId.getOrElse("all")}"
              val trigger = TriggerBuilder
                .newTrigger()
                .withIdentity(triggerId)
                .forJob(jobKey)
                .usingJobData("configId", configId.getOrElse(""))
                .startNow()
                .build()
              try {
                val nextRun: Date = quartzScheduler.scheduleJob(trigger)
                ctx.log.info(s"Email Intake job scheduled for config [${configId.getOrElse("all")}] it will start at $nextRun")
              } catch {
                // Any failure to schedule is logged and the actor keeps its behavior, so the Run
                // request is dropped.
                case error: Throwable => ctx.log.error(s"Scheduled job [$triggerId] already started....", error)
              }
              Behaviors.same
          }
        }
      )
      .onFailure[ConcurrentModificationException](SupervisorStrategy.restart.withLimit(maxNrOfRetries = 10, withinTimeRange = 5.seconds))

  /**
   * Quartz will not run two instances of this job at once, so a manual trigger fired during a
   * periodic run waits for it.
   */
  @DisallowConcurrentExecution
  private class EmailRunJob extends Job {
    override def execute(context: JobExecutionContext): Unit =
      // Each run starts a new root tracing span.
      Tracing.span(contextKey + ":run", newRoot = true) {
        val dataMap: org.quartz.JobDataMap = context.getMergedJobDataMap
        val emailIntakeSrv                 = context.getScheduler.getContext.get(contextKey).asInstanceOf[EmailIntakeSrv]
        val refreshableResource =
          context.getScheduler.getContext.get(s"$contextKey-refreshable").asInstanceOf[RefreshableResource[RefreshableEmailStatus]]
        val emailIntakeConfig = context.getScheduler.getContext.get(configKey).asInstanceOf[org.cyvetra.scalligraph.services.config.ConfigItem[
          org.cyvetra.thehive.connector.emailintake.models.config.EmailIntake,
          org.cyvetra.thehive.connector.emailintake.models.config.EmailIntake
        ]]
        // an empty configId in the job data is treated as no specific configuration
        val configId: Option[String] =
          Option(dataMap.getString("configId")).flatMap(v => Option.when(v != "")(v))
        // configId is None when the trigger carried no id or an empty one.
        emailIntakeSrv.process(emailIntakeConfig.get.configs, configId)
        // Runs only after process returns; if process throws, the status is not refreshed.
        refreshableResource.refreshNow()
      }
  }
}
