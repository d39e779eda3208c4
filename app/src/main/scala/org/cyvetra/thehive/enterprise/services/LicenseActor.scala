/*
 * Two timer-driven actors keep the license state current. The check actor periodically fetches a
 * license key from a server and sends it to itself. It then adds and activates that key in one
 * transaction, run under the system auth context, and logs any failure. The reload actor registers
 * under the service key so other actors can find it. On each Reload it reads the stored license
 * and current token in a read-only transaction and hands them to the capability service. Both
 * actors reschedule their next tick in a finally block, so a throwing step does not end the loop.
 */
package org.cyvetra.thehive.enterprise.services

import org.apache.pekko.actor.typed.receptionist.{Receptionist, ServiceKey}
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.Behavior
import org.cyvetra.scalligraph.ActorExecutionContext
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.utils.ConfigJson.finiteDurationFormat
import org.cyvetra.thehive.licensing.License
import org.cyvetra.thehive.services.{CapabilitySrv, LocalUserSrv}
import play.api.Logger

import scala.concurrent.duration.FiniteDuration
import scala.util.Random

object LicenseActor {
  sealed trait Message
  case object Check                   extends Message
  case class LicenseKey(data: String) extends Message

  sealed trait ReloadMessage
  case object Reload extends ReloadMessage

  val serviceKey: ServiceKey[ReloadMessage] = ServiceKey("license-reload")

  lazy val logger: Logger = Logger(getClass)

  def behavior(
      appConfig: ApplicationConfig,
      licenseSrv: LicenseSrv,
      db: Database
  ): Behavior[Message] = {
    val licenseCheckIntervalConfig = appConfig.item[FiniteDuration]("license.checkInterval", "")
    Behaviors.withTimers[Message] { timers =>
      // first check is delayed by a random fraction of the interval
      timers.startSingleTimer(Check, (licenseCheckIntervalConfig.get * Random.nextDouble).asInstanceOf[FiniteDuration])
      Behaviors.setup[Message] { ctx =>
        implicit val ec: ActorExecutionContext = ActorExecutionContext(ctx.system)
        Behaviors.receiveMessage {
          case Check =>
            timers.cancel(Check)
            try {
              // The key is not processed in the future callback but sent back as a message, so the
              // database work runs inside the actor's own message handling.
              licenseSrv
                .getLicenseKeyFromServer(db)
                .foreach(data => ctx.self ! LicenseKey(data))
            } finally timers.startSingleTimer(Check, licenseCheckIntervalConfig.get)
            Behaviors.same
          case LicenseKey(data) =>
            LocalUserSrv
              .systemAuthContext { implicit authContext =>
                db.tryTransaction { implicit graph =>
                  for {
                    (license, licenseData) <- licenseSrv.add(data)
                    _                      <- licenseSrv.activate(license, licenseData)
                  } yield ()
                }
              }
              .failed
              .foreach(error => logger.error("The license activation has failed", error))
            Behaviors.same
        }
      }
    }
  }

  def updateListenerActor(
      appConfig: ApplicationConfig,
      licenseSrv: LicenseSrv,
      capabilitySrv: CapabilitySrv,
      db: Database
  ): Behavior[ReloadMessage] = {
    val licenseReloadIntervalConfig = appConfig.item[FiniteDuration]("license.reloadInterval", "")
    Behaviors.withTimers[ReloadMessage] { timers =>
      // Unlike the check actor, the first reload waits the full interval rather than a random
      // fraction of it.
      timers.startSingleTimer(Reload, licenseReloadIntervalConfig.get)
      Behaviors.setup[ReloadMessage] { ctx =>
        ctx.system.receptionist ! Receptionist.Register(serviceKey, ctx.self)
        Behaviors.receiveMessage[ReloadMessage] {
          case Reload =>
            timers.cancel(Reload)
            try {
              logger.info("Reloading license")
              val (license, currentToken) = db.roTransaction { implicit graph =>
                licenseSrv.getLicense -> licenseSrv.getCurrentToken
              }
              // With no stored license, License.noLicense is passed, so capabilities still receive
              // the current token.
              capabilitySrv.setLicense(license.getOrElse(License.noLicense), currentToken)
            } finally timers.startSingleTimer(Reload, licenseReloadIntervalConfig.get)
            Behaviors.same
        }
      }
    }
  }
}
