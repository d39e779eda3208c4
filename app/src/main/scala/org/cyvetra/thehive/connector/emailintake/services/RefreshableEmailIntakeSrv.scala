/*
 * Builds a periodically refreshed health report for the enabled email intake configurations. Each
 * refresh runs every enabled config through getStatusByConfig, which checks its organisations and
 * then the mailbox through emailIntakeSrv. It folds the per-config status strings into one
 * HealthStatus and adds each config's last sync variables read from the graph. A failed check
 * becomes an error code string through fallback, while an exception thrown by the refresh itself
 * produces an Error status carrying the exception text.
 */
package org.cyvetra.thehive.connector.emailintake.services

import org.apache.pekko.actor.ActorSystem
import org.cyvetra.scalligraph.utils.RefreshableResource
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.{ApplicationConfig, ConfigItem}
import org.cyvetra.scalligraph.traversal.TraversalOps
import org.cyvetra.scalligraph.{ApiError, ApiErrorDetail, RichSeq}
import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeConfig._
import org.cyvetra.thehive.connector.emailintake.models.config._
import org.cyvetra.thehive.endpoints.v1.GenericError
import org.cyvetra.thehive.models.HealthStatus
import org.cyvetra.thehive.services.OrganisationSrv
import org.cyvetra.thehive.utils.BackgroundExecutionContext
import play.api.libs.json.{JsObject, Json}
import play.api.{Configuration, Logger}

import java.util.Date
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import scala.jdk.OptionConverters.RichOptional
import scala.util.{Failure, Success, Try}

case class RefreshableEmailStatus(healthStatus: HealthStatus, data: JsObject)

class RefreshableEmailIntakeSrv(
    applicationConfig: ApplicationConfig,
    configuration: Configuration,
    emailIntakeSrv: EmailIntakeSrv,
    organisationSrv: OrganisationSrv,
    db: Database,
    backgroundExecutionContext: BackgroundExecutionContext
) extends TraversalOps {
  private val logger: Logger                    = Logger(getClass)
  /**
   * Read once at construction, so a missing or malformed key fails when the service is built, not
   * at refresh time.
   */
  private val statusCheckIntervalConfig: FiniteDuration = configuration.get[FiniteDuration]("emailIntake.checkStatusInterval")

  lazy private val configItem: ConfigItem[EmailIntake, EmailIntake] =
    applicationConfig.item[EmailIntake]("emailIntake", "Email Intake service configuration")
  /**
   * Re-reads the config item on every call, so configs enabled or disabled at runtime take effect
   * on the next refresh.
   */
  private def emailIntakeConfigs: Seq[EmailIntakeConfig]  = configItem.get.configs.filter(_.enabled)

  def refreshableStatus()(actorSystem: ActorSystem): RefreshableResource[RefreshableEmailStatus] =
    // The initial value reports Ok with empty data until the first refresh completes.
    RefreshableResource(
      "emailIntake-status",
      RefreshableEmailStatus(HealthStatus.Ok, Json.obj()),
      (e: Throwable) =>
        RefreshableEmailStatus(
          HealthStatus.Error,
          Json.obj(
            "enabled"   -> true,
            "status"    -> HealthStatus.Error.entryName.toUpperCase(),
            "exception" -> e.toString
          )
        ),
      () => {
        logger.debug("emailIntake - refreshableStatus")
        val statusListByConfig = emailIntakeConfigs
          .map { emailIntakeConfig => getStatusByConfig(emailIntakeConfig) }
        val healthStatus = getHealthStatus(statusListByConfig.map { case (_, _, s) => s }.toSet)
        val data = Json.obj(
          "enabled" -> true,
          "status"  -> getHealthStatus(statusListByConfig.map { case (_, _, s) => s }.toSet).entryName.toUpperCase,
          "configs" -> statusListByConfig.map {
            // Merges the per-config sync variables into each entry, keyed by the config id.
            case (name, id, s) => Json.obj("name" -> name, "id" -> id, "status" -> s).++(getLastSyncData(id))
          }
        )
        Future.successful(RefreshableEmailStatus(healthStatus, data))
      },
      statusCheckIntervalConfig
    )(backgroundExecutionContext, actorSystem)

  /**
   * Graph variables are stored per config id, so a config that has never synced yields empty
   * options here.
   */
  private def getLastSyncData(configId: String): JsObject =
    db.roTransaction { implicit graph =>
      Json.obj(
        "lastUIDValidity" -> graph.variables.get[Long](getLastUIDValidityKey(configId)).toScala,
        "lastUIDEmail"    -> graph.variables.get[Long](getLastUIDEmailKey(configId)).toScala,
        "lastSync"        -> graph.variables.get[Date](getLastSyncMailboxKey(configId)).toScala
      )
    }

  private def getStatusByConfig(emailIntakeConfig: EmailIntakeConfig): (String, String, String) = {
    // Fails if any listed organisation cannot be found or is locked, each with its own error
    // detail.
    def checkOrganisation(emailIntakeConfig: EmailIntakeConfig): Try[Seq[Unit]] = db.roTransaction { implicit graph =>
      emailIntakeConfig.organisations.toTry { organisation =>
        organisationSrv.getOrFail(organisation) match {
          case Failure(_)                                    => Failure(ApiErrorDetail(GenericError.EmailIntakeError.organisationNotFound))
          case Success(organisation) if organisation.locked  => Failure(ApiErrorDetail(GenericError.EmailIntakeError.organisationLocked))
          case Success(_)                                    => Success(())
        }
      }
    }

    // The organisation check runs first, and flatMap skips the mailbox check once it fails, so
    // only the first failure's code is reported.
    checkOrganisation(emailIntakeConfig)
      .flatMap(_ => emailIntakeSrv.check(emailIntakeConfig)) match {
      case Failure(t) => fallback(emailIntakeConfig, t)
      case Success(_) => (emailIntakeConfig.name, emailIntakeConfig.id, "ok")
    }
  }

  /**
   * Normalises any exception into an ApiError (a bare ApiErrorDetail is wrapped as 500, anything
   * else as internal server error) and keeps the first error's code, which is never the string
   * "ok".
   */
  private def fallback(emailIntakeConfig: EmailIntakeConfig, ex: Throwable) = (
    emailIntakeConfig.name,
    emailIntakeConfig.id,
    (ex match {
      case detail: ApiErrorDetail => ApiError(500, Seq(detail))
      case error: ApiError        => error
      case _ => ApiError(500, Seq(ApiErrorDetail(
          GenericError.internalServerError,
          Some(ex)
        )))
    })
      .errors
      .headOption
      .map(t => t.apiErrorCode.code)
      .getOrElse(GenericError.internalServerError.code)
  )
  /**
   * Works on a set of distinct strings: {"ok"} gives Ok, {"ok", some code} gives Warning, and
   * {code A, code B} gives Error; with no enabled configs the set is empty and the result is Ok.
   */
  private def getHealthStatus(status: Set[String]): HealthStatus =
    if (status.isEmpty)HealthStatus.Ok
    else if (status.contains("ok"))
      if (status.size > 1) HealthStatus.Warning
      else HealthStatus.Ok
    else HealthStatus.Error
}
