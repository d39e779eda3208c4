/*
 * Sends each intake configuration to the first client whose `validate` accepts it, then processes,
 * checks or lists folders through that client. Batch processing takes enabled configs, optionally
 * narrowed to one id, checks the license plan and logs results instead of returning them. If no
 * client accepts a config, each method succeeds with a default value, so that config is silently
 * skipped.
 */
package org.cyvetra.thehive.connector.emailintake.services

import org.cyvetra.scalligraph.{ApiError, ApiErrorDetail}
import org.cyvetra.thehive.connector.emailintake.models.config.EmailIntakeConfig
import org.cyvetra.thehive.connector.emailintake.services.clients.EmailIntakeClient
import org.cyvetra.thehive.endpoints.v1.GenericError.EmailIntakeError
import org.cyvetra.thehive.licensing.LicensePlan
import org.cyvetra.thehive.services.CapabilitySrv
import play.api.Logger
import play.api.http.Status

import scala.util.{Failure, Success, Try}
class EmailIntakeSrv(clients: Set[EmailIntakeClient], capabilitySrv: CapabilitySrv) {
  private val logger: Logger = Logger(getClass)

  def process(configs: Seq[EmailIntakeConfig], configId: Option[String] = None): Unit = {
    configs
      .filter(config => config.enabled && (configId.contains(config.id) || configId.isEmpty))
      .foreach { config =>
        findConfigClient(clients, config, ()) { client =>
          logger.info(s"Start processing ${config.label} - ${client._type} mailbox...")
          // Wrapped in Success because both branches only log, so a license refusal never becomes
          // a failure here.
          Success(
            hasRightLicense(config).fold(
              _ => logger.warn(s"Cannot process config ${config.label}, the license is not sufficient..."),
              _ => process(client, config)
            )
          )
        }
      }
  }

  /**
   * Client failures are logged as warnings and not rethrown, so one broken mailbox does not stop
   * the rest of the batch.
   */
  def process(client: EmailIntakeClient, config: EmailIntakeConfig): Unit = client.process(config, config.mailbox.asInstanceOf[client.MailboxConfigType]) match {
    case Success(_) => logger.info(s"Processing ${config.label} - ${client._type} mailbox terminated")
    case Failure(ex) =>
      logger.warn(s"Processing ${config.label} - ${client._type} mailbox failed", ex)
  }

  /**
   * Platinum and One allow any mailbox, and Gold allows only non-OAuth2 mailboxes. For example,
   * Gold with OAuth2 enabled gives a 403 that names the plan, and every other plan is refused.
   */
  private def hasRightLicense(config: EmailIntakeConfig): Try[Unit] =
    (capabilitySrv.getLicense.plan, config.mailbox.OAuth2Enabled) match {
      case (LicensePlan.Platinum, _) | (LicensePlan.One, _) => Success(())
      case (LicensePlan.Gold, false)                        => Success(())
      case _ =>
        Failure(
          ApiError(
            Status.FORBIDDEN,
            ApiErrorDetail(EmailIntakeError.badLicense).name(config.name).field("license", capabilitySrv.getLicense.plan.toString)
          )
        )
    }
  def check(config: EmailIntakeConfig, debug: Boolean = false): Try[Unit] =
    findConfigClient(clients, config, ()) { client =>
      client.check(config, config.mailbox.asInstanceOf[client.MailboxConfigType], debug)
    }
  def getFolders(config: EmailIntakeConfig): Try[Seq[String]] =
    findConfigClient(clients, config, Seq.empty[String]) { client =>
      client.getFolders(config, config.mailbox.asInstanceOf[client.MailboxConfigType])
    }
  /**
   * Takes a client from the set whose `validate` succeeds, and returns `Success(default)` without
   * running `body` when none does.
   */
  private def findConfigClient[T](clients: Set[EmailIntakeClient], config: EmailIntakeConfig, default: T)(
      body: EmailIntakeClient => Try[T]
  ): Try[T] =
    clients
      .find(client => client.validate(config).isSuccess)
      .fold[Try[T]](Success(default))(body)
}
