/*
 * Serves three admin-only actions that read, set and delete the orchestrator configuration (a URL
 * plus a signing key), delegating storage to `orchestratorConfigSrv`. Each action binds its
 * endpoint definition, runs inside a database transaction and checks that the caller's current
 * organisation is admin before touching the service, returning an `AuthorizationError` failure
 * otherwise.
 */
package org.cyvetra.thehive.flow.config

import org.cyvetra.scalligraph.controllers._
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.flow.dto.{GetOrchestratorConfigurationOutput, SetOrchestratorConfigurationInput}
import org.cyvetra.thehive.connector.flow.endpoints.v1.OrchestratorEndpoints
import org.cyvetra.thehive.services.{OrganisationSrv, TheHiveOpsNoDeps}
import play.api.Logger

import scala.util.{Failure, Success}

final class OrchestratorConfigCtrl(
    withEndpoint: CapabilityEndpoint,
    db: Database,
    orchestratorConfigSrv: OrchestratorConfigSrv,
    organisationSrv: OrganisationSrv
) extends BaseCtrl
    with TheHiveOpsNoDeps {
  private val logger: Logger = Logger(getClass)
  import logger._

  /**
   * Only handlers listed here are registered, so a new action must be added to this sequence to be
   * reachable.
   */
  override def actions: Seq[ActionWrapper[_, _]] = Seq(
    getConfiguration,
    setConfiguration,
    deleteConfiguration
  )

  /**
   * Reports whether a signing key exists as a boolean rather than returning the key itself.
   */
  def getConfiguration: AuthCallableAction[Unit, GetOrchestratorConfigurationOutput] =
    withEndpoint(OrchestratorEndpoints.getConfiguration).authRoTransaction(db) { implicit request => implicit graph =>
      if (organisationSrv.current.isAdmin) {
        Success(
          GetOrchestratorConfigurationOutput(
            orchestratorConfigSrv.getOrchestratorUrl,
            orchestratorConfigSrv.isSigningKeyConfigured
          )
        )
      } else {
        Failure(AuthorizationError("You must be in `admin` organisation to get orchestrator configuration"))
      }
    }

  def setConfiguration: AuthCallableAction[SetOrchestratorConfigurationInput, Unit] =
    withEndpoint(OrchestratorEndpoints.setConfiguration).authRoTransaction(db) { implicit request => implicit graph =>
      val input: SetOrchestratorConfigurationInput = request.body

      if (!organisationSrv.current.isAdmin) {
        Failure(AuthorizationError("You must be in `admin` organisation to set orchestrator configuration"))
      } else {
        // A key may be omitted only when one is already stored: a first setup sending just a URL
        // is rejected, while a later update sending just a URL keeps the existing key.
        if ((input.signingKey.isEmpty) && !orchestratorConfigSrv.isSigningKeyConfigured) {
          Failure(BadRequestError("A signing key is required: none is currently configured, so it must be provided"))
        } else {
          // The key is written before the URL; if `setSigningKey` fails, `flatMap` short-circuits
          // and the URL is left unchanged.
          input.signingKey
            .map(key => orchestratorConfigSrv.setSigningKey(key.value))
            .getOrElse(Success(()))
            .flatMap(_ => orchestratorConfigSrv.setOrchestratorUrl(input.url.value))

        }
      }
    }

  def deleteConfiguration: AuthCallableAction[Unit, Unit] =
    withEndpoint(OrchestratorEndpoints.deleteConfiguration).authRoTransaction(db) { implicit request => implicit graph =>
      if (organisationSrv.current.isAdmin) {
        // The deleting user is logged only on success; a service failure is passed back unchanged.
        orchestratorConfigSrv.deleteConfiguration() match {
          case Success(_) =>
            info(s"Orchestrator configuration deleted by ${request.userId}")
            Success(())
          case Failure(exception) => Failure(exception)
        }
      } else {
        Failure(AuthorizationError("You must be in `admin` organisation to delete orchestrator configuration"))
      }
    }
}
