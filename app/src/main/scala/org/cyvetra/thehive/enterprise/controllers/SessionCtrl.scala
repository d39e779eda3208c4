/*
 * Serves HTTP endpoints that list and revoke login sessions held by a session actor, and every
 * endpoint requires the session-manager capability. Each action first reads the caller's
 * organisation name and id in a read-only transaction. It then asks the actor for sessions and
 * filters them by visibility. Holders of the manage-user permission see sessions of their own
 * organisation, or of every organisation when theirs is the administration one, while others see
 * only their own. Revocation applies the same visibility check before it sends the revoke message.
 */
package org.cyvetra.thehive.enterprise.controllers

import org.apache.pekko.actor.typed.scaladsl.AskPattern.Askable
import org.apache.pekko.actor.typed.scaladsl.adapter.ClassicSchedulerOps
import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import org.apache.pekko.util.Timeout
import org.cyvetra.scalligraph.{ActionExecutionContext, EntityIdOrName}
import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.thehive.CapabilityEntrypoint
import org.cyvetra.thehive.capabilities.EnterpriseCapabilitiesDefs
import org.cyvetra.thehive.models.Organisation
import org.cyvetra.thehive.services.OrganisationSrv
import org.cyvetra.thehive.services.session.{Session, SessionActor, UserSession}
import play.api.mvc.{Action, AnyContent, Results}
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.thehive.controllers.v1.Conversion.RendererOps
import org.cyvetra.thehive.enterprise.controllers.Conversion.sessionRenderer
import org.cyvetra.thehive.dto.Permissions

import scala.concurrent.duration.DurationInt
import scala.concurrent.Future

class SessionCtrl(
    entrypoint: CapabilityEntrypoint,
    sessionActor: ActorRef[SessionActor.Command],
    organisationSrv: OrganisationSrv,
    scheduler: org.apache.pekko.actor.Scheduler,
    db: Database,
    implicit val actionExecutionContext: ActionExecutionContext
) {
  /**
   * Each ask to the session actor fails its future if no reply arrives within five seconds.
   */
  implicit val timeout: Timeout          = new Timeout(5.seconds)
  /**
   * The typed ask pattern needs a typed scheduler, so the injected classic one is adapted here.
   */
  implicit val typedScheduler: Scheduler = scheduler.toTyped

  private def listSessions(userId: String, manageUser: Boolean, orgName: String, orgId: EntityId): Future[Seq[UserSession]] =
    // GetSessions(_) is filled with the temporary reply reference that the ask pattern creates for
    // this one request.
    sessionActor.ask[Seq[Session]](SessionActor.GetSessions(_)).map { sessions =>
      if (manageUser) {
        // user managers of the administration organisation see the sessions of every organisation
        if (orgName == Organisation.administration.name)
          sessions.collect { case u: UserSession => u }
        else
          sessions.collect {
            // The stored organisation string is parsed as either an id or a name, and it is
            // compared with the caller's id or name to match.
            case us: UserSession if EntityIdOrName(us.organisation).fold(_ == orgId, _ == orgName) => us
          }
      } else
        sessions.collect {
          case s: UserSession if s.userId == userId => s
        }
    }

  /**
   * Applies the same rule as listSessions to a single session, so revoke refuses exactly the
   * sessions that listing would hide.
   */
  private def isVisible(session: UserSession, userId: String, manageUser: Boolean, orgName: String, orgId: EntityId): Boolean =
    if (manageUser)
      orgName == Organisation.administration.name || EntityIdOrName(session.organisation).fold(_ == orgId, _ == orgName)
    else
      session.userId == userId

  /**
   * Sessions that are not user sessions become None, so revoke answers them as not found.
   */
  private def userSession(session: Option[Session]): Option[UserSession] = session.collect { case us: UserSession => us }

  def getSessions: Action[AnyContent] =
    entrypoint("Get sessions")
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.sessionManager))
      .asyncAuth { implicit request: AuthenticatedRequest[AnyContent] =>
        val (orgName, orgId) = db.roTransaction { implicit graph =>
          (organisationSrv.getName(request.organisation), organisationSrv.getId(request.organisation))
        }
        listSessions(request.userId, request.isPermitted(Permissions.manageUser), orgName, orgId)
          .map(sessions => Results.Ok(sessions.toJson))
      }

  def getSessions(user: String): Action[AnyContent] =
    entrypoint("Get sessions of an user")
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.sessionManager))
      .asyncAuth { implicit request: AuthenticatedRequest[AnyContent] =>
        val (orgName, orgId) = db.roTransaction { implicit graph =>
          (organisationSrv.getName(request.organisation), organisationSrv.getId(request.organisation))
        }
        listSessions(request.userId, request.isPermitted(Permissions.manageUser), orgName, orgId)
          .map(sessions => Results.Ok(sessions.filter(_.userId == user).toJson))
      }

  def revokeSession(sessionId: String): Action[AnyContent] =
    entrypoint("Revoke session")
      .requireCapability(Capability(EnterpriseCapabilitiesDefs.sessionManager))
      .asyncAuth { implicit request =>
        val (orgName, orgId) = db.roTransaction { implicit graph =>
          (organisationSrv.getName(request.organisation), organisationSrv.getId(request.organisation))
        }
        val manageUser = request.isPermitted(Permissions.manageUser)
        sessionActor.ask[Option[Session]](SessionActor.GetSession(_, sessionId)).map(userSession).map {
          // A session the caller may not see gets the same 404 as a session that does not exist.
          case Some(s) if !isVisible(s, request.userId, manageUser, orgName, orgId) =>
            Results.NotFound(s"Session $sessionId not found")
          case None => Results.NotFound(s"Session $sessionId not found")
          case Some(_) =>
            // The revoke message is sent without waiting for the actor to confirm it, so the 204
            // is returned at once.
            sessionActor ! SessionActor.RevokeSession(sessionId)
            Results.NoContent
        }
      }
}
