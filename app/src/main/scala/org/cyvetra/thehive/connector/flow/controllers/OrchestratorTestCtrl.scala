/*
 * Exposes one authenticated endpoint that lets users of the admin organisation check connectivity
 * to an orchestrator. Each request first reads, in a read-only graph transaction, whether the
 * current organisation is admin, then passes the request body to the orchestrator service and maps
 * its failures onto API errors.
 */
package org.cyvetra.thehive.connector.flow.controllers

import org.cyvetra.scalligraph.controllers.{ActionWrapper, AuthAction, BaseCtrl}
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.{AuthorizationError, BadRequestError, InternalError}
import org.cyvetra.thehive.CapabilityEndpoint
import org.cyvetra.thehive.connector.flow.dto.{TestOrchestratorConnectionInput, TestOrchestratorConnectionOutput}
import org.cyvetra.thehive.connector.flow.endpoints.v1.OrchestratorEndpoints
import org.cyvetra.thehive.connector.flow.services.OrchestratorSrv
import org.cyvetra.thehive.services.{OrganisationSrv, TheHiveOpsNoDeps}

import scala.concurrent.{ExecutionContext, Future}

class OrchestratorTestCtrl(
                          withEndpoint: CapabilityEndpoint,
                          db: Database,
                          orchestratorSrv: OrchestratorSrv,
                          organisationSrv: OrganisationSrv
                      )(
                        implicit val ec: ExecutionContext
                      ) extends BaseCtrl with TheHiveOpsNoDeps {
  /**
   * testConnection is the only action this controller lists.
   */
  override def actions: Seq[ActionWrapper[_, _]] = Seq(testConnection)

  def testConnection: AuthAction[TestOrchestratorConnectionInput, TestOrchestratorConnectionOutput] =
    withEndpoint(OrchestratorEndpoints.testConnection).asyncAuth { implicit request ⇒
      // Only users of the admin organisation may test the connection
      val isAdmin = db.roTransaction { implicit graph ⇒
        organisationSrv.current.isAdmin
      }
      // Non-admin callers get a failed Future without the service being called.
      if (isAdmin) {
        val testConnectionInput: TestOrchestratorConnectionInput = request.body
        orchestratorSrv
          .testConnection(testConnectionInput)
          .recoverWith {
            case _: OrchestratorSrv.SigningKeyError ⇒ Future.failed(BadRequestError(s"A signing key is required for ${testConnectionInput.url}"))
            // Any other failure, expected or not, becomes an InternalError that keeps the original
            // exception as its cause.
            case e                                  ⇒ Future.failed(InternalError("Unknown error when testing connection", e))
          }
      } else Future.failed(AuthorizationError("You must be in `admin` organisation to test orchestrator connection"))
    }

}
