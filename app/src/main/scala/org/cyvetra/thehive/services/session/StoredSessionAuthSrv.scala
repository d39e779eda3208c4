/*
 * Authenticates requests through server-side sessions kept by a session actor and found through a
 * "sessionId" key in the Play session cookie. Before each action, getSession asks the actor for
 * the stored session, drops expired or inactive ones and refreshes the activity dates of the rest.
 * The session is wrapped in a mutable SessionHolder stored as a request attribute, so later calls
 * in the same request (login, session data, MFA flag) can change it. After the action,
 * updateSession handles logout and organisation switches and re-registers the session with the
 * actor only if the holder was flagged as changed.
 */
package org.cyvetra.thehive.services.session

import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Scheduler}
import org.apache.pekko.util.Timeout
import org.cyvetra.scalligraph.auth._
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.scalligraph.utils.Tracing
import org.cyvetra.scalligraph.{ActionExecutionContext, InternalError}
import org.cyvetra.thehive.dto.Permissions
import org.cyvetra.thehive.services.CapabilitySrv
import org.cyvetra.thehive.services.session.SessionActor._
import play.api.libs.typedmap.TypedKey
import play.api.mvc.{ActionFunction, Request, RequestHeader, ResponseHeader, Result}
import play.api.Logger

import java.time.Clock
import java.util.{Date, UUID}
import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}
import scala.concurrent.{Await, Future}
import scala.util.{Failure, Success, Try}

/**
 * The session actor owns the stored sessions; every date written here is read from the injected
 * clock, so session times follow that clock.
 */
