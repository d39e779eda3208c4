/*
 * Pushes mailer, proxy, LLM provider and license configuration to an orchestrator whenever the
 * orchestrator reports a connection. One supervised actor is triggered by a fixed-delay timer, by
 * change callbacks on the mailer and license sources, and once by itself during setup. Each
 * trigger sends every configuration that is present. Each dispatch returns a future, and its
 * outcome is piped back into the actor as a private command that is only logged. An exception in
 * the actor restarts it with backoff, which runs the timer setup and the actor setup again.
 */
package org.cyvetra.thehive.connector.flow.actors.configdispatcher

import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.{Behavior, SupervisorStrategy}
import org.cyvetra.thehive.connector.flow.actors.configdispatcher.ports._
import org.cyvetra.thehive.dto.FiniteDurationAtLeast5Seconds
import play.api.http.Status

import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.Future
import scala.util.{Failure, Success}

object FlowConfigDispatcher {
  sealed trait Command
  case object DispatchConfiguration                                                              extends Command
  /**
   * These result commands are private and are built only inside handleConfigurationResponse, so
   * outside senders can only send DispatchConfiguration.
   */
  private case class ConfigurationDispatchError(configType: DispatchConfigurationKind, cause: Throwable) extends Command
  private case class ConfigurationDispatchUnexpectedStatus(configType: DispatchConfigurationKind, status: Int) extends Command
  private case class ConfigurationDispatched(configType: DispatchConfigurationKind) extends Command
}

class FlowConfigDispatcher(
    orchestratorConnection: ForCheckingOrchestratorConnection,
    configDispatcher: ForDispatchingSharedConfiguration,
    mailerConfig: ForGettingMailerConfiguration,
    proxyConfig: ForGettingProxyConfiguration,
    llmProvidersConfig: ForGettingLlmProvidersConfiguration,
    licenseConfig: ForGettingLicenseConfiguration
) {
  import FlowConfigDispatcher._

  def behaviors(initialDelay: FiniteDuration, interval: FiniteDurationAtLeast5Seconds): Behavior[Command] =
    // Timer ticks come on top of the immediate dispatch that the actor sends itself during setup.
    autoRestartingTimedActor(configurationDispatchActor, DispatchConfiguration, initialDelay, interval)

  private def autoRestartingTimedActor[T](
      actor: Behavior[T],
      triggeredCommand: T,
      initialDelay: FiniteDuration,
      interval: FiniteDurationAtLeast5Seconds
  ): Behavior[T] =
    Behaviors
      .supervise(Behaviors.withTimers[T] { timers =>
        // With a fixed delay, each tick is scheduled interval after the previous one is delivered,
        // so ticks do not bunch up after a slow period.
        timers.startTimerWithFixedDelay(triggeredCommand, initialDelay, interval)
        actor
      })
      .onFailure[Exception](SupervisorStrategy.restartWithBackoff(10.seconds, 2.minutes, 0.2))

  /**
   * This order decides which requests go out first, but their futures can complete in any order.
   */
  private val configurationSources = Seq(mailerConfig, proxyConfig, llmProvidersConfig, licenseConfig)
  private val configurationDispatchActor: Behavior[Command] =
    Behaviors.setup { context =>
      // Only mailer and license changes trigger a dispatch at once; proxy and LLM provider changes
      // go out on the next timer tick.
      mailerConfig.onChange(() => context.self ! DispatchConfiguration)
      licenseConfig.onChange(() => context.self ! DispatchConfiguration)

      // This sends the first dispatch right after startup and after each restart, without waiting
      // for initialDelay.
      context.self ! DispatchConfiguration

      Behaviors.receive { (ctx, message) =>
        message match {
          case DispatchConfiguration =>
            orchestratorConnection.orchestratorIsConnected match {
              case ForCheckingOrchestratorConnection.Yes(connectionConfiguration) =>
                configurationSources.foreach(handleConfig(ctx, connectionConfiguration, _))
                Behaviors.same

              case ForCheckingOrchestratorConnection.No =>
                // When the orchestrator is not connected, nothing is sent and nothing is queued;
                // the next trigger tries again.
                Behaviors.same
            }

          case ConfigurationDispatchUnexpectedStatus(configType, status) =>
            ctx.log.warn(s"Failed to dispatch ${configType.value} configuration to Flow with status $status")
            Behaviors.same

          case ConfigurationDispatchError(configType, cause) =>
            ctx.log.warn(s"Failed to dispatch ${configType.value} configuration to Flow", cause)
            Behaviors.same

          case ConfigurationDispatched(configType) =>
            ctx.log.debug(s"Dispatched ${configType.value} configuration to Flow")
            Behaviors.same
        }
      }
    }

  private def handleConfig(
      context: ActorContext[Command],
      connectionConfiguration: OrchestratorConnectionConfiguration,
      source: ForGettingConfiguration[Configuration]
  ): Unit =
    // A missing configuration is only logged at debug. A present one starts a dispatch whose
    // future is handed off, so the actor never blocks.
    source.config match {
      case Some(existingConfig) =>
        handleConfigurationResponse(
          context,
          existingConfig.kind,
          configDispatcher.dispatch(connectionConfiguration, existingConfig)
        )
      case None =>
        context.log.debug(s"No configuration to dispatch from ${source.getClass.getSimpleName}")
    }

  private def handleConfigurationResponse(
      context: ActorContext[Command],
      configType: DispatchConfigurationKind,
      request: Future[Int]
  ): Unit =
    // Only 204 counts as success. For example, a 200 response becomes
    // ConfigurationDispatchUnexpectedStatus and is logged as a warning.
    context.pipeToSelf(request) {
      case Success(status) if status == Status.NO_CONTENT =>
        ConfigurationDispatched(configType)

      case Success(status) =>
        ConfigurationDispatchUnexpectedStatus(configType, status)

      case Failure(cause) =>
        ConfigurationDispatchError(configType, cause)
    }
}
