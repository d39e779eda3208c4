/*
 * A typed actor runs LDAP user synchronization on a timer and answers connection tests. It reads
 * the sync interval and server list from application config. It schedules a first Sync at a random
 * fraction of the interval, then schedules each later run one full interval after the previous run
 * ends. A Sync processes every enabled server configuration, each in its own database transaction
 * under the system auth context, but only while the user-sync capability is present.
 * TestConnection checks the first enabled server and replies with the outcome.
 */
package org.cyvetra.thehive.enterprise.services

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.utils.ConfigJson._
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs
import org.cyvetra.thehive.services.{CapabilitySrv, LocalUserSrv}
import play.api.Logger

import scala.concurrent.duration.FiniteDuration
import scala.util.Random

object LdapSyncActor {
  lazy val logger: Logger = Logger(getClass)
  sealed trait Message
  object Sync                                                       extends Message
  case class TestConnection(replyTo: ActorRef[Message])             extends Message
  case class TestConnectionResult(success: Boolean, message: String)         extends Message

  /**
    * Periodically synchronizes users from the enabled LDAP configurations
    */
  def behavior(
      ldapSync: LdapSync,
      capabilitySrv: CapabilitySrv,
      appConfig: ApplicationConfig,
      db: Database
  ): Behavior[Message] = {
    val ldapSyncInterval       = appConfig.item[FiniteDuration]("syncUser.ldap.syncInterval", "")
    val ldapSyncConfig         = appConfig.item[Seq[LdapSyncConfig]]("syncUser.ldap.servers", "")

    Behaviors.withTimers { timers =>
      // The first run waits a random share of the interval; for example, a factor of 0.25 on a
      // one-hour interval gives 15 minutes.
      timers.startSingleTimer(Sync, (ldapSyncInterval.get * Random.nextDouble()).asInstanceOf[FiniteDuration])
      Behaviors.receiveMessage[Message] {
        case Sync =>
          logger.info("LDAP synchronization is starting")
          // Cancels any pending Sync timer; the finally block below starts the next one.
          timers.cancel(Sync)
          try {
            // Without the user-sync capability nothing is synchronized, but the next run is still
            // scheduled.
            if (capabilitySrv.currentCapabilities.contains(Capability(EnterpriseCapabilitiesDefs.userSync))) {
              ldapSyncConfig
                .get
                .filter(_.enabled)
                .foreach(cfg =>
                  LocalUserSrv.systemAuthContext { authContext =>
                    // Each configuration gets its own transaction, and a failed result is logged
                    // before moving on to the next configuration.
                    val result = db.tryTransaction { graph =>
                      ldapSync.sync(cfg)(graph, authContext)
                    }
                    result.failed.foreach(err => logger.error("LDAP synchronization failed " + err.getMessage, err))
                    result
                  }
                )
            }
          } finally {
            logger.info("LDAP synchronization is finished")
            // Runs even when the capability check or the config read throws, so the timer is
            // always armed again.
            timers.startSingleTimer(Sync, ldapSyncInterval.get)
          }
          Behaviors.same
        case TestConnection(replyTo) =>
          // Only the first enabled configuration is tested; with none enabled, the reply reports
          // failure at once.
          ldapSyncConfig.get.find(_.enabled) match {
            case Some(cfg) => // test configuration
              ldapSync
                .testConnection(cfg)
                .map(_ => replyTo ! TestConnectionResult(true, "success"))
                .recover {
                  // Any error is logged and sent back as a failed result with its message.
                  case err =>
                    val errorMsg = "Test LDAP connection failed " + err.getMessage
                    logger.error(errorMsg, err)
                    replyTo ! TestConnectionResult(false, errorMsg)
                }

            case None =>
              replyTo ! TestConnectionResult(false, "no conf available or enabled")
          }
          Behaviors.same
        // Results are replies meant for callers; one arriving here is left unhandled.
        case _: TestConnectionResult =>
          Behaviors.unhandled
      }
    }
  }
}
