/*
 * Exposes two HTTP actions that hand LDAP user-sync work to a typed actor, both gated on the
 * user-sync capability and the managePlatform permission. Triggering a sync is fire-and-forget:
 * the request returns 204 without waiting for any outcome. The connection test asks the actor,
 * maps its reply to a status and turns any failure into 400.
 */
package org.cyvetra.thehive.enterprise.controllers

import org.apache.pekko.actor.typed
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.cyvetra.scalligraph.ActionExecutionContext
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.CapabilityEntrypoint
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.enterprise.services.LdapSyncActor
import play.api.Logger
import play.api.mvc.{Action, AnyContent, Results}

import scala.concurrent.duration.DurationInt
import scala.util.Success

class LdapSyncCtrl(
    entrypoint: CapabilityEntrypoint,
    ldapSyncActor: typed.ActorRef[LdapSyncActor.Message],
    implicit val scheduler: typed.Scheduler,
    implicit val actionExecutionContext: ActionExecutionContext
) {

  private val logger = Logger(getClass)

  def triggerLdapSync: Action[AnyContent] =
    entrypoint("triggers ldap sync")
      .requireCapability(new Capability(EnterpriseCapabilitiesDefs.userSync))
      .authPermitted(Permissions.managePlatform) { _ =>
        // The tell is non-blocking, so NoContent means only that the Sync message was sent, not
        // that a sync ran or succeeded.
        ldapSyncActor ! LdapSyncActor.Sync
        Success(Results.NoContent)
      }

  def testLdapConnection: Action[AnyContent] =
    entrypoint("tests ldap connection").requireCapability(new Capability(EnterpriseCapabilitiesDefs.userSync)).asyncAuthPermitted(Permissions.managePlatform) {
      _ =>
        // If the actor has not replied within 5 seconds, the ask future fails and the recover
        // below answers 400.
        implicit val timeout: org.apache.pekko.util.Timeout = 5.seconds
        ldapSyncActor
          .ask[LdapSyncActor.Message](ref => LdapSyncActor.TestConnection(ref))
          .map {
            case LdapSyncActor.TestConnectionResult(true, _) => Results.Ok
            case LdapSyncActor.TestConnectionResult(false, message) =>
              logger.error(message)
              Results.BadRequest(message)
            case message =>
              logger.warn(s"Got unknown message $message")
              Results.BadRequest
          }
          .recover {
            // Catches the ask timeout and any other failed future; the client sees only a generic
            // message while the full error is logged.
            case error =>
              logger.error(s"LDAP test failed: ${error.getMessage}", error)
              Results.BadRequest("LDAP test failed")
          }
    }
}
