/*
 * Provides the "session" authentication provider, building StoredSessionAuthSrv instances from
 * four configured durations that fall back to defaults and have sub-minute units rounded to whole
 * minutes. Both apply and validateConfiguration go through makeConfig, so validation reports the
 * same normalized values that the service will use.
 */
package org.cyvetra.thehive.services.session

import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import com.typesafe.config.ConfigFactory
import org.cyvetra.scalligraph.ActionExecutionContext
import org.cyvetra.scalligraph.auth.{AuthSrv, AuthSrvProvider, RequestOrganisation, UserSrv}
import org.cyvetra.thehive.services.CapabilitySrv
import play.api.Configuration

import java.time.Clock
import scala.concurrent.duration.{DurationInt, DurationLong}
import scala.concurrent.duration.{Duration, FiniteDuration, NANOSECONDS, MICROSECONDS, MILLISECONDS, SECONDS}
import scala.util.{Success, Try}

final class StoredSessionAuthProvider(
    userSrv: UserSrv,
    sessionActor: ActorRef[SessionActor.Command],
    requestOrganisation: RequestOrganisation,
    actorSystem: ActorSystem[Nothing],
    capabilitySrv: CapabilitySrv,
    actionExecutionContext: ActionExecutionContext
) extends AuthSrvProvider {
  override val name: String = "session"

  /**
   * Always returns Success, and each call creates a new service using the system default zone
   * clock.
   */
  override def apply(config: Configuration): Try[AuthSrv] =
    Success(
      new StoredSessionAuthSrv(
        makeConfig(config),
        userSrv,
        sessionActor,
        actorSystem,
        requestOrganisation,
        capabilitySrv,
        Clock.systemDefaultZone(),
        actionExecutionContext
      )
    )

  // express durations with units below minutes in whole minutes (at least one)
  private def fixUnits(duration: FiniteDuration): FiniteDuration =
    // Example: 90 seconds gives toMinutes 1, so 1 minute, while 30 seconds gives 0, which is
    // raised to 1 minute. Durations in minutes or larger units pass through unchanged.
    duration.unit match {
      case NANOSECONDS | MICROSECONDS | MILLISECONDS | SECONDS =>
        math.max(1L, duration.toMinutes).minutes
      case _ => duration
    }

  /**
   * Infinite durations are returned as they are, and only finite ones are rounded.
   */
  private def fixUnits(duration: Duration): Duration = duration match {
    case fd: FiniteDuration => fixUnits(fd)
    case other              => other
  }

  /**
   * Returns a new configuration built from the normalized values rather than the input, and a
   * non-finite timeout is written as the string "infinite".
   */
  override def validateConfiguration(config: Configuration): Try[Configuration] = {
    val cfg = makeConfig(config)
    Success(
      Configuration(
        ConfigFactory.parseString(s"""
                                     |name = "session"
                                     |timeout = "${if (cfg.timeout.isFinite) cfg.timeout.toString else "infinite"}"
                                     |warning = "${cfg.warning}"
                                     |inactivity {
                                     |  timeout = "${if (cfg.inactivityTimeout.isFinite) cfg.inactivityTimeout.toString else "infinite"}"
                                     |  warning = "${cfg.inactivityWarning}"
                                     |}
                                     |""".stripMargin)
      )
    )
  }

  /**
   * Defaults are 10 hours for the session timeout, 1 hour for the inactivity timeout and 5 minutes
   * for each warning.
   */
  private def makeConfig(config: Configuration): StoredSessionAuthConfig =
    new StoredSessionAuthConfig(
      timeout = fixUnits(config.getOptional[Duration]("timeout").getOrElse(10.hours)),
      warning = fixUnits(config.getOptional[FiniteDuration]("warning").getOrElse(5.minutes)),
      inactivityTimeout = fixUnits(config.getOptional[Duration]("inactivity.timeout").getOrElse(1.hour)),
      inactivityWarning = fixUnits(config.getOptional[FiniteDuration]("inactivity.warning").getOrElse(5.minutes))
    )
}