final class StoredSessionAuthSrv(
    sessionAuthConfig: StoredSessionAuthConfig,
    userSrv: UserSrv,
    sessionActor: ActorRef[Command],
    actorSystem: ActorSystem[Nothing],
    requestOrganisation: RequestOrganisation,
    capabilitySrv: CapabilitySrv,
    clock: Clock,
    implicit private val actionExecutionContext: ActionExecutionContext
) extends AuthSrv {

  /**
   * Lives for a single request only; its isUpdated flag is what makes updateSession send
   * RegisterSession, so any change not made through these methods is never stored.
   */
  private case class SessionHolder(private var session: Session) {
    private var _isUpdated: Boolean = false
    def isUpdated: Boolean          = _isUpdated

    /**
     * The data methods set the flag even when the value is unchanged, so each call costs one
     * blocking registration at the end of the request.
     */
    def addData(key: String, value: String): Unit = {
      _isUpdated = true
      session = session.addData(key, value)
    }

    def withData(data: Map[String, String]): Unit = {
      _isUpdated = true
      session = session.withData(data)
    }

    def delData(key: String): Unit = {
      _isUpdated = true
      session = session.delData(key)
    }

    def setSession(newSession: Session): Unit = {
      // Unlike the data methods, this flags an update only when the new session differs. It keeps
      // any earlier flag.
      _isUpdated = _isUpdated || session != newSession
      session = newSession
    }

    def getSession: Session  = session
    def sessionId: String    = session.id
  }

  override val name: String                         = "session"
  lazy private val logger: Logger                   = Logger(getClass)
  implicit private val scheduler: Scheduler         = actorSystem.scheduler
  /**
   * This 5 second wait bounds the blocking registrations in setSessionUser and updateSession;
   * getSession shadows it with its own 1 second timeout.
   */
  implicit private val timeout: Timeout             = Timeout(5.seconds)
  /**
   * Keyed by this class name; getCurrentSession finds the holder only on requests that passed
   * through actionFunction.
   */
  private val attributeKey: TypedKey[SessionHolder] = TypedKey[SessionHolder](getClass.getName)

  /**
   * The session is built when the returned function runs on the result, not when setSessionUser is
   * called; its id comes from sessionId(request), i.e. the current holder's id or a fresh UUID.
   */
  override def setSessionUser(request: RequestHeader, authContext: PreAuthContext): Result => Result =
    result =>
      {
        val session = createAuthenticatedSession(request, authContext)
        logger.debug(s"Create authenticated session ${session.id} for user ${authContext.userId}")
        // When a holder exists, its session is revoked and replaced under a new id, and the cookie
        // is rewritten. The stored copy is registered by updateSession.
        getCurrentSession(request) match {
          case Success(sessionHolder) =>
            // the session actor is synced at the end of the request by updateSession
            sessionActor ! RevokeSession(sessionHolder.sessionId)
            // The revoked id is replaced, so the id the client held before authenticating no
            // longer maps to any stored session.
            val renewedSession = session.copy(id = UUID.randomUUID.toString)
            sessionHolder.setSession(renewedSession)
            // Adds to any session the result already set, so other cookie keys are kept.
            result.withSession(result.newSession.getOrElse(play.api.mvc.Session()) + ("sessionId" -> renewedSession.id))
          case _ =>
            // With no holder, updateSession will not run for this session, so it is registered
            // here; the reply itself is not checked.
            Await.ready(sessionActor.ask[Response](replyTo => RegisterSession(session, Some(replyTo))), timeout.duration)
            result.withSession(result.newSession.getOrElse(play.api.mvc.Session()) + ("sessionId" -> session.id))
        }
      }

  /*
  For every request, either authenticated or anonymous, a Session object is associated with the request (in a mutable
  SessionHolder object). The SessionHolder is added to the request so the action can change the session in some circumstances.
  The SessionHolder is updated after the request is executed to update the session cookie and register the session to
  the session store.
   */
  override def actionFunction(nextFunction: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    new ActionFunction[Request, AuthenticatedRequest] {
      // Chooses one of three paths depending on what getSession finds; each attaches a holder
      // before the action runs and passes the result to updateSession.
      override def invokeBlock[A](
          request: Request[A],
          block: AuthenticatedRequest[A] => Future[Result]
      ): Future[Result] =
        getSession(request).flatMap {
          // Covers no cookie, unknown id, expired and inactive sessions. The new anonymous session
          // is not flagged as updated, so it reaches the actor only if the action changes it, yet
          // its id is always written to the cookie.
          case None =>
            val sessionHolder      = SessionHolder(createAnonymousSession(request))
            val requestWithSession = request.addAttr(attributeKey, sessionHolder)
            logger.debug(s"create new anonymous session ${sessionHolder.sessionId}")
            nextFunction
              .invokeBlock(requestWithSession, block)
              .map(result =>
                updateSession(
                  sessionHolder,
                  result.withSession(result.newSession.getOrElse(play.api.mvc.Session()) + ("sessionId" -> sessionHolder.sessionId))
                )
              )
          // Authenticated sessions skip nextFunction and build the AuthenticatedRequest directly;
          // only this path adds the session expiry headers.
          case Some(session: UserSession) =>
            val sessionHolder      = SessionHolder(session)
            val requestWithSession = request.addAttr(attributeKey, sessionHolder)
            logger.debug(s"found existing session ${session.id} with ${session.data}")
            val authContext = getAuthContext(request, session)
            AuthenticatedRequest(authContext, requestWithSession, block)
              .map(updateSession(sessionHolder, _))
              .map(addExpirationInfoToResult(sessionHolder.getSession, _))
          // The cookie already holds this id, so the result's session is left as it is.
          case Some(session) =>
            val sessionHolder      = SessionHolder(session)
            val requestWithSession = request.addAttr(attributeKey, sessionHolder)
            logger.debug(s"found existing anonymous session ${session.id} with ${session.data}")
            nextFunction
              .invokeBlock(requestWithSession, block)
              .map(updateSession(sessionHolder, _))
        }

      override protected def executionContext: ActionExecutionContext = actionExecutionContext
    }

  /**
   * Unlike the data methods, a missing holder here yields Success, and anonymous sessions are left
   * untouched.
   */
  override def setMFAConfigurationNotRequired(request: RequestHeader): Try[Unit] =
    getCurrentSession(request)
      .map { holder =>
        holder.getSession match {
          case us: UserSession =>
            holder.setSession(us.setMFAConfiguration(false))
          case _ =>
        }
      }
      .orElse(Success(()))

  /**
   * Like the other data accessors below, this fails with InternalError("Session not initialised")
   * when the request has no holder.
   */
  override def setSessionData(request: RequestHeader, key: String, value: String): Try[Unit] = getCurrentSession(request).map(_.addData(key, value))

  override def setSessionData(request: RequestHeader, data: Map[String, String]): Try[Unit] = getCurrentSession(request).map(_.withData(data))

  override def getSessionData(request: RequestHeader, key: String): Try[Option[String]] = getSessionData(request).map(_.get(key))

  override def getSessionData(request: RequestHeader): Try[Map[String, String]] = getCurrentSession(request).map(_.getSession.data)

  override def removeSessionData(request: RequestHeader, key: String): Try[Unit] = getCurrentSession(request).map(_.delData(key))

  private def updateSession(sessionHolder: SessionHolder, result: Result): Result =
    // An X-Logout header revokes the stored session and discards the whole cookie session,
    // including keys other than sessionId.
    if (result.header.headers.contains("X-Logout")) {
      logger.debug(s"revoke session ${sessionHolder.sessionId}")
      sessionActor ! RevokeSession(sessionHolder.sessionId)
      result.withNewSession
    } else {
      sessionHolder.getSession match {
        // Only non-error statuses switch organisation: 200 / 100 = 2 and 302 / 100 = 3 pass, 403 /
        // 100 = 4 does not.
        case us: UserSession if result.header.status / 100 < 4 =>
          result.header.headers.get("X-Organisation").foreach { newOrganisation =>
            if (newOrganisation != us.organisation) {
              logger.debug(s"Setting organisation from ${us.organisation} to $newOrganisation for session ${us.id}")
              // "read,write" splits into Set("read", "write") and each name goes through
              // Permissions.apply; without the header the new organisation gets no permissions.
              val newPermissions = result.header.headers.get("X-Permissions").fold(Set.empty[String])(_.split(',').toSet).flatMap(Permissions.apply)
              val newSession     = us.copy(organisation = newOrganisation, permissions = newPermissions)
              logger.debug(s"update session ${newSession.id} with ${newSession.data}")
              sessionHolder.setSession(newSession)
            }
          }
        case _ =>
      }
      // Activity dates were already pushed by getSession with a fire-and-forget UpdateSession, so
      // only holder changes need this blocking registration.
      if (sessionHolder.isUpdated) {
        logger.debug(s"Session ${sessionHolder.getSession.id} was updated, registering session with session actor")
        // wait until the session actor has registered the session
        Await.ready(sessionActor.ask[Response](replyTo => RegisterSession(sessionHolder.getSession, Some(replyTo))), timeout.duration)
      }
      result
    }

  /**
   * When the request names an organisation other than the session's, the context is rebuilt for
   * that organisation; if that lookup fails, the session's own context is used. Either result goes
   * through capabilitySrv.checkAuthContext.
   */
  private def getAuthContext(request: RequestHeader, session: UserSession): PreAuthContext =
    capabilitySrv.checkAuthContext {
      requestOrganisation(request)
        .filter(_.toString != session.organisation)
        .flatMap { organisation =>
          logger.debug("Organisation in session != from org in request, getting authContext from request")
          userSrv.getAuthContext(session.userId, Some(organisation)).toOption
        }
        .getOrElse(session.authContext)
    }

  private def getSession(request: RequestHeader): Future[Option[Session]] =
    Tracing.span("session:getSession") {
      implicit val timeout: Timeout = Timeout(1.second)
      val client                    = Client(request)
      val now                       = new Date(clock.millis())
      val sessionId                 = request.session.get("sessionId")
      logger.trace(s"Getting session for id = $sessionId - now = $now")
      // Without a sessionId in the cookie the actor is not asked at all.
      sessionId
        .fold[Future[Option[Session]]](Future.successful[Option[Session]](None))(id => sessionActor.ask[Option[Session]](GetSession(_, id)))
        .map {
          case None =>
            if (sessionId.nonEmpty) logger.trace(s"Did not find existing session for sessionId $sessionId")
            None
          // Expiry is checked before inactivity, so a session that is both expired and inactive is
          // logged as expired.
          case Some(session) if session.isExpired(now) =>
            logger.debug(s"Session ${session.id} has expired - session timeout is set to ${sessionAuthConfig.timeout}")
            None
          case Some(session) if session.isInactive(now) =>
            logger.debug(s"Session ${session.id} was inactive for too long - inactivity is set to ${sessionAuthConfig.inactivityTimeout}")
            None
          case Some(session) =>
            logger.trace(s"Found session $session")
            // A live session gets a new last request date, the current client and an inactivity
            // deadline moved forward from now.
            val updatedSession = session.withLastRequestDate(now).withClient(client).withInactivityDate(inactivityDate(now))
            sessionActor.tell(UpdateSession(updatedSession))
            Some(updatedSession)
        }
    }

  /**
   * An infinite timeout gives None, so the session never expires; a 1 hour timeout at time t gives
   * t + 3,600,000 ms.
   */
  private def expirationDate(now: Date): Option[Date] =
    Option.when(sessionAuthConfig.timeout.isFinite)(new Date(now.getTime + sessionAuthConfig.timeout.toMillis))

  private def inactivityDate(now: Date): Option[Date] =
    Option.when(sessionAuthConfig.inactivityTimeout.isFinite)(new Date(now.getTime + sessionAuthConfig.inactivityTimeout.toMillis))

  private def getCurrentSession(request: RequestHeader): Try[SessionHolder] =
    request.attrs.get(attributeKey).fold[Try[SessionHolder]](Failure(InternalError("Session not initialised")))(Success.apply)

  /**
   * Requests without a holder get a fresh random UUID on each call.
   */
  private def sessionId(request: RequestHeader): String = getCurrentSession(request).fold(_ => UUID.randomUUID.toString, _.sessionId)

  private def createAuthenticatedSession(
      request: RequestHeader,
      authContext: PreAuthContext,
      data: Map[String, String] = Map.empty
  ): UserSession = {
    // Creation and last request dates are both now; the MFA configuration flag is copied from the
    // auth context.
    val now = new Date(clock.millis())
    UserSession(
      sessionId(request),
      now,
      expirationDate(now),
      now,
      inactivityDate(now),
      Set(Client(request)),
      authContext.userId,
      authContext.userName,
      authContext.organisation.toString,
      authContext.permissions,
      authContext.scopes,
      data
    ).setMFAConfiguration(authContext.isMFAConfigurationRequired)
  }

  private def createAnonymousSession(request: RequestHeader, data: Map[String, String] = Map.empty): AnonymousSession = {
    val now = new Date(clock.millis())
    AnonymousSession(
      sessionId(request),
      now,
      expirationDate(now),
      now,
      inactivityDate(now),
      Set(Client(request)),
      data
    )
  }

  /**
   * Dates use the HTTP date format and warnings are given in seconds, e.g. a 30 minute inactivity
   * timeout is sent as "1800"; the inactivity timeout header is sent only when that timeout is
   * finite.
   */
  private def addExpirationInfoToResult(session: Session, result: Result): Result =
    result
      .merge(session.expirationDate)((r, d) => r.withHeaders("X-TH-Session-Expiration-Date" -> ResponseHeader.httpDateFormat.format(d.toInstant)))
      .withHeaders("X-TH-Session-Expiration-Warning" -> sessionAuthConfig.warning.toSeconds.toString)
      .merge(session.inactivityDate)((r, d) => r.withHeaders("X-TH-Session-Inactivity-Date" -> ResponseHeader.httpDateFormat.format(d.toInstant)))
      .when(sessionAuthConfig.inactivityTimeout.isFinite, _.withHeaders("X-TH-Session-Inactivity-Timeout" -> sessionAuthConfig.inactivityTimeout.toSeconds.toString))
      .withHeaders("X-TH-Session-Inactivity-Warning" -> sessionAuthConfig.inactivityWarning.toSeconds.toString)
}

/**
 * timeout and inactivityTimeout may be infinite to turn that limit off; the two warning values
 * must be finite because they are always sent in seconds.
 */
case class StoredSessionAuthConfig(
    timeout: Duration,
    warning: FiniteDuration,
    inactivityTimeout: Duration,
    inactivityWarning: FiniteDuration
)
